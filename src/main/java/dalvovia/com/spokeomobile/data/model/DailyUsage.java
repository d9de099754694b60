/*
 * Keeps per-period usage counters (blocked telemarketers, blocked unwanted calls, new contacts and
 * unknown calls) as a Realm row named UserStatsObject, keyed by its creation time in milliseconds.
 * Counters start at zero and only go up through the increment methods. isResetDue tells when the
 * period measured from lastReset has run its length.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;

import dalvovia.com.spokeomobile.util.DateHelper;

@RealmClass(name = "UserStatsObject")
public class DailyUsage extends RealmObject {

  /**
   * Stored in the column createdAt, but setLastReset replaces it, so it marks the start of the
   * current counting period.
   */
  @RealmField("createdAt")
  private Date lastReset;
  @RealmField("blocked_telemarketers")
  private int blockedTelemarketers;
  @RealmField("new_contacts")
  private int newContacts;
  @RealmField("unknown_calls")
  private int unknownCalls;
  @RealmField("blocked_unwanted_calls")
  private int blockedUnwantedCalls;
  @PrimaryKey
  @RealmField("userStatsId")
  private long timestampMillis;
  @RealmField("expired")
  private boolean expired;

  public DailyUsage() {
    timestampMillis = new java.util.Date().getTime();
    lastReset = new java.util.Date();
    blockedTelemarketers = 0;
    newContacts = 0;
    unknownCalls = 0;
    blockedUnwantedCalls = 0;
    expired = false;
  }

  public int getBlockedTelemarketers() {
    return blockedTelemarketers;
  }
  public int getBlockedUnwantedCalls() { return blockedUnwantedCalls; }

  public Date getLastReset() {return lastReset; }
  public int getNewContacts() {
    return newContacts;
  }
  public int getUnknownCalls() {
    return unknownCalls;
  }

  public void incrementBlockedTelemarketers() { blockedTelemarketers++; }
  public void incrementNewContacts() { newContacts++; }
  public void setLastReset(Date lastReset) { this.lastReset = lastReset; }
  public void incrementUnknownCalls() { unknownCalls++; }
  public void incrementBlockedUnwantedCalls() { blockedUnwantedCalls++; }
  public void expire() { expired = true; }


  public boolean isResetDue(){
    Date today = new Date();
    long daysBetween = DateHelper.daysBetween(getLastReset(), today);
    // True once the day gap from lastReset to now reaches DateHelper.defaultDays; calling
    // setLastReset with a new date restarts that count.
    return daysBetween >= DateHelper.defaultDays;
  }

}
