package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmModel;
import io.realm.annotations.RealmClass;

/**
 * Only street, city and state are readable and no address field is set here. Rows also serve as
 * queued offline actions (description, API path and argument) that runOfflineActions replays.
 */
@RealmClass
public class MailingAddress implements RealmModel {

    private String street;
    private String city;
    private String state;
    private String zipCode;
    private String description;
    private String path;
    private String argument;

    public MailingAddress() {

    }

    public MailingAddress(String description, String path, String argument) {
        this.description = description;
        this.path = path;
        this.argument = argument;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }

    public String getArgument() {
        return argument;
    }

    public String getStreet() { return street; }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

}
