package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmModel;

/**
 * Only street, city and state are readable; no field is set here.
 */
public class MailingAddress implements RealmModel {

    private String street;
    private String city;
    private String state;
    private String zipCode;

    public MailingAddress() {

    }

    public String getStreet() { return street; }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

}
