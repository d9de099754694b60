/*
 * Persists a contact under the Realm name ContactObject, keyed by localId, with telemarketer,
 * blocking and visibility flags, counters, and a linked Person that holds its phone numbers,
 * emails and addresses. create builds a contact first and then attaches details made from a phone
 * list. toJson reads those details back to flatten the name, connection id, the three lists and
 * extra into one JSON object. Name lookups prefer the contact's own name and fall back to the
 * details. Telemarketer checks read either the stored flag with its check date (isStale) or the
 * flags on the detail phones (isLikelyTelemarketer).
 */
package dalvovia.com.spokeomobile.data.model;

import android.text.TextUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.util.DateHelper;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

@RealmClass(name = "ContactObject")
public class Contact extends RealmObject {

    public String getExternalId() {
        return externalId;
    }

    /**
     * Written as external_id by toJson and the only field equals compares, so two contacts that
     * both have a null externalId are equal.
     */
    @RealmField("contactId")
    private String externalId;
    /**
     * Primary key: create sets it from the parsed id, or from DateHelper.currentTime() when no id
     * is given.
     */
    @PrimaryKey
    @RealmField("id")
    private long localId;
    @RealmField("telemarketer")
    private boolean telemarketer;
    private int priority;
    private int status;
    /**
     * Kept in the Realm column content; the constructor sets it to an empty string, so
     * getDisplayName falls back to the details until a name is set.
     */
    @RealmField("content")
    private String name;
    @RealmField("avatarUri")
    private String avatarUri;
    private String extra;
    @RealmField("personId")
    private String personId;
    @RealmField("source")
    private String source;
    @RealmField("hidden")
    private boolean hidden;
    @RealmField("profile")
    private Person details;
    /**
     * Epoch milliseconds that isStale subtracts from new Date().getTime(); 0 means the contact was
     * never checked.
     */
    @RealmField("telemarketerCheckDate")
    private long telemarketerCheckDate;
    @RealmField("isBlocked")
    private boolean blocked;
    @RealmField("blockCount")
    private int blockCount;
    /**
     * The constructor sets -1 to mark it unset, and toJson only writes it when it is above 0.
     */
    private long connectionId;
    private int viewCount;
    @RealmField("unread_count")
    private int unreadCount;
    private int clickCount;
    @RealmField("saved")
    private boolean saved;

    public String getName() { return name; }
    public Person getDetails(){
        return details;
    }

    public long getLocalId() {
        return localId;
    }


    public void setName(String name) {
        this.name = name;
    }
    public void setSource(String source) {
        this.source = source;
    }
    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setAvatarUri(String avatarUri) {
        this.avatarUri = avatarUri;
    }
    public String getAvatarUri() {
        return avatarUri;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }
    public void setPersonId(String personId) {
        this.personId = personId;
    }
    public void setExtra(String extra){
        this.extra = extra;
    }

    public String getPersonId() {
        return personId;
    }

    public String getExtra() {
        return extra;
    }

    public String getSource() {
        return source;
    }

    public static int instanceCount;


    /**
     * Fields not assigned here keep Java defaults: localId 0, hidden and blocked false, every
     * counter 0, details null.
     */
    public Contact() {
        this.externalId = null;
        this.name = "";
        this.status = 0;
        this.saved = false;
        this.telemarketer = false;
        this.connectionId = -1;
        this.personId = "";
        this.source = "";
    }



    public int getViewCount() {
        return viewCount;
    }

    public int getClickCount() {
        return clickCount;
    }

    // Without the flag the display name may fall back to the details' display name
    public String getFormattedName(boolean abbreviated) {
        if (!abbreviated) {
            return getDisplayName();
        }
        // The abbreviated path never consults the details, so an empty name gives null here even
        // when getDisplayName would return the details' name.
        String name = getName();
        if (!TextUtils.isEmpty(name)) {
            return PhoneFormatUtils.formatIfPhoneNumber(name);
        }
        return null;
    }

