/*
 * Describes one search record as a Realm object under the schema name ProfileUpdateObject. It
 * holds text fields, first and last seen dates, a creation time and a verified flag, plus links to
 * a PostalAddress, a Labeled phone, a LabelEntry map point and a list of AliasName entries. Person
 * keeps a list of these in its profileUpdates field. Every accessor sets or returns one field
 * directly, so no value is derived from another.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * Realm model for one search record.
 */
@RealmClass(name = "ProfileUpdateObject")
public class SearchResult extends RealmObject {

  public SearchResult() {
  }

    public Date getFirstSeen() {
        return firstSeen;
    }

    public String getSource() {
        return source;
    }

    public LabelEntry getMapPoint() {
        return mapPoint;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocality() {
        return locality;
    }

    public String getTitle() {
        return title;
    }

    /**
     * firstSeen and lastSeen are set independently, and no code here compares them or keeps them
     * in order.
     */
    public void setFirstSeen(Date firstSeen) {
        this.firstSeen = firstSeen;
    }

    public void setAddress(PostalAddress address) {
        this.address = address;
    }

    /**
     * createdAt is a plain long that starts at 0, and nothing here derives it from the two dates.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setPhone(Labeled phone) {
        this.phone = phone;
    }

    public void setMapPoint(LabelEntry mapPoint) {
        this.mapPoint = mapPoint;
    }

    public void setLastSeen(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * This takes a raw RealmList, but the field is declared as RealmList<AliasName>, so the list
     * passed in has to hold AliasName records.
     */
    public void setAliases(RealmList aliases) {
        this.aliases = aliases;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getNote() {
        return note;
    }

    public boolean isVerified() {
        return verified;
    }

    public String getSummary() {
        return summary;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public RealmList getAliases() {
        return aliases;
    }

    public Date getLastSeen() {
        return lastSeen;
    }

    public Labeled getPhone() {
        return phone;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public PostalAddress getAddress() {
        return address;
    }

    /**
     * The linked objects address, phone and mapPoint, and the aliases list, stay null until set.
     * verified starts false and createdAt starts 0.
     */
    private PostalAddress address;
  private Labeled phone;
  private boolean verified;
  private RealmList<AliasName> aliases;
  private LabelEntry mapPoint;
  private long createdAt;
  private String summary;
  private String title;
  private String note;
  private Date lastSeen;
  private String source;
  private String locality;
  private Date firstSeen;
}
