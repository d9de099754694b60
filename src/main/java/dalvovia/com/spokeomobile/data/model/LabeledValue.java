package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A typed value such as a phone number, with primary, verified and telemarketer flags. The named
 * methods are wrappers over the plain accessors at the bottom.
 */
@RealmClass(name = "PhoneObject")
public class LabeledValue extends RealmObject {
    private String type;
    private String value;
    private boolean primary;
    private boolean verified;
    @RealmField("telemarketer")
    private boolean telemarketer;

    public LabeledValue() {
    }

    /**
     * The value is stored with the country code stripped, for example "+1 (234) 567-8901" becomes
     * "2345678901".
     */
    public static LabeledValue createPrimary(String str, String type, boolean isPrimary) {
        LabeledValue labeledValue = new LabeledValue();
        labeledValue.applyValue(normalizeNumber(str, true));
        labeledValue.applyType(type);
        labeledValue.markPrimary(isPrimary);
        return labeledValue;
    }

    public void applyType(String type) {
        setType(type);
    }

    public String typeName() {
        return getType();
    }

    public void applyValue(String value) {
        setValue(value);
    }

    public String valueText() {
        return getValue();
    }

    public boolean hasVerified() {
        return isVerified();
    }

    public void markPrimary(boolean isPrimary) {
        setPrimary(isPrimary);
    }

    public void markVerified(boolean verified) {
        setVerified(verified);
    }

    /**
     * Same as createPrimary but leaves the primary flag at its default of false.
     */
    public static LabeledValue create(String str, String type) {
        LabeledValue labeledValue = new LabeledValue();
        labeledValue.applyValue(normalizeNumber(str, true));
        labeledValue.applyType(type);
        return labeledValue;
    }

    /**
     * A method for converting a LabeledValue object to a JSON object
     *
     * @param labeledValue The LabeledValue to convert
     * @return The JSONObject for the provided LabeledValue
     */
    public static JSONObject toJson(LabeledValue labeledValue) {
        // Only type and value go into the JSON. The primary, verified and telemarketer flags are not
        // written.
        Map<String, Object> values = new HashMap<>();
        values.put("type", labeledValue.typeName());
        values.put("value", labeledValue.valueText());
        return new JSONObject(values);
    }

    /**
     * A convenience method to convert a phone number string to a canonical format ready for comparison
     *
     * @param number             The phone number to normalize
     * @param showCountryCodeSet true if the country code should not be included in the returned format, false otherwise
     * @return The normalized phone number (e.g., 1234567890).
     */
    public static String normalizeNumber(String number, boolean showCountryCodeSet) {
        if (number == null || number.length() == 0) return "";

        // Any 10-character input is returned exactly as given, with no digit stripping. For
        // example, "555-123456" comes back unchanged.
        if (showCountryCodeSet && number.length() == 10) return number;

        String allNumbers = number.replaceAll("[^0-9]", ""); // Strip out any non-numeric characters

        // Any leading 1 is removed whatever the length. For example, "123-456-789" gives digits
        // "123456789" and then "23456789". With the flag false the 1 is kept.
        if (showCountryCodeSet && allNumbers.startsWith("1")) {
            // Remove the country code
            allNumbers = allNumbers.substring(1);
        }
        return allNumbers;
    }

    /**
     * A convenience method for mapping a numeric phone type value to its label.
     *
     * @param type The type value to map.
     * @return The label for the type; CUSTOM for 0 and for unknown values
     */
    public static String typeLabel(int type) {
        switch (type) {
            case 1:
                return "HOME";
            case 2:
                return "MOBILE";
            case 3:
                return "WORK";
            case 0:
            default:
                return "CUSTOM";
        }
    }

    public boolean isTelemarketer() {
        return telemarketer;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public String getValue() {
        return value;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setTelemarketer(boolean telemarketer) {
        this.telemarketer = telemarketer;
    }

    public String getType() {
        return type;
    }

    public boolean isVerified() {
        return verified;
    }
}
