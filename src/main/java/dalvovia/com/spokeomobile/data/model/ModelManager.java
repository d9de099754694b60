/*
 * Keeps one Realm database handle per Android Context and wraps the queries and writes on
 * contacts, persons, phone numbers, call log entries, recent searches and queued offline actions.
 * Most static methods take an optional Realm, and resolveRealm swaps a null or closed one for the
 * cached handle that getRealm builds with the schema version and migration below. Writers commit
 * any transaction already open on that handle, then begin and commit their own. syncBlockedNumbers
 * merges the server's blocked entities into local contacts and the saved blocked-number set, and
 * then broadcasts when it is done. Shared state lives in the singleton's number list, seen-number
 * map and realm map, along with the static phone cache, hidden count and sync task.
 */
package dalvovia.com.spokeomobile.data.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.contacts.CountedContact;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.ContactsUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.util.ProcessConnectionsTask;
import dalvovia.com.spokeomobile.util.SyncCallback;

public class ModelManager {
    private static final String TAG = "Model Manager";

    /**
     * Passed to every RealmConfiguration built here together with RealmSchemaMigration. Realm runs
     * that migration when a database on disk has a lower schema version, so this value must go up
     * whenever a model class changes shape.
     */
    private static final long schemaVersion = 18L;
    /**
     * Created on the first getInstance call. Every static helper reaches the per-context realm
     * cache through it.
     */
    private static ModelManager instance;
    /**
     * Holds the task most recently started by runSyncTask so that cancelSync can reach it.
     * Starting a new run replaces the reference and does not cancel the earlier task.
     */
    private static ProcessConnectionsTask syncTask;
    /**
     * getAllContactNumbers appends contact external ids here and hands this same list back to
     * callers. Nothing in this class clears it, so it grows across calls.
     */
    private List<String> allPhoneNumbers = new ArrayList<>();
    /**
     * Used as a set, with each external id as both key and value, so an id is added to
     * allPhoneNumbers only once.
     */
    private Map<String, String> seenNumbers = new HashMap<>();
    /**
     * Holds one open Realm per Context. closeRealm removes an entry, and getRealm also removes one
     * whose Realm reports isClosed(), so each later lookup gets a fresh instance.
     */
    private Map<Context, Realm> realmsByContext = new HashMap<Context, Realm>();
    /**
     * Maps a number's value text to its LabeledValue. getPhoneByNumber fills it, and entries are
     * only ever added or overwritten.
     */
    private static Map<String, LabeledValue> phoneCache = new HashMap<>();
    /**
     * Cached result of countHiddenContacts. A value of zero counts as "not cached", so a realm
     * that really has no hidden contacts is queried again on every call.
     */
    private static int hiddenCount = 0;

    private ModelManager() {
    }

