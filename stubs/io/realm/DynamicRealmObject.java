// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

/** One stored object read and written by field name. */
public class DynamicRealmObject {
    private final DynamicRealm realm;
    final RealmStore.Row row;

    DynamicRealmObject(DynamicRealm realm, RealmStore.Row row) {
        this.realm = realm;
        this.row = row;
    }

    public boolean getBoolean(String fieldName) {
        return (Boolean) realm.store.getValue(row, fieldName, RealmStore.ValueKind.BOOLEAN, false);
    }

    public int getInt(String fieldName) {
        return ((Number) realm.store.getValue(row, fieldName, RealmStore.ValueKind.INTEGER, false)).intValue();
    }

    public long getLong(String fieldName) {
        return ((Number) realm.store.getValue(row, fieldName, RealmStore.ValueKind.INTEGER, false)).longValue();
    }

    public String getString(String fieldName) {
        return (String) realm.store.getValue(row, fieldName, RealmStore.ValueKind.STRING, true);
    }

    public void setLong(String fieldName, long value) {
        realm.store.setValue(realm, row, fieldName, RealmStore.ValueKind.INTEGER, value);
    }

    public void setString(String fieldName, String value) {
        realm.store.setValue(realm, row, fieldName, RealmStore.ValueKind.STRING, value);
    }

    /** Sets a value field of any type; the value's type must suit the field. */
    public void set(String fieldName, Object value) {
        realm.store.setValue(realm, row, fieldName, null, value);
    }

    @Override
    public String toString() {
        return row.table.name + row.values;
    }
}
