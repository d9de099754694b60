/*
 * Realm model holding one value string with a plain getter and setter; value stays null until set.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm-stored single string.
 */
public class Tag extends RealmObject {
    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    private String value;
}
