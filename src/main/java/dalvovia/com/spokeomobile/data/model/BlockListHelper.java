package dalvovia.com.spokeomobile.data.model;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Set;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.util.Constants;

public class BlockListHelper {

  /**
   * @param connectionId connection id
   * @param contactId may be empty
   * @return true if there is a record that matches at least to the connection id or contact id
   */
  public static boolean isBlockedContact(long connectionId, String contactId, RealmResults<BlockedNumber> contacts) {
    // Stored contact ids must be non-null. A stored "-1" never matches by contact id, only by
    // connection id, and an empty contact id matches any stored empty one.
    for (BlockedNumber contact : contacts) {
      if ((contact.contactIdText().equals(contactId)
          && !contact.contactIdText().equals("-1"))
          || contact.connectionIdValue() == connectionId) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param connectionId connection id
   * @param contactId may be empty
   * @return true if there is a record that matches at least to the connection id or contact id
   */
  public static boolean isTelemarketerMatch(long connectionId, String contactId, RealmResults<TimestampedValue> contacts) {
    for (TimestampedValue contact : contacts) {
      // Unlike isBlockedContact, no stored value is excluded here. getContactId must be non-null.
      if (contact.getConnectionId() == connectionId || contact.getContactId().equals(contactId)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The phone list must be non-null. Null entries are skipped, and the rest are checked one by
   * one, stopping at the first hit.
   */
  public static boolean hasBlockedPhoneNumber(Person contact, Set<String> blocklistSet) {
    ArrayList<String> contactPhones = new ArrayList<>();
    if (!contact.phoneNumberList().isEmpty()) {
      // record contact phone number list
      for(LabeledValue entry : contact.phoneNumberList()) {
        if(entry != null)
          contactPhones.add(entry.valueText());
      }
    }

    for (String phoneNumber : contactPhones) {
      if(containsNumber(phoneNumber, blocklistSet))
        return true;
    }
    return false;
  }

  public static RealmResults<BlockedNumber> getBlockedList(Realm realm){
    return realm.where(BlockedNumber.class).findAll();
  }

  public static RealmResults<TimestampedValue> getTelemarketerList(Realm realm) {
    return realm.where(TimestampedValue.class).findAll();
  }

  /**
   * Reads the set from settings under BlockedPhoneList. containsNumber accepts a null set.
   */
  public static Set<String> getBlockedPhoneNumbers(Context context) {
    return new SettingsManager(context).getStringSet(Constants.PrefKey.BlockedPhoneList);
  }

  public static Set<String> getTelemarketerPhoneNumbers(Context context) {
    return new SettingsManager(context).getStringSet(Constants.PrefKey.TelemarketerPhoneList);
  }

  public static void saveBlockedPhoneNumbers(Context context, Set<String> newSet){
    new SettingsManager(context).setStringSet(Constants.PrefKey.BlockedPhoneList, newSet);
  }

  public static void saveTelemarketerPhoneNumbers(Context context, Set<String> newSet){
    new SettingsManager(context).setStringSet(Constants.PrefKey.TelemarketerPhoneList, newSet);
  }

  /**
   * @param contact whose numbers are added
   * @param blocklistSet of phone numbers
   */
  public static void addNumbersToSet(Person contact, Set<String> blocklistSet) {
    // Null entries and empty numbers are skipped. A number already in the set adds nothing, since
    // it is a Set.
    for(LabeledValue entry : contact.phoneNumberList()) {
      if(entry != null && !entry.valueText().equals("")){
        blocklistSet.add(entry.valueText());
      }
    }
  }

  /**
   * @param contact whose numbers are removed
   * @param blocklistSet of phone numbers
   */
  public static void removeNumbersFromSet(Person contact, Set<String> blocklistSet) {
    for(LabeledValue entry : contact.phoneNumberList()) {
      // Only non-empty numbers already in the set are removed, so a null or empty set is never
      // touched.
      if(entry != null && !entry.valueText().equals("")
          && containsNumber(entry.valueText(), blocklistSet)) {
        blocklistSet.remove(entry.valueText());
      }
    }
  }

  public static boolean containsNumber(String phoneNumber, Set<String> blocklistSet) {
    // Returns false for a null or empty set before contains is ever called.
    return blocklistSet != null && blocklistSet.size() > 0 && blocklistSet.contains(phoneNumber);
  }
}
