package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm-stored single string: a writes the value and d reads it.
 */
public class Tag extends RealmObject {
    public void a(String str) {
        value = str;
    }

    public String d() {
        return value;
    }

    private String value;
}
