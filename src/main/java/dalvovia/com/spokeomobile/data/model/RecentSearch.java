package dalvovia.com.spokeomobile.data.model;

import android.util.Log;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Realm model for one past search. searchType and person are set directly rather than through the
 * short-named methods.
 */
@RealmClass(name = "DalvoviaRecentSearch")
public class RecentSearch extends RealmObject {

  private void assignSearchDate(String searchDate){
    V(searchDate);
  }

  private void assignQuery(String query){
    K(query);
  }

  private void assignName(String name){
    v(name);
  }

  private void assignSearchType(String searchType){
      this.searchType = searchType;
  }

  public void assignLocation(String location) {
    c(location);
  }

  public Contact getPerson() {
    return person;
  }

  public String searchDateText() {
    return l();
  }

  /**
   * Expects a two-digit month, a two-digit day and a four-digit year separated by slashes, in
   * Locale.US. Returns null when searchDate is null or cannot be parsed, and logs parse failures
   * as warnings under "DalvoviaRecentSearch". SimpleDateFormat is lenient by default, so
   * out-of-range parts roll over instead of failing.
   */
  public Date parseSearchDate() {
    Date date = null;
    if (l() != null) {
      try {
        date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(l());
      } catch (ParseException e) {
        Log.w("DalvoviaRecentSearch", e);
      }
    }
    return date;
  }

  public long idValue() {
    return a();
  }

  public void setPerson(Contact person) {
    this.person = person;
  }

  public String queryText() {
      return t0();
  }

  public String nameText() {
      return Y();
  }

    public String getSearchType() {
        return searchType;
    }

    public String locationText() {
     return e();
   }

    public RecentSearch() {
    }

    /**
     * Only the class and id are compared; every other field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecentSearch recentSearch = (RecentSearch) o;

        if (a() != recentSearch.a()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(a());
    }

  public void assignId(long id){
      b(id);
  }

  /**
   * This constructor leaves searchType and person null.
   */
  public RecentSearch(long id, String name, String query, String location, String searchDate){
    assignId(id);
    assignName(name);
    assignQuery(query);
    assignLocation(location);
    assignSearchDate(searchDate);
  }

  /**
   * Every search built here has id -1, so any two of them are equal under equals. Name, location
   * and search date stay null.
   */
  public RecentSearch(final String query, final String searchType, final Contact person) {
    assignId(-1);
    assignQuery(query);
    assignSearchType(searchType);
    this.setPerson(person);
  }

    public void K(String query) {
        this.query = query;
    }

    public void V(String searchDate) {
        this.searchDate = searchDate;
    }

    public String Y() {
        return name;
    }

    public long a() {
        return id;
    }

    public void b(long id) {
        this.id = id;
    }

    public void c(String location) {
        this.location = location;
    }

    public String e() {
        return location;
    }

    public String t0() {
        return query;
    }

    public void v(String name) {
        this.name = name;
    }

    public String l() {
        return searchDate;
    }

  private long id;
  private String name;
  private String query;
  private String searchType;
  private String searchDate;
  @RealmField("url")
  private String location;
  private Contact person;
}
