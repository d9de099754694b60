package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm-stored text and label: C0 and G read and write text, N and T read and write label.
 */
public class Labeled extends RealmObject {
    private String text;
    private String label;

    public String C0() {
        return text;
    }

    public void G(String str) {
        text = str;
    }

    public String N() {
        return label;
    }

    public void T(String label) {
        this.label = label;
    }
}
