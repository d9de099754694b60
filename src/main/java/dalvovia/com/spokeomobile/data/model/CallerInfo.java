package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/**
 * Realm model for caller details. Each field is read and written only through the accessors
 * below.
 */
@RealmClass(name = "PlaceAutoComplete")
public class CallerInfo  extends RealmObject {

  /**
   * Returns the display name, which is null until setDisplayName is called.
   */
  public String displayText(){
    return getDisplayName();
  }

  @Override
  public String toString() {
    return displayText();
  }

  public CallerInfo() {
  }

  private int priority;

  public String getCity() {
    return city;
  }

  public String getRegion() {
    return region;
  }

  /**
   * Priority is 0 until setPriority sets it.
   */
  public int getPriority() {
    return priority;
  }

  public void setPriority(int value) {
    priority = value;
  }

  public String getState() {
    return state;
  }

  public void setCity(String value) {
    city = value;
  }

  public String getDisplayName() {
    return displayName;
  }

  private String city;
  private String region;
  private String state;
  private String displayName;

  public void setDisplayName(String value) {
    displayName = value;
  }

  public void setRegion(String value) {
    region = value;
  }

  public void setState(String value) {
    state = value;
  }
}
