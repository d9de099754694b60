package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm model for work and profile fields. Each field has a separately named getter and setter:
 * company is L0 and r, title I0 and R, website u0 and E, note x and J, department s0 and s, tag V
 * and n.
 */
public class ProfileDetails extends RealmObject {

  public ProfileDetails() {
  }

    public void s(String department) {
        this.department = department;
    }

    public String L0() {
        return company;
    }

    public void n(String tag) {
        this.tag = tag;
    }

    public String u0() {
        return website;
    }

    public void r(String company) {
        this.company = company;
    }

    public String x() {
        return note;
    }

    public void J(String note) {
        this.note = note;
    }

    public void E(String website) {
        this.website = website;
    }

    public void R(String title) {
        this.title = title;
    }

    public String I0() {
        return title;
    }

    public String s0() {
        return department;
    }

    public String V() {
        return tag;
    }

    private String department;
  private String title;
  private String website;
  private String company;
  private String tag;
  private String note;
}
