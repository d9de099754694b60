/*
 * Groups six optional work and profile strings (department, title, website, company, tag, note) in
 * one Realm object. Each accessor sets or returns one field directly, and nothing in the class
 * validates, formats or combines them.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm model for work and profile fields.
 */
public class ProfileDetails extends RealmObject {

  public ProfileDetails() {
  }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompany() {
        return company;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getWebsite() {
        return website;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public String getDepartment() {
        return department;
    }

    public String getTag() {
        return tag;
    }

    /**
     * All six start null on a new object and are stored under their Java names, since neither the
     * class nor the fields give Realm a different name.
     */
    private String department;
  private String title;
  private String website;
  private String company;
  private String tag;
  private String note;
}
