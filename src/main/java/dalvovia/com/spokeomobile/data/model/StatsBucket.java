/*
 * Realm model keyed by an integer id that holds a list of contacts. The setter replaces the whole
 * connections list rather than merging into it.
 */
package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * Realm-stored id with a list of connected Contacts.
 */
@RealmClass(name = "ConnectionsObject")
public class StatsBucket extends RealmObject {
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setConnections(RealmList connections) {
        this.connections = connections;
    }

    public RealmList getConnections() {
        return connections;
    }

    /**
     * Primary key, so two buckets with the same id cannot both be stored.
     */
    @PrimaryKey
    @RealmField("id")
    private int id;
    @RealmField("connections")
    private RealmList<Contact> connections;
}
