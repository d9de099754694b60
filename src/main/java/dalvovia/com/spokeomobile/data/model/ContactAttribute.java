package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

/**
 * Realm model for one typed contact value, stored next to a lowercased normalized copy and a
 * boolean flag.
 */
@RealmClass(name = "PostalAddressObject")
public class ContactAttribute extends RealmObject {

  /**
   * The normalized copy is the value after PhoneFormatUtils.stripNonAlphanumeric, lowercased with
   * the default locale. The value itself is stored unchanged.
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
      x(value);
  }

  public String valueText() {
      return w();
  }

  public void assignType(String type){
      b(type);
  }

  public String typeText() {
      return i();
  }

  public void assignNormalizedValue(String normalizedValue){
      a(normalizedValue);
  }

  public String normalizedValueText() {
      return d();
  }

  public void assignFlag(boolean flag){
      a(flag);
  }

  /**
   * Only type and value are written; normalizedValue and flag are left out of the JSON.
   */
  public static JSONObject toJson(ContactAttribute attr){
    Map<String, String> stringTypeMap = new HashMap<>();
    stringTypeMap.put("type", attr.typeText());
    stringTypeMap.put("value", attr.valueText());
    return new JSONObject(stringTypeMap);
  }

  public ContactAttribute() {
  }

    /**
     * The two a overloads differ only by argument type: a(String) sets normalizedValue and
     * a(boolean) sets flag.
     */
    public void a(String normalizedValue) {
        this.normalizedValue = normalizedValue;
    }

    public void a(boolean flag) {
        this.flag = flag;
    }

    public void b(String type) {
        this.type = type;
    }

    public String d() {
        return normalizedValue;
    }

    public boolean f() {
        return flag;
    }

    public String i() {
        return type;
    }

    public String w() {
        return value;
    }

    public void x(String value) {
        this.value = value;
    }

    private String value;
    private String type;
    private String normalizedValue;
    private boolean flag;
}
