package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.h2;

/**
 * Realm-stored single string: a writes the value and d reads it.
 */
public class Tag extends RealmObject implements h2 {
    public void a(String str) {
        value = str;
    }

    @Override
    public String d() {
        return value;
    }

    private String value;
}