    public static ModelManager getInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }

        return instance;
    }

    /**
     * Gets a usable realm from resolveRealm and commits any pending write on it. The caller can
     * then read current data or call beginTransaction without tripping over an open transaction.
     */
    static Realm refreshRealm(Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }
        return realm;
    }

    /**
     * Null or empty number returns null. A Contact whose contactId equals the number wins only if
     * it is a hidden telemarketer. Otherwise each Person holding the number is mapped to the Contact
     * whose id equals its contactIdValue(). If every such Contact is skipped, the first Person's
     * Contact is returned, and that may be null.
     */
    public static Contact getContactForNumber(final String number, Context context, Realm realm) {
        if (number == null || number.length() == 0) {
            return null;
        }

        realm = resolveRealm(context, realm);

        RealmQuery contactquery = realm.where(Contact.class);
        contactquery.equalTo("contactId", number);
        RealmResults<Contact> contacts = contactquery.findAll();

        if (contacts != null && contacts.size() > 0) {
            Contact contact = contacts.first();
            // contacts is non-empty here, so first() returns a row. A contact stored under this
            // number is returned straight away only when it is a hidden telemarketer; any other
            // such contact falls through to the Person lookup.
            if (Objects.requireNonNull(contact).isHiddenTelemarketer()) {
                return contact;
            }
        }

        RealmQuery query = realm.where(Person.class);
        query.equalTo("phone_numbers.value", number);
        RealmResults<Person> results = query.findAll();
        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                Person p = results.get(i);
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("id", Objects.requireNonNull(p).contactIdValue());
                Contact contact = queryC.findFirst();
                if (contact == null) {
                    Log.d(TAG, "getContactForPhoneObject contact ref was null for " + number);
                } else {
                    // A contact whose externalId text equals its connectionId is passed over. For
                    // example, connectionId 42 with externalId "42" is skipped, while externalId
                    // "-1" is returned.
                    if (contact.getExternalId().contentEquals(contact.getConnectionId() + "")) {
                        continue;
                    } else {
                        return contact;
                    }
                }
            }

            // No better match found: use the contact of the first matching person
            RealmQuery<Contact> queryCD = realm.where(Contact.class);
            // Reached when every Person either had no Contact or had only skipped ones. The first
            // Person's contact is looked up again with no filter.
            queryCD.equalTo("id", Objects.requireNonNull(results.get(0)).contactIdValue());
            return queryCD.findFirst();
        }

        return null;
    }

    /**
     * Returns the given realm unless it is null or isClosed() is true; in that case the singleton's
     * cached realm for this context is used.
     */
    static Realm resolveRealm(Context context, Realm realm) {
        if (realm == null || realm.isClosed()) {
            return getInstance().realmFor(context);
        }

        return realm;
    }

    /**
     * Counts contacts whose isBlocked flag is set. Realm's long count is narrowed to int.
     */
    public static int countBlockedContacts(Context context) {
        Realm realm = ModelManager.getInstance().realmFor(context);
        RealmQuery<Contact> query = realm.where(Contact.class);
        query.equalTo("isBlocked", true);
        return (int) query.count();
    }

    /**
     * Returns the first LabeledValue whose value equals phone. If there is no match and phone is
     * longer than ten characters, it tries again with only the last ten. Any exception during the
     * lookup yields null.
     */
    public static LabeledValue getPhoneWithNumber(String phone, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        LabeledValue phoneResult = null;
        try {
            RealmQuery<LabeledValue> query = realm.where(LabeledValue.class);
            query.equalTo("value", phone);
            phoneResult = query.findFirst();

            if (phoneResult == null) {
                if (phone.length() > 10) {
                    // For example, "12345678901" becomes "2345678901". Inputs of ten characters or
                    // fewer get only the exact lookup.
                    phone = phone.substring(phone.length() - 10);
                    query = realm.where(LabeledValue.class);
                    query.equalTo("value", phone);
                    phoneResult = query.findFirst();
                }

                if (phoneResult != null) {
                    Log.d(TAG, "Phone number found: " + phoneResult.valueText());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getPhoneWithNumber exception thrown: => " + ex.toString());
            return null;
        }
        return phoneResult;
    }

    /**
     * Builds the configuration and opens a Realm, then stores it in realmsByContext, replacing any
     * earlier entry for this context.
     */
    private Realm createRealm(Context context) {
        Log.d(TAG, "creating new realm instance for " + context);

        // Realm.init must run before any configuration is built. It is called again on every
        // creation.
        Realm.init(context);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(schemaVersion);
        builder.migration(new RealmSchemaMigration());
        RealmConfiguration config = builder.build();
        // Making this the default configuration means Realm.getDefaultInstance elsewhere opens the
        // same schema version and migration.
        Realm.setDefaultConfiguration(config);
        Realm realm = Realm.getInstance(config);

        Log.d(TAG, "total realm instance count: " + Realm.getGlobalInstanceCount(config));
        realmsByContext.put(context, realm);
        return realm;
    }

    /**
     * A cached instance for which isClosed() is true is removed and rebuilt. Otherwise the cached
     * instance is reused, and an unknown context gets a new one.
     */
    private Realm getRealm(Context context) {
        if (realmsByContext.containsKey(context)) {
            // containsKey has already confirmed the entry. A null value stored under the key would
            // throw here instead of being rebuilt.
            if (Objects.requireNonNull(realmsByContext.get(context)).isClosed()) {
                realmsByContext.remove(context);
                return createRealm(context);
            }
            return realmsByContext.get(context);
        }

        return createRealm(context);
    }

    /**
     * Counts contacts flagged as telemarketers. Any exception is logged and the count is reported
     * as 0.
     */
    public static long countTelemarketers(Context context) {
        long size = 0;
        try {
            Realm realm = ModelManager.getInstance().realmFor(context);
            RealmQuery<Contact> queryC = realm.where(Contact.class);
            queryC.equalTo("telemarketer", true);
            size = queryC.count();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return size;
    }

    /**
     * Returns telemarketer contacts sorted by content, keeping only the first contact for each
     * phone number. The number used is the value text of the first entry in each contact's Person
     * phone list.
     */
    public static List<Contact> getUniqueTelemarketers(Context context) {
        List<Contact> telemarketers = new ArrayList<>();
        Realm realm = null;
        try {
            realm = ModelManager.getInstance().realmFor(context);
            // Commits a pending write first, so the query below sees its changes.
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }

            RealmQuery<Contact> queryC = realm.where(Contact.class);
            queryC.equalTo("telemarketer", true);
            RealmResults<Contact> contacts = queryC.findAll();

            RealmResults<Contact> results = contacts.sort("content", Sort.ASCENDING);

            if (results != null && results.size() != 0) {
                Set<String> seen = new LinkedHashSet<>();
                for (int i = 0; i < results.size(); i++) {
                    Contact rowObj = results.get(i);
                    // A contact with no Person, or with an empty number list, throws here. The
                    // catch below then returns the contacts gathered before it.
                    String num = Objects.requireNonNull(Objects.requireNonNull(rowObj).getDetails().phoneNumberList().get(0)).valueText();
                    // Because the list is sorted by content, the contact kept for a repeated
                    // number is the one that comes earliest in that order.
                    if (seen.contains(num)) {
                        continue;
                    }
                    seen.add(num);
                    telemarketers.add(rowObj);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getUniqueTelemarketersFromDB: => " + ex.toString());
        }

        return telemarketers;
    }

    /**
     * Fetches the blocked entities from the server and, when the response has a data object,
     * reconciles them with local contacts in one realm transaction. A failed request is only
     * logged.
     */
    public static void syncBlockedNumbers(final Context context) {
        RestClient.getBlockedEntities(context, array -> {
            JSONObject data = array.optJSONObject("data");
            if (data != null) {
                final JSONArray blockedEntities = data.optJSONArray("blocked_entities");
                // Both sets start as copies of the stored blocked numbers. blockedNums becomes the
                // new saved set. blockedEntityNumbers keeps only the stored numbers that no
                // "phone" entity id matched, and clearBlockedFlags removes those from blockedNums.
                final Set<String> blockedNums = new HashSet<>(BlockListHelper.getBlockedPhoneNumbers(context));
                final Set<String> blockedEntityNumbers = new HashSet<>(BlockListHelper.getBlockedPhoneNumbers(context));

                ModelManager.getInstance().realmFor(context).executeTransaction(realm -> {
                    try {
                        final List<RealmObject> updateContacts = new ArrayList<>();
                        // Starts as every contact now blocked. Each contact matched by an entity
                        // is taken out, so those left at the end are the ones the server no longer
                        // lists, and they get unblocked.
                        final List<RealmObject> blockedContacts = new ArrayList<>(getBlockedContacts(context, realm));
                        if (blockedEntities != null) {

                            for (int count = 0; count < blockedEntities.length(); count = count + 1) {
                                Contact contact = null;
                                final JSONObject entity = blockedEntities.getJSONObject(count);
                                final String entityId = entity.getString("id");
                                final String displayName = ModelManager.capitalizeWords(entity.getString("display_name"));
                                final JSONArray entityNumbers = entity.getJSONArray("blocked_phone_numbers");
                                final String product = entity.getString("product");
                                // "name" entities are matched by personId and "phone" entities by
                                // number, where the entity id is the number itself. Any other
                                // product leaves contact null, so a new web contact is created for
                                // it.
                                if (product.equals("name")) {
                                    contact = ModelManager.getContactByPersonId(entityId, context, realm);

                                } else if (product.equals("phone")) {
                                    Log.d(TAG, "this should be a phone entity with phone number: " + entityId);

                                    contact = findFirstContact(entityId, context, realm);
                                    blockedEntityNumbers.remove(entityId);
                                    // Only "phone" entities put their numbers into the saved
                                    // blocked set. "name" entities change contacts but not the
                                    // set.
                                    ModelManager.addPhoneNumbers(entityNumbers, blockedNums);
                                }

                                // No local match leads to a new blocked contact with the entity's
                                // numbers. A match is re-blocked and gets any new numbers.
                                if (contact == null) {
                                    ModelManager.createWebContact(entityNumbers, entityId, displayName, updateContacts, product);
                                    Log.d(TAG, "created dalvovia web contact " + displayName);
                                } else {
                                    blockedContacts.remove(contact);
                                    ModelManager.updateWebContact(contact, entityNumbers, displayName, updateContacts, product);
                                    Log.d(TAG, "updated dalvovia web contact " + displayName);
                                }
                            }
                        }

                        // This must run after the loop, because it relies on blockedContacts
                        // holding only the unmatched contacts and blockedEntityNumbers holding
                        // only the unmatched stored numbers.
                        clearBlockedFlags(blockedNums, blockedContacts, blockedEntityNumbers);

                        // The unblocked leftovers are written back along with the new and changed
                        // contacts and numbers from the loop.
                        realm.insertOrUpdate(blockedContacts);
                        realm.insertOrUpdate(updateContacts);

                        // The saved set and the broadcast come last, after all realm writes, so
                        // receivers of BLOCKED_LIST_UPDATE_COMPLETE read the finished data.
                        BlockListHelper.saveBlockedPhoneNumbers(context, blockedNums);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("BLOCKED_LIST_UPDATE_COMPLETE"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        }, error -> Log.e(TAG, "get blocked phone numbers error: " + error));
    }

    /**
     * Follows the same order as the other writers: the isInTransaction()/commitTransaction()
     * check comes before beginTransaction, the edit is made, and commitTransaction() ends it.
     * Exceptions are only logged.
     */
    public void updatePersonId(Context context, Contact contact, String id) {
        Realm realm = ModelManager.getInstance().realmFor(context);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            contact.setPersonId(id);
            realm.insertOrUpdate(contact);
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "updateContactID: => " + ex.toString());
        }
    }

    /**
     * Unblocks each leftover contact, clears its source and drops its numbers from blockedNums.
     * Then it removes the stored numbers that the server no longer returned as phone entities.
     */
    private static void clearBlockedFlags(Set<String> blockedNums, List<RealmObject> blockedContacts, Set<String> blockedEntityNumbers) {
        for (int i = 0; i < blockedContacts.size(); i++) {
            Contact contact = (Contact) blockedContacts.get(i);
            contact.setBlocked(false);
            contact.setSource("");

            if (contact.getDetails() != null) {
                BlockListHelper.removeNumbersFromSet(contact.getDetails(), blockedNums);
            }
        }

        // Stored numbers that no "phone" entity id claimed are removed. For example, with stored
        // {"A","B"} and the server returning only the phone entity "A", this leaves "B" out of
        // blockedNums.
        for (String n : blockedEntityNumbers) {
            blockedNums.remove(n);
        }
    }

    /**
     * Adds each entity number to the blocked set after PhoneFormatUtils.lastTenDigits. A number
     * already in the set stays a single entry.
     */
    private static void addPhoneNumbers(JSONArray phoneNumbers, Set<String> blockedNums) {
        for (int index = 0; index < phoneNumbers.length(); index = index + 1) {
            final String phone = PhoneFormatUtils.lastTenDigits(phoneNumbers.optString(index));
            blockedNums.add(phone);
        }
    }

    /**
     * Re-blocks a matched contact. Only numbers not already on its Person are appended and queued
     * for saving, and the source is thirdPartyLabel only for "phone" entities.
     */
    private static void updateWebContact(Contact dalvoviaWebContact, JSONArray entityNumbers, String displayName, List<RealmObject> updateContacts, String product) {
        final Person p = dalvoviaWebContact.getDetails();
        final RealmList<LabeledValue> numbers = p.phoneNumberList();
        dalvoviaWebContact.setBlocked(true);
        dalvoviaWebContact.setSource(product.equals("phone") ? Constants.thirdPartyLabel : "");
        // buildPhoneNumbers also appends the new numbers to the Person's managed list. Only those
        // new LabeledValue objects are queued for insertOrUpdate.
        List<RealmObject> objectList = buildPhoneNumbers(numbers, entityNumbers);
        updateContacts.addAll(objectList);
        p.assignDisplayName(displayName);
    }

    /**
     * Contact, Person and every number are all queued, so they are saved together in the caller's
     * realm.insertOrUpdate(updateContacts).
     */
    private static void createWebContact(JSONArray entityNumbers, String entityId, String displayName, List<RealmObject> updateContacts, String product) {
        final RealmList<LabeledValue> numbers = new RealmList<>();

        for (int index = 0; index < entityNumbers.length(); index = index + 1) {
            final String number = PhoneFormatUtils.lastTenDigits(entityNumbers.optString(index));
            LabeledValue lv = LabeledValue.createPrimary(number, "OTHER", false);
            numbers.add(lv);
        }
        // The new Contact is built around the numbers list, and its Person is read back from
        // getDetails below.
        Contact dalvoviaWebContact = Contact.create(null, "-1", true, numbers);
        dalvoviaWebContact.setBlocked(true);
        dalvoviaWebContact.setSource(product.equals("phone") ? Constants.thirdPartyLabel : "");
        // The external id is set only when the entity id is real text. org.json's getString gives
        // "null" for a JSON null, which is why that text is excluded along with empty strings.
        if (entityId != null && !entityId.equals("null") && !entityId.equals(""))
            dalvoviaWebContact.setExternalId(entityId);
        Person p = dalvoviaWebContact.getDetails();
        p.assignDisplayName(displayName);
        updateContacts.add(dalvoviaWebContact);
        updateContacts.add(p);
        updateContacts.addAll(numbers);
    }

    /**
     * Builds a LabeledValue for each entity number and keeps it only if no number already in
     * phoneNumbers has the same value text. Kept values are added to phoneNumbers right away, so a
     * number repeated inside entityNumbers is added once.
     */
    private static List<RealmObject> buildPhoneNumbers(RealmList<LabeledValue> phoneNumbers, JSONArray entityNumbers) {
        List<RealmObject> addedNumbers = new ArrayList<>();
        for (int index = 0; index < entityNumbers.length(); index = index + 1) {
            final String number = PhoneFormatUtils.lastTenDigits(entityNumbers.optString(index));
            LabeledValue lv = LabeledValue.createPrimary(number, "OTHER", false);
            if (!containsPhoneNumber(phoneNumbers, lv)) {
                addedNumbers.add(lv);
                phoneNumbers.add(lv);
            }

        }

        return addedNumbers;
    }

    /**
     * Compares value text with a linear scan and returns true on the first match. Labels and other
     * fields are ignored.
     */
    public static boolean containsPhoneNumber(RealmList<LabeledValue> phoneNumbers, LabeledValue lv) {
        for (LabeledValue phoneNum : phoneNumbers) {
            if (phoneNum.valueText().equals(lv.valueText())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Splits on runs of whitespace, upper-cases the first character of each word and joins the
     * words with single spaces. For example, "jane  doe" becomes "Jane Doe ", including a trailing
     * space. Leading whitespace produces an empty first token, which is skipped.
     */
    private static String capitalizeWords(String text) {
        String[] words = text.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            builder.append(word.substring(0, 1).toUpperCase());
            builder.append(word.substring(1));
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Public entry point to the per-context cache. It returns the live cached realm and never a
     * copy.
     */
    public Realm realmFor(Context context) {
        return getRealm(context);
    }

    public static void initModelManager() {
        try {
            ModelManager.getInstance(); // initialize model manager
        } catch (Exception ex) {
            Log.e(TAG, "Exception thrown creating model manager: " + ex.toString());
        }
    }

    /**
     * Builds suggestions from the contacts first (id 1) and then the recent calls (id 5). Contacts
     * are the non-hidden ones, telemarketers included, copied out of Realm, and each one not
     * excluded from suggestions is added.
     */
    public static ArrayList<SuggestionItem> getSuggestions(Context context) {
        ArrayList<SuggestionItem> sugList = new ArrayList<>();
        List<Contact> contacts = ModelManager.getAllContactObjects(context, null, true);
        contacts = ModelManager.filterContacts(context, contacts);
        for (Contact contact : contacts) {
            if (!contact.isExcludedFromSuggestions())
                sugList.add(new SuggestionItem(1, contact));
        }

        List<CallLogEntry> callLogs = ModelManager.getCalls(context, CallLogUtils.CallType.Recent, Constants.FilterMode.NoFilter);
        callLogs = ModelManager.filterCalls(context, callLogs);
        List<String> seenCalls = new LinkedList<>();
        for (CallLogEntry log : callLogs) {
            // Only the first call seen for each number is added, and only when that call's contact
            // is not already one of the contact suggestions.
            if (!seenCalls.contains(log.getNumber()) && !contacts.contains(log.findContact())) {
                SuggestionItem item = new SuggestionItem();
                item.setCallLog(log);
                item.setId(5);
                item.setText(log.getDisplayName(SettingsManager.isFreeUser(context)));
                sugList.add(item);
                seenCalls.add(log.getNumber());
            }
        }

        return sugList;
    }

    /**
     * deleteAll removes every object of every model class in this realm, so the schema stays but
     * all data is gone.
     */
    public static void deleteRealmDatabase(Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            realm.deleteAll();
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "deleteRealDatabase: => " + ex.toString());
        }
    }

    /**
     * Deletes every stored RecentSearch inside its own transaction. Failures are only logged.
     */
    public static void deleteRecents(Context context) {
        Realm realm = resolveRealm(context, null);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            realm.delete(RecentSearch.class);
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.w(TAG, ex);
        }
    }

    /**
     * Closes and forgets this context's realm. The next realmFor for the same context builds a new
     * one.
     */
    public void closeRealm(Context context) {
        if (realmsByContext.containsKey(context)) {
            Log.d(TAG, "removing realm instance " + context);
            Objects.requireNonNull(realmsByContext.get(context)).close();
            realmsByContext.remove(context);
        } else {
            Log.d(TAG, "cant remove realm instance doesn't exist " + context);
        }
    }

    /**
     * Returns the cached count unless force is set or the cache is zero. For example, a cached 3
     * is returned without a query, while force=true counts again and replaces it.
     */
    public static int countHiddenContacts(Context context, boolean force) {
        if (!force && hiddenCount > 0) {
            return hiddenCount;
        }

        Realm realm = ModelManager.getInstance().realmFor(context);
        RealmQuery query = realm.where(Contact.class);
        // Contacts with contactId "-1" are never counted as hidden.
        query.notEqualTo("contactId", "-1");
        query.equalTo("hidden", true);
        RealmResults<Contact> contacts = query.findAll();
        hiddenCount = contacts.size();
        return hiddenCount;
    }

    public static void deleteRealmObjects(List<RealmObject> realmObjects, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        try {
            // An exception after beginTransaction leaves the transaction open, since the catch
            // only logs. This check at the start of the next writer commits such a leftover before
            // a new transaction begins.
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            // Each object must be a valid object managed by this realm. A failure part way stops
            // the loop, and the deletions already made stay in the open transaction.
            for (RealmObject obj : realmObjects) {
                obj.deleteFromRealm();
            }
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "deleteRealmObjects: => " + ex.toString());
        }
    }

    /**
     * Looks up every contact holding the number and returns the first one whose externalId is set
     * and is not "-1". If there is none, it returns the first contact found, and it returns null
     * when the number is empty or has no contacts.
     */
    public static Contact getPrimaryContact(String number, Context context, Realm realm) {
        List<Contact> contacts = ModelManager.getContactsForNumber(number, context, realm);
        if (contacts != null && contacts.size() > 0) {
            Log.d(TAG, "Number of contacts found for '" + number + "' was -> " + contacts.size());
        } else {
            return null;
        }

        for (Contact contact : contacts) {
            if (contact != null && contact.getExternalId() != null) {
                if (!contact.getExternalId().equals("-1")) {
                    return contact;
                }
            }
        }

        return contacts.get(0);
    }

    /**
     * Returns the first contact from getContactsForNumber, or null when the number is null, empty
     * or unmatched.
     */
    private static Contact findFirstContact(String number, Context context, Realm realm) {
        List<Contact> contacts = getContactsForNumber(number, context, realm);
        if (contacts != null && contacts.size() > 0) {
            return contacts.get(0);
        }
        return null;
    }

    /**
     * Counts every stored call log entry, whatever its type.
     */
    public static long countCalls(Context context) {
        Realm realm = resolveRealm(context, null);
        return realm.where(CallLogEntry.class).count();
    }

    /**
     * insertOrUpdate copies unmanaged objects into the realm and updates rows that share a primary
     * key. Errors are only logged.
     */
    public static void addRealmObjects(List<RealmObject> realmObjects, Context context, Realm realm) {
        realm = resolveRealm(context, realm);

        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();
            realm.insertOrUpdate(realmObjects);
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "addRealmObjects: => " + ex.toString());
        }
    }

    /**
     * Returns unmanaged copies of the given contacts, which can be used after the realm closes but
     * no longer track changes. copyFromRealm needs each contact to be managed and valid.
     */
    public static List<Contact> filterContacts(Context context, List<Contact> contacts) {
        Realm realm = resolveRealm(context, null);
        return realm.copyFromRealm(contacts);
    }

    /**
     * Only a null realm is replaced with the cached one; unlike resolveRealm, the isClosed() check is not
     * applied. Results are sorted by content ascending, and an error yields whatever was gathered
     * before it.
     */
    public static List<Contact> getBlockedContacts(Context context, Realm realm) {
        List<Contact> blockedContacts = new ArrayList<>();

        try {
            if (realm == null) {
                realm = ModelManager.getInstance().realmFor(context);
            }

            RealmQuery<Contact> queryC = realm.where(Contact.class);
            queryC.equalTo("isBlocked", true);
            RealmResults<Contact> contacts = queryC.findAll();
            RealmResults<Contact> results = contacts.sort("content", Sort.ASCENDING);

            if (results != null && results.size() != 0) {
                blockedContacts.addAll(results);
            }
        } catch (Exception e) {
            Log.e(TAG, "getBlockedContacts: => " + e.toString());
        }

        return blockedContacts;
    }

    /**
     * Queries the raw-contacts provider for rows with this CONTACT_ID and reads VERSION from the
     * first row. It returns -1 when the cursor is null or empty.
     */
    public static int getRawContactVersion(Context context, String rawContactId) {
        int version = -1;

        Cursor c = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                ContactsUtils.VERSION_PROJECTION, ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{rawContactId}, null);

        try {
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    int columnVersion = c.getColumnIndex(ContactsContract.RawContacts.VERSION);
                    version = c.getInt(columnVersion);
                }
            }
        } finally {
            // The cursor is closed in finally, so it is released even if reading the column
            // throws.
            if (c != null)
                c.close();
        }

        return version;
    }

    /**
     * Returns the singleton's shared list, so every caller gets the same object.
     * includeTelemarketers=true takes every contact, hidden ones included, while false keeps only
     * contacts that are neither hidden nor telemarketers.
     */
    public static List<String> getAllContactNumbers(Context context, boolean includeTelemarketers) {
        List<String> contactNumbers = ModelManager.getInstance().allPhoneNumbers;
        Map<String, String> checkNumbers = ModelManager.getInstance().seenNumbers;
        Realm realm = ModelManager.getInstance().realmFor(context);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }

            RealmResults<Contact> contacts;

            if (includeTelemarketers) {
                contacts = realm.where(Contact.class).findAll();
            } else {
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("hidden", false);
                queryC.equalTo("telemarketer", false);
                contacts = queryC.findAll();
            }

            RealmResults<Contact> results = contacts.sort("content", Sort.ASCENDING);
            if (results != null && results.size() != 0) {
                realm.beginTransaction();

                for (int i = 0; i < results.size(); i++) {
                    Contact rowObj = results.get(i);
                    // The seen map skips external ids already collected by this or earlier calls.
                    // A repeated id is therefore added only once.
                    if (checkNumbers.get(Objects.requireNonNull(rowObj).getExternalId()) == null) {
                        contactNumbers.add(rowObj.getExternalId());
                        checkNumbers.put(rowObj.getExternalId(), rowObj.getExternalId());
                    }
                }
                realm.commitTransaction();
                ModelManager.getInstance().seenNumbers = checkNumbers;
                ModelManager.getInstance().allPhoneNumbers = contactNumbers;
            }
        } catch (Exception ex) {
            Log.e(TAG, "getAllContactsFromDB: => " + ex.toString());
        }

        return contactNumbers;
    }

    /**
     * Null or empty input returns null, while no match returns an empty list. When a Person has no
     * Contact with id equal to its contactIdValue(), the contacts whose profile.id equals the
     * Person's idValue() are added instead.
     */
    public static List<Contact> getContactsForNumber(final String num, Context context, Realm realm) {
        // The result can hold the same contact more than once when several Person rows holding the
        // number lead to it.
        if (num == null || num.length() == 0) {
            return null;
        }

        realm = resolveRealm(context, realm);
        RealmQuery query = realm.where(Person.class);
        query.equalTo("phone_numbers.value", num);
        RealmResults<Person> results = query.findAll();
        List<Contact> contacts = new ArrayList<>();
        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                Person p = results.get(i);
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("id", Objects.requireNonNull(p).contactIdValue());
                Contact contact = queryC.findFirst();
                if (contact == null) {
                    Log.d(TAG, "getContactsForPhoneObject contact ref was null for " + num);
                    RealmQuery queryCD = realm.where(Contact.class);
                    // Fallback match: contacts whose profile link points to this Person's id.
                    queryCD.equalTo("profile.id", p.idValue());
                    RealmResults<Contact> profileContacts = queryCD.findAll();
                    if (profileContacts != null && profileContacts.size() > 0) {
                        contacts.addAll(profileContacts);
                    }
                }

                if (contact != null) contacts.add(contact);
            }
        }

        return contacts;
    }

    /**
     * Treats every stored MailingAddress as a queued offline action. It dispatches by path to the
     * delete-contact or mark-as-read request and ignores any other path, then deletes all of them
     * in the same transaction.
     */
    public static void runOfflineActions(Context context) {
        ModelManager.getInstance().realmFor(context).executeTransaction(realm -> {
            final RealmResults<MailingAddress> actions = realm.where(MailingAddress.class).findAll();
            if (actions != null) {

                for (MailingAddress mail : actions) {
                    Log.d(TAG, "executing offline: " + mail.getDescription());
                    if (mail.getPath().equals(ApiEndpoints.ApiPath.delete_contact.getPath())) {
                        RestClient.deleteContact(mail.getArgument(), context, null, null);
                    } else if (mail.getPath().equals(ApiEndpoints.ApiPath.mark_as_read.getPath())) {
                        // A non-numeric argument makes parseLong throw, which ends
                        // executeTransaction, so the queued actions are not deleted.
                        RestClient.markActivityAsRead(Long.parseLong(mail.getArgument()), context, null, null);
                    }
                }

                actions.deleteAllFromRealm();
            }
        });
    }

    /**
     * Same behaviour as addRealmObjects: insert or update inside a fresh transaction.
     */
    public static void saveRealmObjects(List<RealmObject> realmObjects, Context context, Realm realm) {
        addRealmObjects(realmObjects, context, realm);
    }

    /**
     * Matches the string contactId field, not the numeric local id. A query error is logged and
     * yields null.
     */
    public static Contact getContactById(String contactId, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        Contact contact = null;
        try {
            RealmQuery<Contact> query = realm.where(Contact.class);
            query.equalTo("contactId", contactId);
            contact = query.findFirst();
        } catch (Exception ex) {
            Log.e(TAG, "Exception accessing realm object. => " + ex.toString());
        }
        return contact;
    }

    /**
     * Matches the numeric local id field.
     */
    public static Contact getContactByLocalId(long id, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        RealmQuery<Contact> query = realm.where(Contact.class);
        query.equalTo("id", id);
        return query.findFirst();
    }

    /**
     * Returns the first contact with this personId, or null. syncBlockedNumbers uses it to match
     * "name" entities.
     */
    public static Contact getContactByPersonId(String personId, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        RealmQuery<Contact> query = realm.where(Contact.class);
        query.equalTo("personId", personId);
        return query.findFirst();
    }

    /**
     * The long is turned into text before matching, so 42 looks up contactId "42".
     */
    public static Contact getContactByContactId(long contactId, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        RealmQuery<Contact> query = realm.where(Contact.class);
        query.equalTo("contactId", String.valueOf(contactId));
        return query.findFirst();
    }

    /**
     * Sets the telemarketer flag on the first LabeledValue whose value exactly equals number. A
     * number with no stored match changes nothing.
     */
    public static void setPhoneTelemarketer(final String number, final boolean telemarketer, Context context) {
        try {
            ModelManager.getInstance().getRealm(context).executeTransaction(realm -> {
                RealmQuery<LabeledValue> queryC = realm.where(LabeledValue.class);
                queryC.equalTo("value", number);
                LabeledValue phone = queryC.findFirst();
                if (phone != null) {
                    phone.setTelemarketer(telemarketer);
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "setPhoneAsTelemarketer: => " + ex.toString());
        }
    }

    /**
     * Returns true as soon as any Person holding this exact number belongs to a blocked contact.
     * Empty input and unmatched numbers return false.
     */
    public static boolean isNumberBlocked(final String num, Context context) {
        if (num == null || num.length() == 0) {
            return false;
        }

        Realm realm = ModelManager.getInstance().getRealm(context);
        RealmQuery query = realm.where(Person.class);
        query.equalTo("phone_numbers.value", num);
        RealmResults<Person> results = query.findAll();
        if (results != null && results.size() > 0) {
            for (int i = 0; i < results.size(); i++) {
                Person p = results.get(i);
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("id", Objects.requireNonNull(p).contactIdValue());
                Contact contact = queryC.findFirst();
                if (contact == null) {
                    Log.d(TAG, "getContactForPhoneObject contact ref was null for " + num);
                } else {
                    if (contact.isBlocked()) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Both branches drop hidden contacts, and includeTelemarketers only decides whether
     * telemarketers stay. getAllContactNumbers treats hidden contacts differently. The returned
     * contacts are live managed objects, sorted by content.
     */
    public static List<Contact> getAllContactObjects(Context context, Realm realm, boolean includeTelemarketers) {
        List<Contact> allContacts = new ArrayList<>();
        realm = resolveRealm(context, realm);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }

            RealmResults<Contact> contacts;

            if (includeTelemarketers) {
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("hidden", false);
                contacts = queryC.findAll();
            } else {
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("hidden", false);
                queryC.equalTo("telemarketer", false);
                contacts = queryC.findAll();
            }

            RealmResults<Contact> results = contacts.sort("content", Sort.ASCENDING);
            if (results != null && results.size() != 0) {
                allContacts.addAll(results);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getAllContactObjectsFromDB: => " + ex.toString());
            ex.printStackTrace();
        }

        return allContacts;
    }

    /**
     * Collapses runs of calls next to each other that share a number and a call type into one
     * CountedContact and increments its count. For example, A missed, A missed, B, A in getCalls
     * order gives the groups A×2, B and A.
     */
    public static List<CountedContact> getCallGroups(Context context, CallLogUtils.CallType type, Constants.FilterMode filterMode) {
        List<CountedContact> callLogs = new ArrayList<>();
        List<CallLogEntry> calls = getCalls(context, type, filterMode);

        for (CallLogEntry call : calls) {
            if (callLogs.size() == 0) {
                callLogs.add(new CountedContact(call));
            } else {
                CountedContact contact = callLogs.get(callLogs.size() - 1);
                if (contact.getContact().getNumber().equals(call.getNumber())
                        && contact.getContact().getCallTypeString().equals(call.getCallTypeString())) {
                    contact.increment();
                } else {
                    callLogs.add(new CountedContact(call));
                }
            }
        }
        return callLogs;
    }

    /**
     * Returns unmanaged copies of the calls for getSuggestions.
     */
    private static List<CallLogEntry> filterCalls(Context context, List<CallLogEntry> callLogs) {
        Realm realm = resolveRealm(context, null);
        return realm.copyFromRealm(callLogs);
    }

    /**
     * With no stored recents, every search is inserted. Otherwise searches are taken from the
     * start of the list until one has the highest stored id, the assumption being that the list is
     * ordered newest first. If none matches, all are added, and if the highest stored id is not
     * positive, none are.
     */
    public static void saveRecents(List<RecentSearch> searches, Context context) {
        try {
            Realm realm = resolveRealm(context, null);
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();

            RealmResults<RecentSearch> recents = realm.where(RecentSearch.class).findAll();
            recents = recents.sort("id", Sort.DESCENDING);

            if (recents.isEmpty()) {
                realm.insert(searches);
            } else {
                final long limitId = Objects.requireNonNull(recents.get(0)).idValue();
                List<RecentSearch> addThese = new ArrayList<>();
                if (limitId > 0) {
                    for (int index = 0; index < searches.size(); index++) {
                        if (searches.get(index).idValue() == limitId) {
                            break;
                        }
                        addThese.add(searches.get(index));
                    }
                }

                if (addThese.size() > 0) {
                    // Remove the oldest entries so the stored list stays within the limit
                    final int max = 100;
                    // For example, 98 stored and 5 new gives 5 - (100 - 98) = 3, so three are
                    // deleted. A zero or negative result deletes none.
                    final int deleteCount = addThese.size() - (max - recents.size());
                    for (int index = deleteCount; index > 0; index--) {
                        // recents is sorted by descending id, so last() is the entry with the
                        // lowest id.
                        Objects.requireNonNull(recents.last()).deleteFromRealm();
                    }
                    realm.insert(addThese);
                }
            }

            realm.commitTransaction();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns up to amount of the newest recents, highest id first, as unmanaged copies that stay
     * usable after the realm closes. An amount of 0 returns an empty list. A negative amount makes
     * the ArrayList constructor throw before the try.
     */
    public static ArrayList<RecentSearch> getRecents(Context context, int amount) {
        ArrayList<RecentSearch> recents = new ArrayList<>(amount);
        try {
            Realm realm = resolveRealm(context, null);
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }

            RealmResults<RecentSearch> searches = realm.where(RecentSearch.class).findAll();
            if (searches == null || searches.size() <= 0) return recents;

            searches = searches.sort("id", Sort.DESCENDING);
            int index = 0;
            for (RecentSearch recent : searches) {
                if (index == amount) {
                    break;
                }

                recents.add(new RecentSearch(recent.idValue(), recent.nameText(), recent.queryText(), recent.urlText(), recent.searchDateText()));
                index++;
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        return recents;
    }

    /**
     * Deletes the RecentSearch with this id if one exists. Errors are logged.
     */
    public static void deleteRecent(Context context, long id) {
        Realm realm = resolveRealm(context, null);
        try {
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.beginTransaction();

            RealmQuery<RecentSearch> query = realm.where(RecentSearch.class);
            query.equalTo("id", id);
            RealmObject recent = query.findFirst();
            if (recent != null) {
                recent.deleteFromRealm();
            }

            realm.commitTransaction();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Exact match on connectionId. It returns null when no contact has it.
     */
    public static Contact getContactByConnectionId(final long id, Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        RealmQuery<Contact> queryC = realm.where(Contact.class);
        queryC.equalTo("connectionId", id);
        return queryC.findFirst();
    }

    /**
     * The contacts must be managed by this realm, since they are changed directly inside the
     * transaction. Nulls and contacts with no externalId are skipped, and each check date is the
     * current time in milliseconds. Nothing here catches exceptions.
     */
    public static void setContactsChecked(List<Contact> contacts, boolean checked, Context context) {
        Realm realm = resolveRealm(context, null);
        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }

        realm.beginTransaction();
        for (Contact contact : contacts) {
            if (contact != null && !TextUtils.isEmpty(contact.getExternalId())) {
                contact.setTelemarketer(checked);
                contact.setTelemarketerCheckDate(new Date().getTime());
            }
        }
        realm.commitTransaction();
    }

    /**
     * Sets the telemarketer flag and check time on the first contact with this contactId, inside
     * executeTransaction. Errors are logged.
     */
    public static void setContactTelemarketer(final String contactId, final boolean telemarketer, Context context) {
        try {
            ModelManager.getInstance().realmFor(context).executeTransaction(realm -> {
                RealmQuery<Contact> queryC = realm.where(Contact.class);
                queryC.equalTo("contactId", contactId);
                Contact contact = queryC.findFirst();
                if (contact != null) {
                    contact.setTelemarketer(telemarketer);
                    contact.setTelemarketerCheckDate(new Date().getTime());
                }
            });
        } catch (Exception ex) {
            Log.e(TAG, "setContactAsTelemarketer: => " + ex.toString());
        }
    }

    public static void setContactChecked(Contact contact, boolean checked, Context context) {
        Realm realm = ModelManager.getInstance().realmFor(context);
        if (realm.isInTransaction()) {
            realm.commitTransaction();
        }
        try {
            realm.beginTransaction();
            contact.setTelemarketer(checked);
            contact.setTelemarketerCheckDate(new Date().getTime());
            // insertOrUpdate also copies in an unmanaged contact, so detached objects get saved
            // too.
            realm.insertOrUpdate(contact);
            realm.commitTransaction();
        } catch (Exception ex) {
            Log.e(TAG, "setContactChecked: => " + ex.toString());
        }
    }

    /**
     * When the number is not cached, every stored LabeledValue is loaded into the cache. A number
     * that is not in Realm causes that full load on every call. If several entries share a value,
     * the last one loaded wins.
     */
    public static LabeledValue getPhoneByNumber(String number, Context context) {
        if (phoneCache.size() == 0 || phoneCache.get(number) == null) {
            RealmResults<LabeledValue> phones = ModelManager.getInstance().getRealm(context).where(LabeledValue.class).findAll();
            for (LabeledValue phone : phones) {
                phoneCache.put(phone.valueText(), phone);
            }
        }

        return phoneCache.get(number);
    }

    /**
     * Each matching contact's Person is queued before the contact itself, so both are deleted in
     * one deleteRealmObjects call.
     */
    public void removeDalvoviaBlocked(Context context, Realm realm) {
        realm = resolveRealm(context, realm);
        RealmQuery query = realm.where(Contact.class);
        query.equalTo("contactId", "dalvovia_blocked");
        final RealmResults<Contact> contacts = query.findAll();
        List<RealmObject> removeThese = new ArrayList<>();
        for (Contact contact : contacts) {
            removeThese.add(contact.getDetails());
            removeThese.add(contact);
        }

        deleteRealmObjects(removeThese, context, realm);
    }

    /**
     * Returns calls newest first by callDate, filtered by call type and filter mode. Any exception
     * is logged and the calls gathered so far are returned.
     */
    public static List<CallLogEntry> getCalls(Context context, CallLogUtils.CallType type, Constants.FilterMode filterMode) {
        List<CallLogEntry> calls = new ArrayList<>();
        Realm realm = null;
        try {
            realm = ModelManager.getInstance().realmFor(context);
            RealmQuery query = realm.where(CallLogEntry.class);
            switch (type) {
                case Outgoing:
                    query.equalTo("callType", "2");
                    break;

                case Missed:
                    query.equalTo("callType", "3");
                    break;

                case Incoming:
                    query.equalTo("callType", "1");
                    // The Incoming query matches callType "1" or "3", so the calls matched by
                    // Missed are included as well.
                    query.or();
                    query.equalTo("callType", "3");
                    break;

                default:
                    break;
            }

            RealmResults<CallLogEntry> tCalls = query.findAll();
            RealmResults<CallLogEntry> results = tCalls.sort("callDate", Sort.DESCENDING);
            for (int index = 0; index < results.size(); index++) {
                CallLogEntry call = results.get(index);
                String number = call.getNumber();

                Contact contact = getContactForNumber(number, context, realm);
                // FilterBlockedContacts drops calls whose contact is blocked. FilterTelemarketers
                // drops calls whose contact is a telemarketer or likely one. Calls with no contact
                // pass both filters.
                if (filterMode == Constants.FilterMode.FilterBlockedContacts) {
                    if (contact != null && contact.isBlocked()) {
                        continue;
                    }
                } else if (filterMode == Constants.FilterMode.FilterTelemarketers && contact != null && (contact.isLikelyTelemarketer() || contact.isTelemarketer())) {
                    continue;
                }

                // The Telemarketer type keeps only calls whose contact is a telemarketer and skips
                // the number-length rule below.
                if (type == CallLogUtils.CallType.Telemarketer) {
                    if (contact != null && contact.isTelemarketer()) {
                        calls.add(call);
                    }
                    continue;
                }

                // Numbers of ten or more characters are kept as they are. Shorter ones are kept
                // only if a LabeledValue with exactly that value exists and that value resolves to
                // a contact.
                if (number.length() >= 10) {
                    calls.add(call);
                } else {
                    LabeledValue phone = ModelManager.getPhoneWithNumber(number, context, realm);
                    if (phone != null) {
                        contact = getContactForNumber(phone.valueText(), context, realm);
                    } else {
                        continue;
                    }

                    if (contact != null) {
                        calls.add(call);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getCalls: => " + ex.toString());
        }
        return calls;
    }


    /**
     * Returns the first call whose callDate text equals date.
     */
    public static CallLogEntry getCallByDate(Context context, String date) {
        Realm realm = ModelManager.getInstance().getRealm(context);
        RealmQuery<CallLogEntry> query = realm.where(CallLogEntry.class);
        query.equalTo("callDate", date);
        return query.findFirst();
    }

    /**
     * Numbers shorter than ten characters are never listed. Longer ones lose leading characters
     * until ten remain, so "+12345678901" becomes "2345678901". The check is whether any Tag has
     * that value.
     */
    public static boolean isNumberInBlockList(String number, Realm realm, Context context) {

        if (number.length() < 10) {
            return false;
        }

        if (number.length() > 10) {
            while (number.length() > 10) {
                number = number.substring(1);
            }
        }
        realm = resolveRealm(context, realm);

        if (realm.isInTransaction())
            realm.commitTransaction();

        RealmQuery<Tag> query = realm.where(Tag.class);
        query.equalTo("value", number);

        return query.findFirst() != null;
    }

    /**
     * Builds a value-to-value map of every number flagged as a telemarketer, for use as a lookup
     * set. An empty realm returns an empty map without querying.
     */
    public static Map<String, String> getTelemarketerNumbers(Realm realm, Context context) {
        Map<String, String> telemarketerNumCache = new HashMap<>();
        realm = resolveRealm(context, realm);

        if (realm.isInTransaction())
            realm.commitTransaction();
        if (realm.isEmpty()) {
            return telemarketerNumCache;
        }

        RealmQuery<LabeledValue> query = realm.where(LabeledValue.class);
        query.equalTo("telemarketer", true);
        RealmResults<LabeledValue> results = query.findAll();
        for (int index = 0; index < results.size(); index++) {
            LabeledValue telemarketerPhone = results.get(index);
            telemarketerNumCache.put(Objects.requireNonNull(telemarketerPhone).valueText(), telemarketerPhone.valueText());
        }

        return telemarketerNumCache;
    }

    /**
     * Creates and starts a ProcessConnectionsTask with these options and keeps it so that
     * cancelSync can stop it later.
     */
    public static void runSyncTask(JSONObject fbContacts, Context context, boolean updateDB, boolean updateProfileInfo, SyncCallback callback) {
        syncTask = new ProcessConnectionsTask(context, callback, updateProfileInfo, updateDB, fbContacts);
        syncTask.execute();
    }

    /**
     * Passes true to cancel, allowing the running task to be interrupted. It does nothing when no
     * task has been started.
     */
    public static void cancelSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
        }
    }

    /**
     * Opens a realm with the same schema version and migration, but it is neither cached nor set
     * as the default. The caller owns it and must close it.
     */
    public Realm openRealm(Context context) {
        Log.d(TAG, "getRealmInstance creating new realm instance for " + context);

        Realm.init(context);
        RealmConfiguration.Builder builder = new RealmConfiguration.Builder();
        builder.schemaVersion(ModelManager.schemaVersion);
        builder.migration(new RealmSchemaMigration());

        return Realm.getInstance(builder.build());
    }

    /**
     * Exact phoneNumber match. A null realm is replaced with the cached one, but the isClosed() check in
     * resolveRealm is not applied.
     */
    public static CallLogEntry getCallByNumber(String number, Context context, Realm realm) {
        if (realm == null)
            realm = ModelManager.getInstance().getRealm(context);
        RealmQuery<CallLogEntry> query = realm.where(CallLogEntry.class);
        query.equalTo("phoneNumber", number);
        return query.findFirst();
    }

    /**
     * Returns every call with this exact phoneNumber as live results tied to the realm, so they
     * are valid only while it stays open.
     */
    public static RealmResults<CallLogEntry> getCallsByNumber(String number, Context context, Realm realm) {
        if (realm == null)
            realm = ModelManager.getInstance().getRealm(context);
        RealmQuery queryC = realm.where(CallLogEntry.class);
        queryC.equalTo("phoneNumber", number);
        return queryC.findAll();
    }
}
