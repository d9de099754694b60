/*
 * Plain accessors with no checks; text and label stay null until set, and nothing in this model
 * ties one to the other.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

/**
 * Realm-stored text and label.
 */
public class Labeled extends RealmObject {
    private String text;
    private String label;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
