package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Realm model for caller details. Each field is read and written only through the short-named
 * overrides below.
 */
@RealmClass(name = "PlaceAutoComplete")
public class CallerInfo  extends RealmObject {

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
  public String Q0() {
    return city;
  }

  public String d0() {
    return region;
  }

  /**
   * Priority is 0 until a(int) sets it.
   */
  public int a() {
    return priority;
  }

  public void a(int value) {
    priority = value;
  }

  public String T() {
    return state;
  }

  public void t(String value) {
    city = value;
  }

  public String v() {
    return displayName;
  }

  private String city;
  private String region;
  private String state;
  private String displayName;

  public void A(String value) {
    displayName = value;
  }

  public void O(String value) {
    region = value;
  }

  public void F(String value) {
    state = value;
  }
}
