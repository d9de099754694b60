// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

import java.io.Closeable;

/**
 * The store seen through class and field names instead of model classes: the migration gets one,
 * and getInstance opens one (without migrating) to lay out an older store.
 */
public class DynamicRealm implements Closeable {
    final RealmStore store;
    private final boolean counted;
    private boolean closed;

    DynamicRealm(RealmStore store, boolean counted) {
        this.store = store;
        this.counted = counted;
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return RealmStore.forPath(configuration.getPath()).openDynamic(configuration);
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(this);
    }

    public long getVersion() {
        checkOpen();
        return store.version;
    }

    public void beginTransaction() {
        checkOpen();
        store.begin(this);
    }

    public void commitTransaction() {
        checkOpen();
        store.commit(this);
    }

    public boolean isInTransaction() {
        checkOpen();
        return store.writer == this;
    }

    public DynamicRealmObject createObject(String className) {
        checkOpen();
        return store.createRow(this, className, false, null);
    }

    public DynamicRealmObject createObject(String className, Object primaryKeyValue) {
        checkOpen();
        return store.createRow(this, className, true, primaryKeyValue);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        synchronized (store) {
            if (store.writer == this) {
                store.release(this);
            }
            closed = true;
            if (counted) {
                store.dynamicInstances--;
            }
        }
    }
}
