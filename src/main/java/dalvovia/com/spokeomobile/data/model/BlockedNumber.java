package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * Realm model pairing a number with its block timestamp. The number is written by e and read by b;
 * blockedAt is written by a and read by c.
 */
@RealmClass(name = "BlockedCallsList")
public class BlockedNumber extends RealmObject {

  public long blockedAtValue(){
    return c();
  }

  public String numberText() {
    return b();
  }

  public BlockedNumber() {
  }

    public void a(long blockedAt) {
        this.blockedAt = blockedAt;
    }

    public String b() {
        return number;
    }

    public long c() {
        return blockedAt;
    }

    public void e(String number) {
        this.number = number;
    }

    @RealmField("contactId")
    private String number;
  @RealmField("connectionId")
  private long blockedAt;
}
