/*
 * Stores a text value, a type and a boolean flag as a Realm record under the schema name
 * PostalAddressObject, along with a normalized lowercase copy of the value. createAttribute fills
 * all four fields in one call through the assign wrappers. toJson turns only type and value back
 * into JSON.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

@RealmClass(name = "PostalAddressObject")
public class ContactAttribute extends RealmObject {

  /**
   * Only the normalized copy is changed: it is the PhoneFormatUtils.stripNonAlphanumeric result,
   * lowercased. The value itself is stored exactly as given, so the two fields can differ in case
   * and punctuation.
   */
  public static ContactAttribute createAttribute(String value, String type, boolean isFlag){
    ContactAttribute attr = new ContactAttribute();
    attr.assignNormalizedValue(PhoneFormatUtils.stripNonAlphanumeric(value).toLowerCase());
    attr.assignValue(value);
    attr.assignType(type);
    attr.assignFlag(isFlag);
    return attr;
  }

  public void assignValue(String value){
      setValue(value);
  }

  public String valueText() {
      return getValue();
  }

  public void assignType(String type){
      setType(type);
  }

  public String typeText() {
      return getType();
  }

  public void assignNormalizedValue(String normalizedValue){
      setNormalizedValue(normalizedValue);
  }

  public String normalizedValueText() {
      return getNormalizedValue();
  }

  public void assignFlag(boolean flag){
      setFlag(flag);
  }

  /**
   * The JSON gets only the type and value keys, taken from a HashMap. The normalized value and the
   * flag are left out, so this JSON cannot rebuild a full attribute.
   */
  public static JSONObject toJson(ContactAttribute attr){
    Map<String, String> stringTypeMap = new HashMap<>();
    stringTypeMap.put("type", attr.typeText());
    stringTypeMap.put("value", attr.valueText());
    return new JSONObject(stringTypeMap);
  }

  public ContactAttribute() {
  }

    public void setNormalizedValue(String normalizedValue) {
        this.normalizedValue = normalizedValue;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNormalizedValue() {
        return normalizedValue;
    }

    public boolean isFlag() {
        return flag;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * All four fields are stored under their Java names, since none carries RealmField. The
     * strings start null and the flag starts false until set.
     */
    private String value;
    private String type;
    private String normalizedValue;
    private boolean flag;
}
