/*
 * Models one phone call for the Realm store and turns it into JSON for upload. createCallLog
 * builds an entry from raw call-log fields: it normalizes the number, strips a call-type offset,
 * and attaches either the given contact or a placeholder. The contact list and the
 * contactId/prevContactId pair are kept in step by calling addContact and then linkContact, and
 * findContact resolves the active contact that getDisplayName reads. toJson reads the number,
 * date, connection id and phone type, and adds a call_type only when permission settings are
 * passed in.
 */
package dalvovia.com.spokeomobile.data.model;

import android.provider.CallLog;
import android.util.Log;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

/**
 * Call-log row stored in Realm. contactRefs holds the Contacts attached to this call, and
 * contactId picks which of them findContact returns.
 */
@RealmClass(name = "CallLogObject")
public class CallLogEntry extends RealmObject {
    /**
     * Contact id that was active before the last relink; stays -1 until linkContact replaces an
     * existing link.
     */
    @RealmField("prevContactId")
    private long prevContactId;

    /**
     * Number as returned by LabeledValue.normalizeNumber in createCallLog; toJson sends it both as
     * external_id and as the single phone value.
     */
    private String phoneNumber;
    /**
     * Call time as a string of epoch milliseconds, which is how formatDate parses it; being the
     * primary key, two entries with the same date string cannot both be stored.
     */
    @PrimaryKey
    @RealmField("callDate")
    private String dateMillis;
    /**
     * Decimal call-type code kept as text; addCallTypeToJson parses it back with Integer.parseInt
     * and matches it against the CallLog.Calls constants.
     */
    private String callType;
    /**
     * Numeric phone-number type code passed into createCallLog; only toJson reads it.
     */
    @RealmField("callNumberType")
    private int phoneType;
    /**
     * toJson sends this as connection_id only when it is 0 or more.
     */
    private int connectionId;
    /**
     * Local id of the active contact within contactRefs; findContact matches on it.
     */
    @RealmField("contactId")
    private long contactId;
    @RealmField("contactRefs")
    private RealmList<Contact> contactRefs;

    /**
     * -1 means an id is not assigned yet. toJson leaves out connection_id while it is -1, and
     * linkContact treats contactId -1 as no earlier link.
     */
    public CallLogEntry() {
        prevContactId = -1;
        contactId = -1;
        connectionId = -1;
        contactRefs = new RealmList<>();
    }

    /**
     * True only for text that is non-null, non-empty and not the word null in any letter case, so
     * "NULL" also counts as absent.
     */
    private boolean present(String str) {
        return str != null && !str.isEmpty() && !str.toLowerCase().equals("null");
    }

    private void setDate(String date) {
        dateMillis = date;
    }

    private void setCallType(String callType) {
        this.callType = callType;
    }

    /**
     * Precondition: rawCallType must be a decimal integer, or Integer.parseInt throws
     * NumberFormatException before any contact is attached.
     */
    public static CallLogEntry createCallLog(String number, String rawCallType, String date,
                                         int numType, LabeledValue rawPhone, Contact contact) {

        CallLogEntry log;

        log = new CallLogEntry();
        log.setDate(date);
        log.setPhoneNumber(LabeledValue.normalizeNumber(number, true));

        // Call types above 6500 carry an offset that is stripped here
        int coded = Integer.parseInt(rawCallType);
        // For example, "6503" becomes 3 and is stored as "3". Values up to 6500 keep their
        // original text, so "02" stays "02".
        if (coded > 6500) {
            coded -= 6500;
            rawCallType = "" + coded;
        }
        log.setCallType(rawCallType);
        log.setPhoneType(numType);

        RealmList<LabeledValue> rv;

        rv = new RealmList<>();

        // The raw phone list is used only to build the placeholder contact below; when a contact
        // is passed in, rv is not used.
        if (rawPhone != null) {
            rv.add(rawPhone);
        }

        // With no contact given, Contact.create builds a placeholder from the call date, the
        // string "-1" and the raw phone list, which holds one item or none.
        if (contact == null) {
            contact = Contact.create(date, String.valueOf(-1), true, rv);
        }

        // The contact is added before it is linked, so the entry that contactId will point to is
        // already in contactRefs.
        log.addContact(contact);
        log.linkContact(contact);

        return log;
    }

