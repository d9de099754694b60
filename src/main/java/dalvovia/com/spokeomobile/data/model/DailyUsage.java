package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.Date;

import dalvovia.com.spokeomobile.util.DateHelper;

/**
 * The counters only go up here. When isResetDue says a reset is due, the caller decides what to
 * reset and calls setLastReset.
 */
@RealmClass(name = "UserStatsObject")
public class DailyUsage extends RealmObject {

  @RealmField("createdAt")
  private Date lastReset;
  @RealmField("blocked_telemarketers")
  private int sessionCount;
  @RealmField("new_contacts")
  private int viewCount;
  @RealmField("unknown_calls")
  private int lookupCount;
  @RealmField("blocked_unwanted_calls")
  private int alertCount;
  @PrimaryKey
  @RealmField("userStatsId")
  private long timestampMillis;
  @RealmField("expired")
  private boolean dismissed;

  /**
   * timestampMillis and lastReset both take the construction time.
   */
  public DailyUsage() {
    timestampMillis = new java.util.Date().getTime();
    lastReset = new java.util.Date();
    sessionCount = 0;
    viewCount = 0;
    lookupCount = 0;
    alertCount = 0;
    dismissed = false;
  }

  public int getSessionCount() {
    return sessionCount;
  }
  public int getAlertCount() { return alertCount; }

  public Date getLastReset() {return lastReset; }
  public int getViewCount() {
    return viewCount;
  }
  public int getLookupCount() {
    return lookupCount;
  }

  public void incrementSessionCount() { sessionCount++; }
  public void incrementViewCount() { viewCount++; }
  public void setLastReset(Date lastReset) { this.lastReset = lastReset; }
  public void incrementLookupCount() { lookupCount++; }
  public void incrementAlertCount() { alertCount++; }
  /**
   * This is one-way; nothing here clears the flag.
   */
  public void dismiss() { dismissed = true; }


  /**
   * Due once the whole days since the last reset reach DateHelper.defaultDays.
   */
  public boolean isResetDue(){
    Date today = new Date();
    long daysBetween = DateHelper.daysBetween(getLastReset(), today);
    return daysBetween >= DateHelper.defaultDays;
  }

}
