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
 * plain accessors.
 */
@RealmClass(name = "DalvoviaRecentSearch")
public class RecentSearch extends RealmObject {

  private void assignSearchDate(String searchDate){
    setSearchDate(searchDate);
  }

  private void assignQuery(String query){
    setQuery(query);
  }

  private void assignName(String name){
    setName(name);
  }

  private void assignSearchType(String searchType){
      this.searchType = searchType;
  }

  public void assignUrl(String url) {
    setUrl(url);
  }

  public Contact getPerson() {
    return person;
  }

  public String searchDateText() {
    return getSearchDate();
  }

  /**
   * Expects a two-digit month, a two-digit day and a four-digit year separated by slashes, in
   * Locale.US. Returns null when searchDate is null or cannot be parsed, and logs parse failures
   * as warnings under "DalvoviaRecentSearch". SimpleDateFormat is lenient by default, so
   * out-of-range parts roll over instead of failing.
   */
  public Date parseSearchDate() {
    Date date = null;
    if (getSearchDate() != null) {
      try {
        date = new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(getSearchDate());
      } catch (ParseException e) {
        Log.w("DalvoviaRecentSearch", e);
      }
    }
    return date;
  }

  public long idValue() {
    return getId();
  }

  public void setPerson(Contact person) {
    this.person = person;
  }

  public String queryText() {
      return getQuery();
  }

  public String nameText() {
      return getName();
  }

    public String getSearchType() {
        return searchType;
    }

    public String urlText() {
     return getUrl();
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

        if (getId() != recentSearch.getId()) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getId());
    }

  public void assignId(long id){
      setId(id);
  }

  /**
   * This constructor leaves searchType and person null.
   */
  public RecentSearch(long id, String name, String query, String url, String searchDate){
    assignId(id);
    assignName(name);
    assignQuery(query);
    assignUrl(url);
    assignSearchDate(searchDate);
  }

  /**
   * Every search built here has id -1, so any two of them are equal under equals. Name, url
   * and search date stay null.
   */
  public RecentSearch(final String query, final String searchType, final Contact person) {
    assignId(-1);
    assignQuery(query);
    assignSearchType(searchType);
    this.setPerson(person);
  }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setSearchDate(String searchDate) {
        this.searchDate = searchDate;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getQuery() {
        return query;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSearchDate() {
        return searchDate;
    }

  private long id;
  private String name;
  private String query;
  private String searchType;
  private String searchDate;
  @RealmField("url")
  private String url;
  private Contact person;
}
