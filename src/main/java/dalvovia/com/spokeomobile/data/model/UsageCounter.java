package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.x1;

/**
 * Realm model holding four usage counts plus a version value.
 */
public class UsageCounter extends RealmObject implements x1 {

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

  @Override
    public int A() {
        return searchCount;
    }

    @Override
    public int W() {
        return reportCount;
    }

    @Override
    public int a() {
        return version;
    }

    @Override
    public void a(int version) {
        this.version = version;
    }

    @Override
    public int c0() {
        return smsCount;
    }

    @Override
    public void j(int callCount) {
        this.callCount = callCount;
    }

    @Override
    public void n(int searchCount) {
        this.searchCount = searchCount;
    }

    @Override
    public void o(int reportCount) {
        this.reportCount = reportCount;
    }

    @Override
    public void q(int smsCount) {
        this.smsCount = smsCount;
    }

    @Override
    public int t() {
        return callCount;
    }

    private int version;
  private int smsCount;
  private int callCount;
  private int searchCount;
  private int reportCount;
}