    private void setPhoneType(int type) {
        phoneType = type;
    }

    public void setPhoneNumber(String number) {
        this.phoneNumber = number;
    }

    public String getDate() {
        return dateMillis;
    }

    int getPhoneTypeCode() {
        return phoneType;
    }

    public String getCallTypeString() {
        return callType;
    }

    public int getConnectionIdValue() {
        return connectionId;
    }

    public long getContactIdValue() {
        return contactId;
    }

    /**
     * Any earlier contactId is moved into prevContactId before it is overwritten. For example,
     * contactId 5 linked to contact 9 gives prevContactId 5 and contactId 9. With no earlier link
     * (-1), prevContactId stays unchanged.
     */
    public void linkContact(Contact contact) {
        if (getContactIdValue() != -1) {
            setPrevContactIdValue(getContactIdValue());
        }
        setContactIdValue(contact.getLocalId());
    }

    /**
     * Renders the stored millisecond date as day/month/year in the device's default time zone; a
     * non-numeric date makes Long.parseLong throw NumberFormatException.
     */
    String formatDate() {
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(dateMillis));

        return formatter.format(calendar.getTime());
    }

    public String getNumber() {
        return phoneNumber;
    }

    public long getPrevContactIdValue() {
        return prevContactId;
    }

    /**
     * Linear scan that returns the first entry whose contact id equals contactId, or null when none
     * matches.
     */
    public Contact findContact() {
        for (Contact cand: contactRefs) {
            if (getContactIdValue() == cand.getLocalId())
                return cand;
        }

        return null;
    }

    /**
     * Removes only the first contact with that local id and leaves contactId and prevContactId
     * unchanged, so findContact can return null afterwards if the removed contact was the active
     * one. A null element makes requireNonNull throw.
     */
    public void removeContactById(long id) {
        for (int i = 0; i < contactRefs.size(); i++) {
            if (id == Objects.requireNonNull(contactRefs.get(i)).getLocalId()) {
                contactRefs.remove(i);
                return;
            }
        }
    }

    public void setContactIdValue(long id) {
        contactId = id;
    }

    public void setPrevContactIdValue(long id) {
        this.prevContactId = id;
    }

    public void setConnectionIdValue(int id) {
        connectionId = id;
    }

    /**
     * Fallback order is the contact's formatted name, then the person's full name, then a
     * formatted number from the phone list. It returns "Unknown" when no contact is linked or the
     * phone list is empty. Each findContact call rescans the list.
     */
    public String getDisplayName(boolean allowEmpty) {
        if (findContact() == null) {
            return "Unknown";
        }

        // allowEmpty only affects this formatted-name check; the fallbacks below do not use it.
        if (!present(findContact().getFormattedName(allowEmpty))) {
            if (present(findContact().getDetails().nameText())) {
                return findContact().getDetails().nameText();
            }
            else {
                RealmList<LabeledValue> entries;

                entries = findContact().getDetails().phoneNumberList();

                // Only the first phone entry is formatted; later entries are never consulted.
                if (entries.size() > 0 && entries.first() != null) {
                    return PhoneFormatUtils.formatPhoneNumber(Objects.requireNonNull(entries.first()).valueText());
                } else {
                    return "Unknown";
                }
            }
        }
        else {
            return findContact().getDisplayName();
        }
    }

    public static JSONObject toJson(CallLogEntry callLog, JSONObject settings) {
        Map<String, Object> userJson = new HashMap<>();
        userJson.put("external_id", callLog.getNumber());

        if (callLog.getConnectionIdValue() > -1) {
            // connection_id is sent as a string, so 42 becomes "42".
            userJson.put("connection_id", "" + callLog.getConnectionIdValue());
        }

        Map<String, String> phoneMap = new HashMap<>();
        String phoneType = "";

        // Codes 0 to 3 map to a label; any other code leaves the type as an empty string, which is
        // still sent.
        switch(callLog.getPhoneTypeCode()) {
            case 0:
                phoneType = "Custom";
                break;
            case 1:
                phoneType = "Home";
                break;
            case 2:
                phoneType = "Mobile";
                break;
            case 3:
                phoneType = "Work";
                break;
        }

        phoneMap.put("type", phoneType);
        phoneMap.put("value", callLog.getNumber());
        JSONObject phoneJson = new JSONObject(phoneMap);

        // phones holds exactly one entry, built from this call's own number.
        JSONArray phoneArray = new JSONArray();
        phoneArray.put(phoneJson);
        userJson.put("phones", phoneArray);

        userJson.put("date", callLog.getDate());

        // call_type is added only when settings are given, because the rejected-call branch reads
        // flags from them.
        if (settings != null) {
            addCallTypeToJson(callLog, userJson, settings);
        }

        return new JSONObject(userJson);
    }

    /**
     * Writes call_type only for incoming, outgoing, missed and rejected calls; any other code adds
     * nothing. A non-numeric callType throws NumberFormatException at the parse, outside every try
     * block.
     */
    private static void addCallTypeToJson(CallLogEntry log, Map<String, Object> mappedObject,
                                   JSONObject permissionSettings) {

        String callTypeNumber = log.getCallTypeString();
        switch (Integer.parseInt(callTypeNumber)) {
            case CallLog.Calls.INCOMING_TYPE: {
                try {
                    Log.d("CallLogObject", "call type: incoming_call_answered");
                    mappedObject.put("call_type", "incoming_call_answered");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CallLogObject", e.toString());
                }
                break;
            }
            case CallLog.Calls.OUTGOING_TYPE: {
                try {
                    Log.d("CallLogObject", "call type: outgoing_call_made");
                    mappedObject.put("call_type", "outgoing_call_made");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CallLogObject", e.toString());
                }
                break;
            }
            case CallLog.Calls.MISSED_TYPE: {
                try {
                    Log.d("CallLogObject", "call_type : incoming_call_missed");
                    mappedObject.put("call_type", "incoming_call_missed");
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CallLogObject", e.toString());
                }
                break;
            }
            case CallLog.Calls.REJECTED_TYPE:
                try {
                    // block_unwanted is checked before block_telemarketer, so with both true the
                    // call is reported as blocked_call_unwanted, and with both false as
                    // incoming_call_rejected. A missing flag makes getBoolean throw JSONException,
                    // which the catch below logs, leaving call_type unset.
                    if (permissionSettings.getBoolean("block_unwanted")) {
                        Log.d("CallLogObject", "call_type : blocked_call_unwanted");
                        mappedObject.put("call_type", "blocked_call_unwanted");
                    } else if (permissionSettings.getBoolean("block_telemarketer")) {
                        Log.d("CallLogObject", "call_type : blocked_call_telemarketer");
                        mappedObject.put("call_type", "blocked_call_telemarketer");
                    } else {

                        Log.d("CallLogObject", "call_type : incoming_call_rejected");
                        mappedObject.put("call_type", "incoming_call_rejected");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("CallLogObject", e.toString());
                }
                break;
        }
    }

    /**
     * Deduplicates by local id: if a contact with the same id is already present, the stored one
     * is kept and the new object is dropped. A null contact is ignored.
     */
    public void addContact(Contact contact) {
        boolean present = false;

        if (contact == null) {
            return;
        }

        // The scan does not stop at the first match; it walks the whole list every time.
        for (Contact cand: contactRefs) {
            if (contact.getLocalId() == cand.getLocalId()) {
                present = true;
            }
        }

        if (!present) {
            contactRefs.add(contact);
        }
    }
}
