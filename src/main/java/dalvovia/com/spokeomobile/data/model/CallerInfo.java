package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.p1;

/**
 * Realm model for caller details. Each field is read and written only through the short-named
 * overrides below.
 */
public class CallerInfo  extends RealmObject implements p1 {

  /**
   * Returns the display name, which is null until A is called.
   */
  public String displayText(){
    return v();
  }

  @Override
  public String toString() {
    return displayText();
  }

  public CallerInfo() {
  }

  private int priority;

  /**
   * Q0 reads city and t writes it. Region is read by d0 and written by O; state is read by T and
   * written by F.
   */
  @Override
  public String Q0() {
    return city;
  }

  @Override
  public String d0() {
    return region;
  }

  /**
   * Priority is 0 until a(int) sets it.
   */
  @Override
  public int a() {
    return priority;
  }

  @Override
  public void a(int value) {
    priority = value;
  }

  @Override
  public String T() {
    return state;
  }

  @Override
  public void t(String value) {
    city = value;
  }

  @Override
  public String v() {
    return displayName;
  }

  private String city;
  private String region;
  private String state;
  private String displayName;

  @Override
  public void A(String value) {
    displayName = value;
  }

  @Override
  public void O(String value) {
    region = value;
  }

  @Override
  public void F(String value) {
    state = value;
  }
}
