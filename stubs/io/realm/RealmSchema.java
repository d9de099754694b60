// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

/** The classes of a store, changed by the migration. */
public class RealmSchema {
    private final DynamicRealm realm;

    RealmSchema(DynamicRealm realm) {
        this.realm = realm;
    }

    /** The class stored under that name, or null. */
    public RealmObjectSchema get(String className) {
        realm.checkOpen();
        return realm.store.hasTable(className) ? new RealmObjectSchema(realm, className) : null;
    }

    public boolean contains(String className) {
        realm.checkOpen();
        return realm.store.hasTable(className);
    }

    public RealmObjectSchema create(String className) {
        realm.checkOpen();
        realm.store.createTable(className);
        return new RealmObjectSchema(realm, className);
    }

    public void remove(String className) {
        realm.checkOpen();
        realm.store.removeTable(className);
    }
}
