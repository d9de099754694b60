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
 * Realm model for a looked-up person. Many setters share short names and differ only by parameter
 * type, so the argument's Java type picks the field.
 */
@RealmClass(name = "ProfileObject")
public class Person extends RealmObject {

  /**
   * A non-null id is parsed as a decimal long and throws NumberFormatException if it is not
   * numeric. A null id uses DateHelper.currentTime() instead. phoneNumbers must be non-null.
   */
  public static Person createPerson(String id, Contact contact, RealmList<LabeledValue> phoneNumbers){
    Person person = new Person();

    if (id != null) {
        long idLong = Long.parseLong(id);
        person.assignId(idLong);
    } else {
        person.assignId(DateHelper.currentTime());
    }
    // updatedAt is set from the contact's local id.
    person.assignUpdatedAt(contact.getLocalId());

    // An empty list is not stored, which leaves phoneNumbers null on the new object.
    if(phoneNumbers.size() > 0){
        person.assignPhoneNumbers(phoneNumbers);
    }

    return person;
  }


    public void assignLocation(String location) {
        i(location);
    }

    public RealmList<ContactAttribute> attributeList() {
      return M0();
    }

    public long updatedAtValue(){
        return b();
    }

    /**
     * The location passes through PhoneFormatUtils.formatIfPhoneNumber before it is returned.
     */
    public String formattedLocation() {
      return PhoneFormatUtils.formatIfPhoneNumber(R0());
    }

    public RealmList<EmailEntry> emailList() {
      return q();
    }

    public String ageText() {
      return B();
    }

    public long idValue() {
        return a();
    }

    public RealmList<LabeledValue> phoneNumberList(){
      return X();
    }

    public String nameText() {
      return o0();
    }

  /**
   * TextUtils.isEmpty counts both null and "" as empty, so either gives false here.
   */
  public boolean hasLocation() {
    return !TextUtils.isEmpty(formattedLocation());
  }

  public boolean hasAge() {
    return !TextUtils.isEmpty(ageText());
  }


    public void assignEmails(RealmList<EmailEntry> emails) {
        f(emails);
    }

    public void assignPhoneNumbers(RealmList<LabeledValue> phoneNumbers){
        d(phoneNumbers);
    }

    public void assignCreatedAt(long createdAt){
        a(createdAt);
    }

    public void assignUpdatedAt(long updatedAt){
        c(updatedAt);
    }

    public void assignId(long id){
        b(id);
    }

    public String B() {
        return age;
    }

    public void H(String gender) {
        this.gender = gender;
    }

    public RealmList J() {
        return aliases;
    }

    public void L(String occupation) {
        this.occupation = occupation;
    }

    public String M() {
        return occupation;
    }

    public RealmList M0() {
        return attributes;
    }

    public void P(String age) {
        this.age = age;
    }

    public String R0() {
        return location;
    }

    public String S() {
        return gender;
    }

    public RealmList X() {
        return phoneNumbers;
    }

    public long a() {
        return id;
    }

    /**
     * Overloads resolve by type: an int argument picks a(long) and sets createdAt, while a float
     * or double sets longitude.
     */
    public void a(double longitude) {
        this.longitude = longitude;
    }

    public void a(long createdAt) {
        this.createdAt = createdAt;
    }

    public long b() {
        return updatedAt;
    }

    /**
     * b(int) sets rank, b(long) sets id, b(double) sets latitude and b(RealmList) sets records. An
     * int argument sets rank, which is why assignId takes a long before calling b.
     */
    public void b(double latitude) {
        this.latitude = latitude;
    }

    /**
     * d(int) sets score; d(RealmList) sets phoneNumbers.
     */
    public void d(int score) {
        this.score = score;
    }

    public void b(long id) {
        this.id = id;
    }

    public void b(RealmList records) {
        this.records = records;
    }

    public long c() {
        return createdAt;
    }

    public void c(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void b(int rank) {
        this.rank = rank;
    }

    public void d(RealmList phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public void e(RealmList attributes) {
        this.attributes = attributes;
    }

    public void f(RealmList emails) {
        this.emails = emails;
    }

    public RealmList f0() {
        return records;
    }

    public double g0() {
        return latitude;
    }

    public void h(RealmList aliases) {
        this.aliases = aliases;
    }

    public void i(String location) {
        this.location = location;
    }

    public double n0() {
        return longitude;
    }

    public String o0() {
        return name;
    }

    public int z() {
        return score;
    }

    public RealmList q() {
        return emails;
    }

    public void w(String name) {
        this.name = name;
    }

    public int p() {
        return rank;
    }

    public Person() {
    }

  private double longitude;
  private double latitude;
  private String gender;
  @RealmField("connectionId")
  private long createdAt;
  private String occupation;
  @PrimaryKey
  private long id;
  @RealmField("full_name")
  private String name;
  @RealmField("display_name")
  private String location;
  @RealmField("networks")
  private RealmList<AliasName> aliases;
  @RealmField("phone_numbers")
  private RealmList<LabeledValue> phoneNumbers;
  private RealmList<EmailEntry> emails;
  @RealmField("addresses")
  private RealmList<ContactAttribute> attributes;
  private String age;
  private int score;
  @RealmField("profileUpdates")
  private RealmList<SearchResult> records;
  @RealmField("contactId")
  private long updatedAt;
  private int rank;
}
