/*
 * Runs on an AsyncTask worker thread. It opens a Realm, applies a server sync response inside one
 * write transaction, and then saves any relinked call log entries. It always finishes by clearing
 * the matching first-time import flag and notifying ContactsActivity and the optional
 * SyncCallback. Those steps sit in the finally block, so they happen even when processing throws.
 * They run on the worker thread, because onPostExecute does nothing.
 */
package dalvovia.com.spokeomobile.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;

/**
 * Merges server connections into local Realm contacts. For each connection with a pid that matches
 * another local contact, that contact's numbers that ModelManager.containsPhoneNumber does not find
 * in the connection contact's details are appended to them, and its sync need is carried over. The
 * matched contact and its details are then deleted. Finally, calls to the connection contact's
 * numbers are linked to it.
 */
public class ProcessConnectionsTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Held weakly so the task does not keep the Context alive; if it has been cleared, the flags
     * and callbacks in the finally block are skipped.
     */
    private WeakReference<Context> contextRef;
    private SyncCallback listener;
    private JSONObject response;
    /**
     * Chooses which first-time import flag is cleared and which ContactsActivity callback runs.
     */
    private boolean isAddressBookImport;
    /**
     * When false, the SyncCallback is not told that the sync finished.
     */
    private boolean shouldNotify;

    public ProcessConnectionsTask(final Context context,
                                  final SyncCallback syncCallback,
                                  final boolean notify,
                                  final boolean addressBookImport,
                                  final JSONObject response) {
        contextRef = new WeakReference<>(context);
        this.response = response;
        this.isAddressBookImport = addressBookImport;
        this.shouldNotify = notify;
        this.listener = syncCallback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        final Realm realm = ModelManager.getInstance().openRealm(contextRef.get());
        final List<RealmObject> saveOrUpdateObjects = new ArrayList<RealmObject>();
        try {
            // Realm transactions cannot be nested, so a transaction left open on this Realm
            // instance is committed before a new one begins.
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }

            realm.beginTransaction();

            // A response without a connections array goes straight to committing an empty
            // transaction.
            final JSONArray connections = response.optJSONArray("connections");
            final Set<String> blockedPhones = BlockListHelper.getBlockedPhoneNumbers(contextRef.get());

            if (connections != null) {
                for (int i = 0; i < connections.length(); i++) {
                    final JSONObject connection = connections.optJSONObject(i);
                    // The id must be numeric and pid must be present; otherwise parseInt or
                    // getString throws. That ends processing of all later connections and skips
                    // the commit.
                    final Contact connectionContact = ModelManager.getContactByConnectionId(
                            Integer.parseInt(connection.optString("id")), contextRef.get(), realm);

                    final String personId = connection.getString("pid");
                    // A JSON null pid reads back as the string "null", so it is rejected along
                    // with an empty value.
                    if (personId != null && !personId.equals("null") && !personId.equals("")) {

                        final Contact personContact = ModelManager.getContactByPersonId(personId, contextRef.get(), realm);
                        // A merge needs both contacts to exist as different local records;
                        // otherwise this connection only gets its call links.
                        if (personContact != null && connectionContact != null && personContact.getLocalId() != connectionContact.getLocalId()) {
                            final List<RealmObject> saveDetails = new ArrayList<>();
                            final List<RealmObject> deleteObjects = new ArrayList<>();
                            final RealmList<LabeledValue> connectionDetails = connectionContact.getDetails().phoneNumberList();
                            final RealmList<LabeledValue> personDetails = personContact.getDetails().phoneNumberList();
                            for (final LabeledValue details : personDetails) {
                                // Numbers that ModelManager.containsPhoneNumber already finds are
                                // skipped, so the connection contact gains no duplicates.
                                if (!ModelManager.containsPhoneNumber(connectionDetails, details)) {
                                    saveDetails.add(details);
                                    connectionDetails.add(details);
                                }
                            }
                            // The connection contact is blocked if the merged contact was, or if
                            // that contact's details include a blocked number. The size test skips
                            // the lookup when the block list is empty.
                            connectionContact.setBlocked(personContact.isBlocked() || (blockedPhones.size() > 0 && BlockListHelper.hasBlockedPhoneNumber(personContact.getDetails(), blockedPhones)));

                            // The details object is queued before the contact that owns it, and
                            // both are deleted only after the new numbers have been saved.
                            deleteObjects.add(personContact.getDetails());
                            deleteObjects.add(personContact);
                            realm.insertOrUpdate(saveDetails);
                            for (RealmObject obj : deleteObjects) obj.deleteFromRealm();
                        }
                    }

                    // Runs whether or not a merge happened, over the connection contact's numbers,
                    // including any just merged in.
                    if (connectionContact != null) {
                        for (final LabeledValue detail : connectionContact.getDetails().phoneNumberList()) {
                            for (CallLogEntry call : ModelManager.getCallsByNumber(detail.valueText(), contextRef.get(), realm)) {
                                if (call != null) {
                                    // addContact is applied to every call found for the number,
                                    // while linkContact and queuing for save happen only under the
                                    // condition below.
                                    call.addContact(connectionContact);
                                    // A call is relinked only when its current contact has external
                                    // id "-1" and this contact's id is not "-1". Only relinked
                                    // calls are queued for saving.
                                    if (call.findContact().getExternalId().equals("-1") && !connectionContact.getExternalId().equals("-1")) {
                                        call.linkContact(connectionContact);
                                        saveOrUpdateObjects.add(call);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            realm.commitTransaction();

            // Relinked calls are saved after the transaction has been committed, through
            // ModelManager on the same Realm.
            if (saveOrUpdateObjects.size() > 0)
                ModelManager.saveRealmObjects(saveOrUpdateObjects, contextRef.get(), realm);

        } catch (Exception e) {
            Log.e("ProcessConnectionsAsync", "exception thrown processing connections: => " + e.toString());
        } finally {
            if (contextRef.get() != null) {
                SettingsManager settingsManager = new SettingsManager(contextRef.get());
                // A call log import and an address book import each clear their own first-time
                // flag and notify their own ContactsActivity callback.
                if (!isAddressBookImport) {
                    settingsManager.setFlag(Constants.PrefKey.FirstTimeCallLogImport, false);
                    ContactsActivity.onCallLogImportFinished();
                } else {
                    settingsManager.setFlag(Constants.PrefKey.FirstTimeAddressBookImport, false);
                    ContactsActivity.onAddressBookImportFinished();
                }

                if(shouldNotify) {
                    if (listener != null) {
                        // onSyncFinished comes before onStateChanged, which receives the import
                        // kind.
                        listener.onSyncFinished();
                        listener.onStateChanged(isAddressBookImport);
                    }
                }

            }

            // Closed last, so every callback above runs while the Realm is still open.
            realm.close();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
