package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.v0;

/**
 * Realm model pairing a number with its block timestamp. The number is written by e and read by b;
 * blockedAt is written by a and read by c.
 */
public class BlockedNumber extends RealmObject implements v0 {

  public long blockedAtValue(){
    return c();
  }

  public String numberText() {
    return b();
  }

  public BlockedNumber() {
  }

    @Override
    public void a(long blockedAt) {
        this.blockedAt = blockedAt;
    }

    @Override
    public String b() {
        return number;
    }

    @Override
    public long c() {
        return blockedAt;
    }

    @Override
    public void e(String number) {
        this.number = number;
    }

    private String number;
  private long blockedAt;
}
