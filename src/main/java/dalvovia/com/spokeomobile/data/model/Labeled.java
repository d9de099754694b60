package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;
import io.realm.z0;

/**
 * Realm-stored text and label: C0 and G read and write text, N and T read and write label.
 */
public class Labeled extends RealmObject implements z0 {
    private String text;
    private String label;

    @Override
    public String C0() {
        return text;
    }

    @Override
    public void G(String str) {
        text = str;
    }

    @Override
    public String N() {
        return label;
    }

    @Override
    public void T(String label) {
        this.label = label;
    }
}
