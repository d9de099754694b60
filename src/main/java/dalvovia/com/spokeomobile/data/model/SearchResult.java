package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.v1;

import java.util.Date;

/**
 * Realm model for one search record. The a, g, h and k names are overloaded by type, so the
 * argument's type picks the field.
 */
public class SearchResult extends RealmObject implements v1 {

  public SearchResult() {
  }

  @Override
    public Date G() {
        return firstSeen;
    }

    @Override
    public String J0() {
        return source;
    }

    @Override
    public LabelEntry K0() {
        return mapPoint;
    }

    @Override
    public void M(String title) {
        this.title = title;
    }

    @Override
    public String O0() {
        return locality;
    }

    /**
     * a() reads title, while M writes it.
     */
    @Override
    public String a() {
        return title;
    }

    /**
     * A bare a(null) does not compile, because the Date, PostalAddress, Labeled and LabelEntry
     * overloads all accept null. Cast the null to choose one. a(long) sets createdAt.
     */
    @Override
    public void a(Date firstSeen) {
        this.firstSeen = firstSeen;
    }

    @Override
    public void a(PostalAddress address) {
        this.address = address;
    }

    @Override
    public void a(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void a(Labeled phone) {
        this.phone = phone;
    }

    @Override
    public void a(LabelEntry mapPoint) {
        this.mapPoint = mapPoint;
    }

    @Override
    public void b(Date lastSeen) {
        this.lastSeen = lastSeen;
    }

    @Override
    public long c() {
        return createdAt;
    }

    /**
     * g(RealmList) sets aliases and g(String) sets summary. h(String) sets locality and h(boolean)
     * sets verified.
     */
    @Override
    public void g(RealmList aliases) {
        this.aliases = aliases;
    }

    @Override
    public void g(String summary) {
        this.summary = summary;
    }

    @Override
    public void h(String locality) {
        this.locality = locality;
    }

    @Override
    public void h(boolean verified) {
        this.verified = verified;
    }

    @Override
    public String i0() {
        return note;
    }

    @Override
    public boolean j0() {
        return verified;
    }

    /**
     * k() reads summary, but k(String) writes note; note is read through i0.
     */
    @Override
    public String k() {
        return summary;
    }

    @Override
    public void k(String note) {
        this.note = note;
    }

    @Override
    public RealmList l0() {
        return aliases;
    }

    @Override
    public Date s() {
        return lastSeen;
    }

    @Override
    public Labeled w0() {
        return phone;
    }

    @Override
    public void y(String source) {
        this.source = source;
    }

    @Override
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
