package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.f2;

/**
 * Realm model for work and profile fields. Each field has a separately named getter and setter:
 * company is L0 and r, title I0 and R, website u0 and E, note x and J, department s0 and s, tag V
 * and n.
 */
public class ProfileDetails extends RealmObject implements f2{

  public ProfileDetails() {
  }

  @Override
    public void s(String department) {
        this.department = department;
    }

    @Override
    public String L0() {
        return company;
    }

    @Override
    public void n(String tag) {
        this.tag = tag;
    }

    @Override
    public String u0() {
        return website;
    }

    @Override
    public void r(String company) {
        this.company = company;
    }

    @Override
    public String x() {
        return note;
    }

    @Override
    public void J(String note) {
        this.note = note;
    }

    @Override
    public void E(String website) {
        this.website = website;
    }

    @Override
    public void R(String title) {
        this.title = title;
    }

    @Override
    public String I0() {
        return title;
    }

    @Override
    public String s0() {
        return department;
    }

    @Override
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
