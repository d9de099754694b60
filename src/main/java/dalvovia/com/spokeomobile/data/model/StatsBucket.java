package dalvovia.com.spokeomobile.data.model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.b1;

/**
 * Realm-stored count with a Contact list: a() and a(int) read and write the count, and h0 and
 * a(RealmList) read and write the list.
 */
public class StatsBucket extends RealmObject implements b1 {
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

    private int count;
    private RealmList<Contact> entries;
}
