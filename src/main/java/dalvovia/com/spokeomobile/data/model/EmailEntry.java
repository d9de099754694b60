/*
 * Realm row named EmailAddressObject holding one email address with a type label and a primary
 * flag; create builds it in one step and toJson writes it out.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

@RealmClass(name = "EmailAddressObject")
public class EmailEntry extends RealmObject {

    public EmailEntry() {

    }

    private String type;
    private String value;   // email address
    private boolean primary;

    /**
     * The parameters come in the order value, type, primary.
     */
    public static EmailEntry create(String value, String type, boolean isPrimary) {
        EmailEntry emailEntry = new EmailEntry();
        emailEntry.setValue(value);
        emailEntry.setType(type);
        emailEntry.setPrimary(isPrimary);

        return emailEntry;
    }

    public static JSONObject toJson(EmailEntry email) {
        Map<String, Object> params = new HashMap<>();

        // Only value and type go into the JSON; the primary flag is kept in Realm but not sent.
        params.put("value", email.getValue());
        params.put("type", email.getType());

        return new JSONObject(params);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    public void setPrimary(boolean isPrimary) {
        this.primary = isPrimary;
    }

}
