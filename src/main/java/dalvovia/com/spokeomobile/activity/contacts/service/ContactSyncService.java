/*
 * Reads each device contact that has at least one phone number, with its numbers, emails, name and
 * photo, then writes them into the stored contacts in a single Realm transaction. onHandleIntent
 * drives the run: readDeviceContacts builds an ordered map from two provider queries,
 * importContacts turns each entry into LabeledValue, EmailEntry, Contact and Person objects and
 * saves them, and sendStatus reports each stage. Stored phone values and contacts are looked up
 * first and updated rather than replaced.
 */
package dalvovia.com.spokeomobile.activity.contacts.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.EmailEntry;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.Person;

/**
 * Copies the device address book (contacts with phone numbers, with their emails and photo) into
 * the stored contacts, one stored Contact per device contact, keyed by the device contact id as
 * external id. Started, Progress (0 to 100) and Finished are broadcast locally for
 * SyncStatusReceiver; Finished is sent even when the import fails, so the screen always moves on.
 */
public class ContactSyncService extends IntentService {
    private static final String TAG = "ContactSyncService";

    /**
     * Receivers filter on this action; every status broadcast uses it, with the status and
     * progress in the two extras below.
     */
    public static final String ACTION = "dalvovia.com.spokeomobile.contacts.sync.service.ACTION";
    public static final String EXTRA_STATUS = "dalvovia.com.spokeomobile.contacts.sync.service.STATUS";
    /**
     * Progress is an int percentage; Started carries 0 and Finished 100.
     */
    public static final String EXTRA_PROGRESS = "dalvovia.com.spokeomobile.contacts.sync.service.PROGRESS";

    public enum SyncStatus {
        Started,
        Progress,
        Finished
    }

    /**
     * A phone number or email address with the provider's type code.
     */
    private static class Entry {
        final String value;
        final int type;

