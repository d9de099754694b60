/*
 * Applies server sync responses to the local Realm data. updateChangedConnections fetches contacts
 * for changed connection ids and hands the result to ModelManager.runSyncTask. saveConnectionIds
 * writes connection ids onto stored calls by phone number, and relinks calls from placeholder
 * contacts to real ones. saveImportedConnectionIds writes connection ids onto imported contacts by
 * local contact id. Both save methods load the block and telemarketer lists, commit any open
 * transaction, do their writes in one new transaction and close the realm in a finally block.
 */
package dalvovia.com.spokeomobile.util;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.BlockedNumber;
import dalvovia.com.spokeomobile.data.model.CallLogEntry;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.Person;
import dalvovia.com.spokeomobile.data.model.TimestampedValue;

public class ChangeServiceUtils {

    private static String logTag = "ChangeServiceUtils";

    /**
     * Fetches contacts for the connection ids the server reports as changed and passes the result
     * to ModelManager.runSyncTask, which reports back to the context when it is a SyncCallback.
     */
    public static void updateChangedConnections(JSONObject response, Context context, final boolean checkDate) {
        JSONArray updatedConnectionIds = response.optJSONArray("updated_connection_ids");

        if (updatedConnectionIds.length() == 0) {
            return;
        }

        Log.d(logTag, "updatedConnectionIds => " + updatedConnectionIds.toString());

        // Fewer than 20 ids are sent as one comma-joined list; for example, [4, 7, 9] becomes
        // "4,7,9". Twenty or more fetch the whole account instead, with the id count passed along.
        if (updatedConnectionIds.length() < 20) {
            String ids = "";
            // If reading an id fails, the string built so far is kept and the request is still
            // sent.
            try {
                ids = updatedConnectionIds.getString(0);

                for (int i = 1; i < updatedConnectionIds.length(); i++) {
                    ids = ids + "," + updatedConnectionIds.getString(i);
                }
            } catch (Exception e) {
                Log.e(logTag, "error parsing updated connections: " + e.getMessage());
            }

            RestClient.getContactsByIds(ids, context,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The context is passed as the callback only when it implements
                            // SyncCallback, otherwise null.
                            ModelManager.runSyncTask(response, context,  checkDate, true, context instanceof SyncCallback ? (SyncCallback) context : null);
                        }
                    },
                    error -> {
                        Log.e(logTag, "error processing connections after call log import: " + error.getMessage());
                        error.printStackTrace();
                        // Errors are logged, then the network response is handed to UpgradeHelper.
                        if (UpgradeHelper.applyUpgradeResponse(context, error.networkResponse)) {
                            return;
                        }
                    }
            );
        } else {
            // account_id is parsed with Integer.parseInt outside any try. A missing or non-numeric
            // value throws NumberFormatException from this method.
            RestClient.getContactsByAccount(Integer.parseInt(response.optString("account_id")), updatedConnectionIds.length(), context,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            ModelManager.runSyncTask(response, context, checkDate, true, context instanceof SyncCallback ? (SyncCallback) context : null);
                        }
                    },
                    error -> {
                        Log.e(logTag, "error processing connections: " + error.getMessage());
                        error.printStackTrace();
                        if (UpgradeHelper.applyUpgradeResponse(context, error.networkResponse)) {
                            return;
                        }
                    }
            );
        }
    }

    public static void saveConnectionIds(final JSONObject response, final Context context, final boolean checkDate) {
        // Keys are phone numbers, looked up with getCallsByNumber, and values are connection ids.
        JSONObject externalIdToConnectionIds = response.optJSONObject("external_id_to_connection_ids");
        // The block and telemarketer lists are queried from this realm inside the loop, so they
        // are loaded before the try that closes it.
        final Realm realm = ModelManager.getInstance().openRealm(context);
        RealmResults<BlockedNumber> blockedList = BlockListHelper.getBlockedList(realm);
        RealmResults<TimestampedValue> telemarketerList =  BlockListHelper.getTelemarketerList(realm);
        try {
            if (externalIdToConnectionIds != null) {
                try {
                    // The pending call log refresh is cleared before any mapping is processed.
                    ContactsActivity.clearPendingCallLogRefresh();
                    Iterator<String> keys = externalIdToConnectionIds.keys();
                    List<RealmObject> deleteList = new ArrayList<RealmObject>();
                    List<RealmObject> updateList = new ArrayList<RealmObject>();

                    Set<String> blockedPhoneNumbers = BlockListHelper.getBlockedPhoneNumbers(context);
                    // Realm does not allow nested transactions, so a transaction already open on
                    // this realm is committed before a new one begins.
                    if (realm.isInTransaction()) {
                        realm.commitTransaction();
                    }
                    realm.beginTransaction();
                    while (keys.hasNext()) {
                        String externalId = keys.next();
                        RealmResults<CallLogEntry> calls = ModelManager.getCallsByNumber(externalId, context, null);

                        // A missing or zero connection id skips the number, and its calls are left
                        // untouched.
                        int connectionId = externalIdToConnectionIds.optInt(externalId, 0);
                        if (connectionId == 0) {
                            continue;
                        }

                        for (CallLogEntry call : calls) {
                            Contact contact = ModelManager.getPrimaryContact(call.getNumber(), context, realm);

                            // Calls are relinked only when the primary contact has a real external
                            // id, meaning not null and not "-1".
                            if (contact.getExternalId() != null && !contact.getExternalId().equals("-1")) {
                                Contact callContact = call.findContact();
                                // When the call's current contact no longer exists, its stored id
                                // is removed and both ids are reset before the primary contact is
                                // linked.
                                if (callContact == null) {
                                    call.removeContactById(call.getContactIdValue());
                                    // reset ids
                                    call.setPrevContactIdValue(-1L);
                                    call.setContactIdValue(-1L);
                                } else if (callContact.getExternalId().equals("-1")) {
                                    // A "-1" call contact is a placeholder. It is queued once for
                                    // deletion, and the call's ids are reset before the real
                                    // contact is linked.
                                    call.removeContactById(callContact.getLocalId());
                                    // reset ids
                                    call.setPrevContactIdValue(-1L);
                                    call.setContactIdValue(-1L);
                                    if (!deleteList.contains(callContact)) {
                                        Log.d(logTag, "deleting contact " + callContact.getLocalId());
                                        deleteList.add(callContact);
                                    }
                                }

                                // The primary contact is both added to the call's contacts and
                                // linked as its contact.
                                call.addContact(contact);
                                call.linkContact(contact);
                            }
                            // blocked receives the blocked result, matched either by connection
                            // or contact in the blocked list or by the number in the blocked set.
                            // telemarketer receives the telemarketer match.
                            if (checkDate) {
                                // When checkDate is false, the blocked and telemarketer flags keep
                                // their stored values.
                                boolean isBlocked = BlockListHelper.isBlockedContact(connectionId, contact.getExternalId(), blockedList) ||
                                        BlockListHelper.containsNumber(externalId, blockedPhoneNumbers);
                                contact.setBlocked(isBlocked);
                                contact.setTelemarketer(BlockListHelper.isTelemarketerMatch(connectionId, contact.getExternalId(), telemarketerList));
                            }
                            // Every call for the number gets the connection id and is queued,
                            // whether or not it was relinked.
                            call.setConnectionIdValue(connectionId);
                            updateList.add(call);

                            // The call's contact and its details are saved only when this call set
                            // their connection id.
                            if (call.findContact().assignConnectionIdIfUnset(connectionId)) {
                                updateList.add(call.findContact());
                                updateList.add(call.findContact().getDetails());
                            }
                        }
                    }
                    // Placeholders are deleted after the loop. Each is deleted once even when many
                    // calls pointed at it, and no call in the loop touches an already deleted
                    // object.
                    if (deleteList.size() > 0) {
                        for (RealmObject o : deleteList) {
                            o.deleteFromRealm();
                        }
                    }

                    if (updateList.size() > 0) {
                        // All queued calls, contacts and details are written in one
                        // insertOrUpdate. The same contact may appear more than once in the list.
                        realm.insertOrUpdate(updateList);
                    }
                    realm.commitTransaction(); // end transaction
                } catch (Exception e) {
                    // Any failure is logged and swallowed. The commit is skipped and the realm is
                    // closed by the outer finally block.
                    Log.e(logTag, "exception thrown save connection ids from import: => " + e.toString());
                }
            }
        } finally {
            realm.close();
        }
    }

    public static void saveImportedConnectionIds(final JSONObject response, final Context context, final boolean checkDate) {
        Log.d(logTag, "importAddressBook response: " + response.toString());

        JSONObject externalIdToConnectionIds = response.optJSONObject("external_id_to_connection_ids");

        Realm realm = ModelManager.getInstance().openRealm(context);
        RealmResults<BlockedNumber> blockedList = BlockListHelper.getBlockedList(realm);
        RealmResults<TimestampedValue> telemarketerList =  BlockListHelper.getTelemarketerList(realm);

        try {
            if (externalIdToConnectionIds != null) {
                try {
                    // The activity is notified before the response is processed, even if no
                    // contact is then updated.
                    ContactsActivity.onConnectionIdsReceived();
                    Iterator<String> keys = externalIdToConnectionIds.keys();
                    List<RealmObject> updateList = new ArrayList<>();

                    Set<String> blockedPhoneNumbers = BlockListHelper.getBlockedPhoneNumbers(context);
                    if (realm.isInTransaction()) {
                        realm.commitTransaction();
                    }
                    realm.beginTransaction();
                    while (keys.hasNext()) {
                        // Here the keys are local contact ids. A non-numeric key makes
                        // Long.parseLong throw, and the inner catch ends the whole loop.
                        String contactId = keys.next();

                        Contact contact = ModelManager.getContactByContactId(Long.parseLong(contactId), context, null);

                        long connectionId = externalIdToConnectionIds.optInt(contactId, 0);
                        if (connectionId == 0) {
                            continue;
                        }

                        // Both the contact and its details receive the same connection id.
                        contact.setConnectionId(connectionId);

                        Person details = contact.getDetails();
                        details.assignConnectionId(connectionId);

                        if (checkDate) {
                            // A contact is blocked when its connection or external id is on the
                            // blocked list. It is also blocked when the blocked number set is
                            // non-empty and any of its phone numbers is in that set.
                            contact.setBlocked(BlockListHelper.isBlockedContact(connectionId, contact.getExternalId(), blockedList) ||
                                    (blockedPhoneNumbers.size() > 0 && BlockListHelper.hasBlockedPhoneNumber(details, blockedPhoneNumbers)));
                            contact.setTelemarketer(BlockListHelper.isTelemarketerMatch(connectionId, contact.getExternalId(), telemarketerList));
                        }
                        updateList.add(contact);
                        updateList.add(details);

                        // Each pair is written inside the open transaction and also gathered for
                        // the second save below.
                        realm.insertOrUpdate(contact);
                        realm.insertOrUpdate(details);
                    }
                    realm.commitTransaction(); // end transaction

                    // After the commit, the gathered objects are passed again to addRealmObjects
                    // with the same realm.
                    if (updateList.size() > 0) {
                        ModelManager.getInstance().addRealmObjects(updateList, context, realm);
                    }
                } catch (Exception e) {
                    Log.e(logTag, "exception thrown save connection ids from import: => " + e.toString());
                }
            }
        } finally {
            realm.close();
        }
    }
}
