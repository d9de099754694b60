package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * Realm model holding four usage counts plus a version value.
 */
@RealmClass(name = "RatingPopupStats")
public class UsageCounter extends RealmObject {

  /**
   * New counters start at version 1 with every count at 0. Here a sets version, j sets calls, q
   * sets SMS, n sets searches and o sets reports.
   */
  public UsageCounter() {
    a(1);
    j(0);
    q(0);
    n(0);
    o(0);
  }

  public int getSearchCountValue() {
    return A();
  }

  public int getCallCountValue() {
    return t();
  }

  public int getSmsCountValue() {
    return c0();
  }

  public int getReportCountValue() {
    return W();
  }

  /**
   * The count is an int, so an increment past Integer.MAX_VALUE wraps to a negative value.
   */
  public void incrementSearchCount(){
    n(A() + 1);
  }

  /**
   * This is package-private, so call and SMS counts can be changed only from inside this package,
   * for example by UsageCounters.
   */
  void incrementCallCount(){
    j(t() + 1);
  }

  void incrementSmsCount(){
    q(c0() + 1);
  }

  public void incrementReportCount(){
    o(W() + 1);
  }

  public void resetSearchCount(){
    this.n(0);
  }

  void resetCallCount(){
    this.j(0);
  }

  void resetSmsCount(){
    this.q(0);
  }

  public void resetReportCount() {
    this.o(0);
  }

    public int A() {
        return searchCount;
    }

    public int W() {
        return reportCount;
    }

    public int a() {
        return version;
    }

    public void a(int version) {
        this.version = version;
    }

    public int c0() {
        return smsCount;
    }

    public void j(int callCount) {
        this.callCount = callCount;
    }

    public void n(int searchCount) {
        this.searchCount = searchCount;
    }

    public void o(int reportCount) {
        this.reportCount = reportCount;
    }

    public void q(int smsCount) {
        this.smsCount = smsCount;
    }

    public int t() {
        return callCount;
    }

    @PrimaryKey
    @RealmField("id")
    private int version;
  @RealmField("identifiedCallers")
  private int smsCount;
  @RealmField("blockedTelemarketers")
  private int callCount;
  @RealmField("appOpens")
  private int searchCount;
  @RealmField("searches")
  private int reportCount;
}
