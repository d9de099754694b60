// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

/**
 * Base class of the model classes. An object is managed once it is stored (it is then the stored
 * instance itself); deleteFromRealm removes it, after which isValid() is false.
 */
public abstract class RealmObject implements RealmModel {
    /** The store holding this object, set when it becomes managed. */
    transient RealmStore realmStore;

    public final void deleteFromRealm() {
        RealmStore store = realmStore;
        if (store == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        store.deleteObject(this);
    }

    public final boolean isValid() {
        RealmStore store = realmStore;
        return store == null || store.isManaged(this);
    }
}
