/*
 * Keeps four int counts (app opens, searches, identified callers and blocked telemarketers) in one
 * Realm record under the schema name RatingPopupStats. UsageCounters loads this record or builds a
 * new one, calls one increment or reset method on it, and saves it inside a transaction. Each
 * increment reads the current count, adds one and writes the result back.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * Realm model holding four usage counts under a fixed id.
 */
@RealmClass(name = "RatingPopupStats")
public class UsageCounter extends RealmObject {

  /**
   * New counters start at id 1 with every count at 0.
   */
  public UsageCounter() {
    // id is the primary key, so inserting a newly built counter with insertOrUpdate replaces any
    // stored record with id 1 instead of adding a second record.
    setId(1);
    setBlockedTelemarketers(0);
    setIdentifiedCallers(0);
    setAppOpens(0);
    setSearches(0);
  }

  public int getAppOpensValue() {
    return getAppOpens();
  }

  public int getBlockedTelemarketersValue() {
    return getBlockedTelemarketers();
  }

  public int getIdentifiedCallersValue() {
    return getIdentifiedCallers();
  }

  public int getSearchesValue() {
    return getSearches();
  }

  /**
   * On a managed counter, this setter call needs an open Realm write transaction, which each
   * UsageCounters method begins before it calls here.
   */
  public void incrementAppOpens(){
    setAppOpens(getAppOpens() + 1);
  }

  /**
   * This is package-private, so the blocked-telemarketer and identified-caller counts can be
   * changed only from inside this package, for example by UsageCounters.
   */
  void incrementBlockedTelemarketers(){
    setBlockedTelemarketers(getBlockedTelemarketers() + 1);
  }

  /**
   * Like incrementBlockedTelemarketers, this is package-private and is reached through
   * UsageCounters.
   */
  void incrementIdentifiedCallers(){
    setIdentifiedCallers(getIdentifiedCallers() + 1);
  }

  public void incrementSearches(){
    setSearches(getSearches() + 1);
  }

  /**
   * Each reset sets one count to 0 and leaves the other three unchanged.
   */
  public void resetAppOpens(){
    this.setAppOpens(0);
  }

  /**
   * The reset methods for blocked telemarketers and identified callers are package-private,
   * matching their increment methods.
   */
  void resetBlockedTelemarketers(){
    this.setBlockedTelemarketers(0);
  }

  void resetIdentifiedCallers(){
    this.setIdentifiedCallers(0);
  }

  public void resetSearches() {
    this.setSearches(0);
  }

    public int getAppOpens() {
        return appOpens;
    }

    public int getSearches() {
        return searches;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getIdentifiedCallers() {
        return identifiedCallers;
    }

    public void setBlockedTelemarketers(int blockedTelemarketers) {
        this.blockedTelemarketers = blockedTelemarketers;
    }

    public void setAppOpens(int appOpens) {
        this.appOpens = appOpens;
    }

    public void setSearches(int searches) {
        this.searches = searches;
    }

    public void setIdentifiedCallers(int identifiedCallers) {
        this.identifiedCallers = identifiedCallers;
    }

    public int getBlockedTelemarketers() {
        return blockedTelemarketers;
    }

    /**
     * The RealmField names match the Java names, so the stored column names stay the same if a
     * field is renamed in Java only while its annotation is kept.
     */
    @PrimaryKey
    @RealmField("id")
    private int id;
  @RealmField("identifiedCallers")
  private int identifiedCallers;
  @RealmField("blockedTelemarketers")
  private int blockedTelemarketers;
  @RealmField("appOpens")
  private int appOpens;
  @RealmField("searches")
  private int searches;
}