        Entry(String value, int type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * One device contact as read from the phone and email rows.
     */
    private static class DeviceContact {
        String id;
        String name;
        String photoUri;
        final List<Entry> phones = new ArrayList<>();
        final List<Entry> emails = new ArrayList<>();
    }

    public ContactSyncService() {
        super("ContactSyncService");
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time, so the provider queries
     * and the Realm write stay off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        sendStatus(SyncStatus.Started, 0);
        try {
            importContacts(readDeviceContacts());
        } catch (Exception e) {
            // Any exception from reading or importing ends the run here and is only logged.
            Log.e(TAG, "error importing the address book: => " + e.toString());
        } finally {
            sendStatus(SyncStatus.Finished, 100);
        }
    }

    private void sendStatus(SyncStatus status, int progress) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_PROGRESS, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Device contacts in the provider's order, each with its numbers (number, type) and email
     * addresses (address, type).
     */
    private Map<String, DeviceContact> readDeviceContacts() {
        // LinkedHashMap keeps the first-seen order of the name-sorted phone rows, which is also
        // the order contacts are imported and progress is counted.
        Map<String, DeviceContact> contacts = new LinkedHashMap<>();

        Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.TYPE},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (phones != null) {
            try {
                int idColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int photoColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                int numberColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int typeColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                while (phones.moveToNext()) {
                    String id = phones.getString(idColumn);
                    String number = phones.getString(numberColumn);
                    // Rows with no contact id or no number are dropped, so a contact whose numbers
                    // are all blank never enters the map.
                    if (TextUtils.isEmpty(id) || TextUtils.isEmpty(number)) continue;

                    // A contact has one phone row per number; the first row seen creates the entry
                    // and sets name and photo, later rows only add numbers.
                    DeviceContact contact = contacts.get(id);
                    if (contact == null) {
                        contact = new DeviceContact();
                        contact.id = id;
                        contact.name = phones.getString(nameColumn);
                        contact.photoUri = phones.getString(photoColumn);
                        contacts.put(id, contact);
                    }
                    contact.phones.add(new Entry(number, phones.getInt(typeColumn)));
                }
            } finally {
                phones.close();
            }
        }

        // With no contact holding a number there is nothing to attach emails to, so the email
        // query is skipped.
        if (contacts.isEmpty()) {
            return contacts;
        }

        Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.CommonDataKinds.Email.ADDRESS,
                        ContactsContract.CommonDataKinds.Email.TYPE},
                null, null, null);
        if (emails != null) {
            try {
                int idColumn = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
                int addressColumn = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                int typeColumn = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                while (emails.moveToNext()) {
                    // Only contacts that have a number are kept, so emails of other contacts are
                    // skipped.
                    DeviceContact contact = contacts.get(emails.getString(idColumn));
                    String address = emails.getString(addressColumn);
                    if (contact != null && !TextUtils.isEmpty(address)) {
                        contact.emails.add(new Entry(address, emails.getInt(typeColumn)));
                    }
                }
            } finally {
                emails.close();
            }
        }
        return contacts;
    }

    /**
     * Creates or updates one stored contact per device contact and saves them all in one
     * transaction. Stored phone values are reused, so their verified and telemarketer flags stay.
     */
    private void importContacts(Map<String, DeviceContact> deviceContacts) {
        // Every created or reused object is gathered here and written with one insertOrUpdate
        // after the loop.
        List<RealmObject> list = new ArrayList<>();
        int total = deviceContacts.size();
        int done = 0;
        int lastProgress = 0;

        Realm realm = ModelManager.getInstance().openRealm(this);
        try {
            // A transaction left open on this Realm is committed first, since Realm does not allow
            // beginTransaction inside an open transaction.
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();

            for (DeviceContact deviceContact : deviceContacts.values()) {
                RealmList<LabeledValue> phones = new RealmList<>();
                // Tracks normalized numbers already added for this contact: two rows whose numbers
                // normalize to the same value give one entry, and a number that normalizes to
                // empty is skipped.
                Set<String> numbers = new HashSet<>();
                for (Entry phone : deviceContact.phones) {
                    String number = LabeledValue.normalizeNumber(phone.value, true);
                    if (TextUtils.isEmpty(number) || !numbers.add(number)) continue;
                    // A stored phone value with this number is reused, so it keeps its flags.
                    // phones.isEmpty() is tested only for new values, so with numbers A (stored)
                    // then B (new), B is created with primary false.
                    LabeledValue labeledValue = ModelManager.getPhoneWithNumber(number, this, realm);
                    if (labeledValue == null) {
                        // the first number is the contact's primary one
                        labeledValue = LabeledValue.createPrimary(number, LabeledValue.typeLabel(phone.type), phones.isEmpty());
                    }
                    phones.add(labeledValue);
                    list.add(labeledValue);
                }

                RealmList<EmailEntry> emails = new RealmList<>();
                for (Entry email : deviceContact.emails) {
                    // The provider's label for the email type is used, and the first email of the
                    // contact is marked primary.
                    EmailEntry entry = EmailEntry.create(email.value,
                            ContactsContract.CommonDataKinds.Email.getTypeLabel(getResources(), email.type, "").toString(),
                            emails.isEmpty());
                    emails.add(entry);
                    list.add(entry);
                }

                // The device contact id is the lookup key; a stored contact without details gets a
                // new Person, one with details gets its numbers replaced.
                Contact contact = ModelManager.getContactById(deviceContact.id, this, realm);
                if (contact == null) {
                    contact = Contact.create(deviceContact.id, deviceContact.id, false, phones);
                } else if (contact.getDetails() == null) {
                    contact.setDetails(Person.createPerson(deviceContact.id, contact, phones));
                } else {
                    contact.getDetails().assignPhoneNumbers(phones);
                }
                // A device contact without a display name is stored with an empty name rather than
                // null.
                contact.setName(deviceContact.name == null ? "" : deviceContact.name);
                contact.setAvatarUri(deviceContact.photoUri);
                contact.getDetails().assignEmails(emails);

                // Both the contact and its details are queued, so the insertOrUpdate below writes
                // the details too.
                list.add(contact);
                list.add(contact.getDetails());

                done++;
                // Integer percentage of contacts done: with 3 contacts, done 1, 2, 3 gives 33, 66,
                // 100. An empty map never enters the loop, so total is never zero here.
                int progress = done * 100 / total;
                // A Progress broadcast goes out only when the percentage changes: with 500
                // contacts the first four give 0 and send nothing, the fifth gives 1.
                if (progress != lastProgress) {
                    lastProgress = progress;
                    sendStatus(SyncStatus.Progress, progress);
                }
            }

            // With no device contacts the list is empty and only the empty transaction is
            // committed.
            if (list.size() > 0) {
                realm.insertOrUpdate(list);
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }
}
