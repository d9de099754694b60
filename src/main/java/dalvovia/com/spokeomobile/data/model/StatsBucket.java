package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

/**
 * Realm-stored count with a Contact list: a() and a(int) read and write the count, and h0 and
 * a(RealmList) read and write the list.
 */
@RealmClass(name = "ConnectionsObject")
public class StatsBucket extends RealmObject {
    public int a() {
        return count;
    }

    public void a(int i) {
        count = i;
    }

    public void a(RealmList realmList) {
        entries = realmList;
    }

    public RealmList h0() {
        return entries;
    }

    @PrimaryKey
    @RealmField("id")
    private int count;
    @RealmField("connections")
    private RealmList<Contact> entries;
}