    public static Contact create(String id, String externalId, boolean hidden, RealmList<LabeledValue> phoneNumberList) {
        Contact contact = new Contact();

        if(id != null) {
            // Long.parseLong throws NumberFormatException for a non-numeric id such as "abc".
            contact.setLocalId(Long.parseLong(id));
        } else {
            contact.setLocalId(DateHelper.currentTime());
        }

        contact.setExternalId(externalId);
        contact.setHidden(hidden);
        // Details come last so that the id, external id and hidden flag are already set on the
        // contact passed to Person.createPerson.
        contact.setDetails(Person.createPerson(id, contact, phoneNumberList));
        return contact;
    }


    public static JSONObject toJson(Contact contact) {
        Map<String, Object> params = new HashMap<>();

        params.put("external_id", contact.getExternalId());
        // Only the first and last space-separated words are sent. "Mary Ann Lee" gives first_name
        // Mary and last_name Lee, and "Ann" gives only first_name Ann. An empty name still splits
        // into one empty word, so first_name is sent as "".
        if (contact.getName() != null) {String[] names = contact.getName().split(" ");


            if (names.length > 0) {
                params.put("first_name", names[0]);

                if (names.length > 1) {
                    params.put("last_name", names[names.length - 1]);
                }
            }
        }

        // Skips both the -1 default and 0, so an unset connection id never reaches the JSON.
        if (contact.getConnectionId() > 0) {
            params.put("connection_id", contact.getConnectionId());
        }

        Person details = contact.getDetails();

        RealmList<EmailEntry> emailList;
        RealmList<LabeledValue> phoneList;
        RealmList<ContactAttribute> addressList;
        // Missing details or lists become empty lists, so the three loops below need no null
        // checks and simply leave out their keys.
        if (details != null) {
            if (details.emailList() != null) { emailList = details.emailList(); } else { emailList = new RealmList<>(); }
            if (details.phoneNumberList() != null) { phoneList = details.phoneNumberList(); } else { phoneList = new RealmList<>(); }
            if (details.addressList() != null) { addressList = details.addressList(); } else { addressList = new RealmList<>(); }
        } else {
            emailList = new RealmList<>();
            phoneList = new RealmList<>();
            addressList = new RealmList<>();
        }

        JSONArray emails = new JSONArray();
        if (emailList.size() > 0) {
            for (EmailEntry email : emailList) {
                emails.put(EmailEntry.toJson(email));
            }

            if (emails.length() > 0) {
                params.put("emails", emails);
            }
        }

        JSONArray phones = new JSONArray();
        if (phoneList.size() > 0) {
            for (LabeledValue phone : phoneList) {
                phones.put(LabeledValue.toJson(phone));
            }

            if (phones.length() > 0) {
                params.put("phones", phones);
            }
        }

        JSONArray addresses = new JSONArray();
        if (addressList.size() > 0) {
            for (ContactAttribute address : addressList) {
                addresses.put(ContactAttribute.toJson(address));
            }

            if (addresses.length() > 0) {
                params.put("addresses", addresses);
            }
        }

        // Put unconditionally, unlike the list keys above, which appear only when their lists have
        // entries.
        params.put("extra", contact.getExtra());


        return new JSONObject(params);
    }

    // Formatted name if present, otherwise the display name from the details
    public String getDisplayName() {
        // Stays null when the name is empty and the details have no display name.
        String displayName = null;

        String name = this.getName();
        if (!TextUtils.isEmpty(name)) {
            // A non-empty own name always wins, even when the details also carry a display name.
            displayName = PhoneFormatUtils.formatIfPhoneNumber(name);
        } else {
            Person details = this.getDetails();
            // An empty formatted display name is treated like a missing one, so displayName stays
            // null.
            if (details != null && !TextUtils.isEmpty(details.formattedDisplayName())) {
                displayName = details.formattedDisplayName();
            }
        }
        return displayName;
    }

    public boolean hasDisplayName() {
        return !TextUtils.isEmpty(getDisplayName());
    }

