/*
 * Realm object holding a label string and its category string.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmObject;

public class LabelEntry extends RealmObject {

    public LabelEntry() {

    }

    private String label;
    private String category;

}
