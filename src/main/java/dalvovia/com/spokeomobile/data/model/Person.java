package dalvovia.com.spokeomobile.data.model;

import android.text.TextUtils;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.t1;

import dalvovia.com.spokeomobile.util.DateHelper;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

/**
 * Realm model for a looked-up person. Many setters share short names and differ only by parameter
 * type, so the argument's Java type picks the field.
 */
public class Person extends RealmObject implements t1 {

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


    /**
     * Stores the list into attributes through e.
     */
    public void realmSet$attributes2(RealmList<ContactAttribute> attributes) {
        e(attributes);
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

    @Override
    public String B() {
        return age;
    }

    @Override
    public void H(String gender) {
        this.gender = gender;
    }

    @Override
    public RealmList J() {
        return aliases;
    }

    @Override
    public void L(String occupation) {
        this.occupation = occupation;
    }

    @Override
    public String M() {
        return occupation;
    }

    @Override
    public RealmList M0() {
        return attributes;
    }

    @Override
    public void P(String age) {
        this.age = age;
    }

    @Override
    public String R0() {
        return location;
    }

    @Override
    public String S() {
        return gender;
    }

    @Override
    public RealmList X() {
        return phoneNumbers;
    }

    @Override
    public long a() {
        return id;
    }

    /**
     * Overloads resolve by type: an int argument picks a(long) and sets createdAt, while a float
     * or double sets longitude.
     */
    @Override
    public void a(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public void a(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public long b() {
        return updatedAt;
    }

    /**
     * b(int) sets rank, b(long) sets id, b(double) sets latitude and b(RealmList) sets records. An
     * int argument sets rank, which is why assignId takes a long before calling b.
     */
    @Override
    public void b(double latitude) {
        this.latitude = latitude;
    }

    /**
     * d(int) sets score; d(RealmList) sets phoneNumbers.
     */
    @Override
    public void d(int score) {
        this.score = score;
    }

    @Override
    public void b(long id) {
        this.id = id;
    }

    @Override
    public void b(RealmList records) {
        this.records = records;
    }

    @Override
    public long c() {
        return createdAt;
    }

    @Override
    public void c(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    @Override
    public void b(int rank) {
        this.rank = rank;
    }

    @Override
    public void d(RealmList phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    @Override
    public void e(RealmList attributes) {
        this.attributes = attributes;
    }

    @Override
    public void f(RealmList emails) {
        this.emails = emails;
    }

    @Override
    public RealmList f0() {
        return records;
    }

    @Override
    public double g0() {
        return latitude;
    }

    @Override
    public void h(RealmList aliases) {
        this.aliases = aliases;
    }

    @Override
    public void i(String location) {
        this.location = location;
    }

    @Override
    public double n0() {
        return longitude;
    }

    @Override
    public String o0() {
        return name;
    }

    @Override
    public int z() {
        return score;
    }

    @Override
    public RealmList q() {
        return emails;
    }

    @Override
    public void w(String name) {
        this.name = name;
    }

    @Override
    public int p() {
        return rank;
    }

    public Person() {
    }

  private double longitude;
  private double latitude;
  private String gender;
  private long createdAt;
  private String occupation;
  private long id;
  private String name;
  private String location;
  private RealmList<AliasName> aliases;
  private RealmList<LabeledValue> phoneNumbers;
  private RealmList<EmailEntry> emails;
  private RealmList<ContactAttribute> attributes;
  private String age;
  private int score;
  private RealmList<SearchResult> records;
  private long updatedAt;
  private int rank;
}
