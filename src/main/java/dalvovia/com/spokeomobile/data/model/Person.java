/*
 * Holds one person's details as a Realm record under the schema name ProfileObject, keyed by a
 * long id. The record carries names, age, gender, occupation, score, rank, coordinates, connection
 * and contact ids, and lists of phone numbers, emails, addresses, aliases and SearchResult
 * records. createPerson builds an unmanaged Person from an id string, a Contact and a phone list.
 * Short wrappers such as assignId, idValue and phoneNumberList sit over the plain getters and
 * setters, and BlockListHelper reads phone numbers through phoneNumberList.
 */
package dalvovia.com.spokeomobile.data.model;

import android.text.TextUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import dalvovia.com.spokeomobile.util.DateHelper;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

/**
 * Realm model for a looked-up person.
 */
@RealmClass(name = "ProfileObject")
public class Person extends RealmObject {

  /**
   * id must be null or a decimal long string, because Long.parseLong throws NumberFormatException
   * otherwise. For example, "42" gives id 42, while "abc" throws. A null id falls back to the
   * DateHelper.currentTime() value. contact and phoneNumbers must be non-null, since getLocalId
   * and size are called on them.
   */
  public static Person createPerson(String id, Contact contact, RealmList<LabeledValue> phoneNumbers){
    Person person = new Person();

    if (id != null) {
        long idLong = Long.parseLong(id);
        person.assignId(idLong);
    } else {
        person.assignId(DateHelper.currentTime());
    }
    // contactId is set from the contact's local id.
    person.assignContactId(contact.getLocalId());

    // An empty phone list is not assigned, so on this new object phoneNumbers stays null rather
    // than holding an empty list.
    if(phoneNumbers.size() > 0){
        person.assignPhoneNumbers(phoneNumbers);
    }

    return person;
  }


    public void assignDisplayName(String displayName) {
        setDisplayName(displayName);
    }

    /**
     * The typed views addressList, emailList and phoneNumberList return the raw RealmList getters
     * unchanged; their element types come only from the field declarations.
     */
    public RealmList<ContactAttribute> addressList() {
      return getAddresses();
    }

    public long contactIdValue(){
        return getContactId();
    }

    /**
     * The display name passes through PhoneFormatUtils.formatIfPhoneNumber before it is returned.
     */
    public String formattedDisplayName() {
      return PhoneFormatUtils.formatIfPhoneNumber(getDisplayName());
    }

    public RealmList<EmailEntry> emailList() {
      return getEmails();
    }

    public String ageText() {
      return getAge();
    }

    public long idValue() {
        return getId();
    }

    public RealmList<LabeledValue> phoneNumberList(){
      return getPhoneNumbers();
    }

    public String nameText() {
      return getName();
    }

  /**
   * TextUtils.isEmpty treats null as empty, so a null display name gives false. The check runs on
   * the formatted name rather than the stored one.
   */
  public boolean hasDisplayName() {
    return !TextUtils.isEmpty(formattedDisplayName());
  }

  /**
   * Age is a string, so null or "" gives false, while any other text, even "0", gives true.
   */
  public boolean hasAge() {
    return !TextUtils.isEmpty(ageText());
  }


    public void assignEmails(RealmList<EmailEntry> emails) {
        setEmails(emails);
    }

    public void assignPhoneNumbers(RealmList<LabeledValue> phoneNumbers){
        setPhoneNumbers(phoneNumbers);
    }

    public void assignConnectionId(long connectionId){
        setConnectionId(connectionId);
    }

    public void assignContactId(long contactId){
        setContactId(contactId);
    }

    public void assignId(long id){
        setId(id);
    }

    public String getAge() {
        return age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public RealmList getAliases() {
        return aliases;
    }

    public void setOccupation(String occupation) {
        this.occupation = occupation;
    }

    public String getOccupation() {
        return occupation;
    }

    public RealmList getAddresses() {
        return addresses;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getGender() {
        return gender;
    }

    public RealmList getPhoneNumbers() {
        return phoneNumbers;
    }

    public long getId() {
        return id;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setConnectionId(long connectionId) {
        this.connectionId = connectionId;
    }

    public long getContactId() {
        return contactId;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProfileUpdates(RealmList profileUpdates) {
        this.profileUpdates = profileUpdates;
    }

    public long getConnectionId() {
        return connectionId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setPhoneNumbers(RealmList phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void setAddresses(RealmList addresses) {
        this.addresses = addresses;
    }

    public void setEmails(RealmList emails) {
        this.emails = emails;
    }

    public RealmList getProfileUpdates() {
        return profileUpdates;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setAliases(RealmList aliases) {
        this.aliases = aliases;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public RealmList getEmails() {
        return emails;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRank() {
        return rank;
    }

    public Person() {
    }

  /**
   * Fields without RealmField are stored under their Java names. latitude and longitude start at
   * 0.0, and score and rank start at 0, until set.
   */
  private double longitude;
  private double latitude;
  private String gender;
  @RealmField("connectionId")
  private long connectionId;
  private String occupation;
  /**
   * As the primary key, id allows at most one stored Person per value in a realm.
   */
  @PrimaryKey
  private long id;
  /**
   * RealmField maps each annotated Java name to its stored column name. For example, name is
   * stored as full_name and aliases as networks.
   */
  @RealmField("full_name")
  private String name;
  @RealmField("display_name")
  private String displayName;
  @RealmField("networks")
  private RealmList<AliasName> aliases;
  @RealmField("phone_numbers")
  private RealmList<LabeledValue> phoneNumbers;
  private RealmList<EmailEntry> emails;
  @RealmField("addresses")
  private RealmList<ContactAttribute> addresses;
  private String age;
  private int score;
  @RealmField("profileUpdates")
  private RealmList<SearchResult> profileUpdates;
  /**
   * contactId is a long here, while BlockedNumber keeps its contact id as a String.
   */
  @RealmField("contactId")
  private long contactId;
  private int rank;
}
