package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.Date;

/**
 * Realm model for one search record. The a, g, h and k names are overloaded by type, so the
 * argument's type picks the field.
 */
@RealmClass(name = "ProfileUpdateObject")
public class SearchResult extends RealmObject {

  public SearchResult() {
  }

    public Date G() {
        return firstSeen;
    }

    public String J0() {
        return source;
    }

    public LabelEntry K0() {
        return mapPoint;
    }

    public void M(String title) {
        this.title = title;
    }

    public String O0() {
        return locality;
    }

    /**
     * a() reads title, while M writes it.
     */
    public String a() {
        return title;
    }

    /**
     * A bare a(null) does not compile, because the Date, PostalAddress, Labeled and LabelEntry
     * overloads all accept null. Cast the null to choose one. a(long) sets createdAt.
     */
    public void a(Date firstSeen) {
        this.firstSeen = firstSeen;
    }

    public void a(PostalAddress address) {
        this.address = address;
    }

    public void a(long createdAt) {
        this.createdAt = createdAt;
    }

    public void a(Labeled phone) {
        this.phone = phone;
    }

    public void a(LabelEntry mapPoint) {
        this.mapPoint = mapPoint;
    }

    public void b(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long c() {
        return createdAt;
    }

    /**
     * g(RealmList) sets aliases and g(String) sets summary. h(String) sets locality and h(boolean)
     * sets verified.
     */
    public void g(RealmList aliases) {
        this.aliases = aliases;
    }

    public void g(String summary) {
        this.summary = summary;
    }

    public void h(String locality) {
        this.locality = locality;
    }

    public void h(boolean verified) {
        this.verified = verified;
    }

    public String i0() {
        return note;
    }

    public boolean j0() {
        return verified;
    }

    /**
     * k() reads summary, but k(String) writes note; note is read through i0.
     */
    public String k() {
        return summary;
    }

    public void k(String note) {
        this.note = note;
    }

    public RealmList l0() {
        return aliases;
    }

    public Date s() {
        return lastSeen;
    }

    public Labeled w0() {
        return phone;
    }

    public void y(String source) {
        this.source = source;
    }

    public PostalAddress y0() {
        return address;
    }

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