    public String getPrimaryPhoneNumber() {
        String number = null;
        if (getDetails() != null && getDetails().phoneNumberList() != null && !getDetails().phoneNumberList().isEmpty()) {
            // The first entry counts as primary; labels and any other ordering are not considered.
            LabeledValue val = getDetails().phoneNumberList().get(0);
            if (val != null) {
                number = val.valueText();
            }
        }
        return number;
    }

    // A telemarketer contact is stale if never checked or last checked 30 or more days ago
    public static boolean isStale(Contact contact){
        // Contacts that are not flagged as telemarketers are never stale, whatever their check
        // date.
        if(!contact.isTelemarketer()) return false;
        long checkDate = contact.getTelemarketerCheckDate();
        if(checkDate == 0) return true;
        long currentTimeInMillis = new Date().getTime();

        long differenceInMillis = currentTimeInMillis - checkDate;

        // toDays truncates, so 29 days and 23 hours counts as 29 days and is not stale. A
        // checkDate in the future gives a negative difference, which is also not stale.
        long differenceInDays = TimeUnit.MILLISECONDS.toDays(differenceInMillis);

        // Checked 45 days ago gives 45, which is at least 30, so the contact is stale. Checked 10
        // days ago gives 10, which is not.
        return (differenceInDays < 30 ? false : true);

    }

    public boolean hasDetails() {
        return getDetails() != null;
    }

    public void setDetails(Person details){
        this.details = details;
    }

    /**
     * A null externalId or "-1" counts as unset. Any other non-numeric externalId throws
     * NumberFormatException. Details must be set before this is called, because the connection id
     * is passed on to them.
     */
    public boolean assignConnectionIdIfUnset(int connectionId) {
        if (externalId == null || Integer.parseInt(externalId) == -1) {
            this.connectionId = connectionId;
            getDetails().assignConnectionId(this.connectionId);
            return true;
        }
        return false;
    }

    public void incrementBlockCount() {
        blockCount++;
    }

    public int getBlockCount() {
        return blockCount;
    }

    private long getTelemarketerCheckDate() {
        return telemarketerCheckDate;
    }
    public boolean isHidden(){return hidden;}

    public boolean isTelemarketer() {
        return telemarketer;
    }

    // One of the details' phones is flagged as a telemarketer number
    public boolean isLikelyTelemarketer() {
        if (getDetails() == null || getDetails().phoneNumberList() == null) {
            return false;
        }
        // Returns on the first flagged phone and skips null entries, so only a list without any
        // flagged phone gives false.
        for (LabeledValue phone : getDetails().phoneNumberList()) {
            if (phone != null && phone.isTelemarketer()) {
                return true;
            }
        }
        return false;
    }

    // A suggestion shows the display name, so a contact without one is left out
    public boolean isExcludedFromSuggestions() {
        return !hasDisplayName();
    }

    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public int getUnreadCount() { return unreadCount; }
    public void setHidden(boolean hidden){this.hidden = hidden;}
    public void setTelemarketerCheckDate(long telemarketerCheckDate) {this.telemarketerCheckDate = telemarketerCheckDate;}
    public void setTelemarketer(boolean telemarketer) { this.telemarketer = telemarketer; }
    public void setStatus(int status) { this.status = status; }
    public void setBlocked(boolean blocked) { this.blocked = blocked; }
    public boolean isBlocked() { return blocked; }
    public void setConnectionId(long connectionId) {this.connectionId = connectionId;}

    /**
     * These two split telemarketers by the hidden flag; a contact that is not a telemarketer makes
     * both return false.
     */
    public boolean isTelemarketerNotHidden(){ return telemarketer && !hidden; }
    public boolean isHiddenTelemarketer(){ return telemarketer && hidden; }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Contact contact = (Contact) o;
        // Only externalId decides equality, so contacts with different localId, name or details
        // still compare equal when their external ids match.
        return Objects.equals(externalId, contact.externalId);
    }
}
