/*
 * Imports the device call log into the Realm store and keeps running call counts in static fields.
 * syncCallLog queries the provider itself, while processCallLogCursor takes a cursor it is given.
 * Both set callLogLoaded, load lookup keys and pass the cursor to buildContactsFromCursor. The
 * objects it returns are saved through ModelManager.saveRealmObjects. Each kept row is tallied by
 * countCallType, and AnalyticsUtils later reads these counters.
 */
package dalvovia.com.spokeomobile.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.content.ContextCompat;

import io.realm.RealmObject;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;

public class CallLogUtils {

    /**
     * This flag is only ever set to true in this class, before an import runs.
     * processCallLogCursor returns early once it is set.
     */
    public static boolean callLogLoaded;
    /**
     * totalCalls is the raw cursor row count. It includes rows that buildContactsFromCursor later
     * skips.
     */
    public static int totalCalls;
    public static int outboundCalls;
    public static int incomingCalls;
    public static int missedCalls;

    public enum CallType {
        Recent, Outgoing, Incoming, Missed, Telemarketer, All
    }

    public static void syncCallLog(Context context) {
        // Counters are zeroed on every call, even when the permission check below fails.
        resetCallCounts();

        // The flag is set before the permission check, so it is true after this call whether or
        // not any rows were read.
        callLogLoaded = true;
        ContactsUtils.loadLookupKeys(context);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // An empty stored call table marks this run as the first call log import.
            if (ModelManager.countCalls(context) == 0) {
                SettingsManager settings = new SettingsManager(context);
                settings.setFlag(Constants.PrefKey.FirstTimeCallLogImport, true);
            }
            // The query asks for all columns, newest call first.
            Cursor allCallsCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
            if (allCallsCursor != null) {
                totalCalls = allCallsCursor.getCount();
            }
            Log.d("CallLogUtils", "number of calls in cursor: " + totalCalls);

            // Any exception from building or saving is logged and swallowed. The cursor is still
            // closed in the finally block.
            try {
                List<RealmObject> list = buildContactsFromCursor(context, allCallsCursor);

                if (list.size() > 0) {
                    ModelManager.saveRealmObjects(list, context, null);
                }

            } catch (Exception e) {
                Log.e("CallLogUtils", "Exception thrown when attempting to load call log numbers: => " + e.getMessage());
            } finally {
                if (allCallsCursor != null && !allCallsCursor.isClosed()) {
                    allCallsCursor.close();
                }
            }
        }
    }

    /**
     * Unlike syncCallLog, this neither resets the counters nor checks the permission. Exceptions
     * are not caught here, but the cursor is still closed and the refresh callback still runs.
     */
    public static void processCallLogCursor(Context context, Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            Log.e("CallLogUtils", "cursor was closed");
            return;
        }
        if (callLogLoaded) {
            return;
        }
        callLogLoaded = true;
        ContactsUtils.loadLookupKeys(context);

        totalCalls = cursor.getCount();
        Log.d("CallLogUtils", "number of calls in cursor: " + totalCalls);

        try {
            List<RealmObject> list = buildContactsFromCursor(context, cursor);

            if (list.size() > 0) {
                ModelManager.saveRealmObjects(list, context, null);
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // The refresh is in the finally block, so a SyncCallback context is notified even
            // after a failed build.
            if (context instanceof SyncCallback) {
                ((SyncCallback) context).onRefresh();
            }
        }
    }

    /**
     * Builds the Realm objects to save from the call log rows: each number's phone value once, a
     * CallLogEntry for each call not yet stored, and a new Contact with its details for numbers that
     * have none. All lookups run in one transaction on a realm opened and closed here.
     */
    public static List<RealmObject> buildContactsFromCursor(Context context, Cursor cursor) {
        // Objects are appended in the order: new phone value, call entry, then a new contact and
        // its details.
        List<RealmObject> list = new ArrayList<>();

        // phones makes each number contribute one LabeledValue per pass. hashContacts lets later
        // calls from the same number reuse a contact created earlier in this pass instead of
        // creating another.
        Map<String, LabeledValue> phones = new HashMap<>();
        Map<String, Contact> hashContacts = new HashMap<>();

        final int phoneNumberColumn = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        final int callTypeColumn = cursor.getColumnIndex(CallLog.Calls.TYPE);
        final int phoneNumberTypeColumn = cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);

        Realm realm = ModelManager.getInstance().openRealm(context);
        try {
            realm.beginTransaction();
            while (cursor.moveToNext()) {
                final int callDateColumn = cursor.getColumnIndex(CallLog.Calls.DATE);

                String rawNumber = PhoneFormatUtils.lastTenDigits(cursor.getString(phoneNumberColumn));
                String callType = cursor.getString(callTypeColumn);
                String calllogDateValue = cursor.getString(callDateColumn);
                // Rows whose lastTenDigits result is not exactly ten characters are skipped
                // entirely: they are neither counted nor stored.
                if (rawNumber.length() == 10) {

                    countCallType(cursor, callTypeColumn);

                    // A missing cached number type becomes 0. A present value must parse as an int
                    // or the row throws.
                    int phoneType = cursor.getString(phoneNumberTypeColumn) != null ? Integer.parseInt(cursor.getString(phoneNumberTypeColumn)) : 0;

                    String number = LabeledValue.normalizeNumber(rawNumber, true);

                    LabeledValue labeledValue = phones.get(number);

                    // On the first sight of a number, a stored phone is reused when one exists,
                    // otherwise one is created. Either way it is added to the list once.
                    if (labeledValue == null) {
                        //check if number exists in db, if so use that instead of creating a new one
                        labeledValue = ModelManager.getPhoneWithNumber(number, context, null);

                        if (labeledValue == null) {
                            labeledValue = LabeledValue.create(number, LabeledValue.typeLabel(phoneType));
                            StringPool.put(labeledValue.valueText());
                            phones.put(number, labeledValue);
                        } else {
                            phones.put(number, labeledValue);
                        }

                        list.add(labeledValue);
                    }

                    CallLogEntry callLog = null;
                    // Calls are matched to stored ones by their date value alone. A row whose date
                    // is already stored adds no entry.
                    if (ModelManager.getCallByDate(context, calllogDateValue) == null) {

                        // The stored primary contact is preferred. If there is none, a contact
                        // created earlier in this pass is used, and null means neither exists.
                        Contact contact = ModelManager.getPrimaryContact(number, context, null);
                        if (contact == null) {
                            contact = hashContacts.get(number);
                        }
                        callLog = CallLogEntry.createCallLog(number, callType, calllogDateValue, phoneType, labeledValue, contact);
                        list.add(callLog);

                        // With no contact found, the contact the new entry builds is saved with
                        // its details and remembered for later rows of the same number.
                        if (contact == null) {
                            Contact newContact = callLog.findContact();
                            list.add(newContact);
                            list.add(newContact.getDetails());
                            hashContacts.put(number, newContact);
                        }
                    }
                }
            }
            // The commit happens once, after all rows. If a row throws, the commit is skipped and
            // the realm is closed in the finally block.
            realm.commitTransaction(); //equivalent to End Transaction
        } finally {
            realm.close();
        }

        return list;
    }

    /**
     * The type column must hold an integer string. A value above 6500 has 6500 subtracted, so 6503
     * becomes 3, the missed type. Types other than incoming, outgoing and missed change no
     * counter.
     */
    public static void countCallType(Cursor cursor, int callTypeColumn) {
        int callType = Integer.parseInt(cursor.getString(callTypeColumn));

        // strip the offset that some call types carry
        if (callType > 6500) {
            callType = callType - 6500;
        }

        switch (callType) {
            case CallLog.Calls.INCOMING_TYPE:
                incomingCalls += 1;
                break;

            case CallLog.Calls.OUTGOING_TYPE:
                outboundCalls += 1;
                break;

            case CallLog.Calls.MISSED_TYPE:
                missedCalls += 1;
                // A missed call also counts as incoming, so incomingCalls includes missedCalls.
                incomingCalls += 1;
                break;
        }
    }

    /**
     * Only the counters are zeroed. callLogLoaded is left as it is.
     */
    public static void resetCallCounts() {
        totalCalls = 0;
        outboundCalls = 0;
        incomingCalls = 0;
        missedCalls = 0;
    }
}
