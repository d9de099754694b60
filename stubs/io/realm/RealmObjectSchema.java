// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

/** One class of a store: its fields, primary key and rows, changed by the migration. */
public class RealmObjectSchema {
    private final DynamicRealm realm;
    private final String className;

    RealmObjectSchema(DynamicRealm realm, String className) {
        this.realm = realm;
        this.className = className;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        realm.checkOpen();
        realm.store.addValueField(className, fieldName, fieldType, attributes);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        realm.checkOpen();
        realm.store.addLinkField(className, fieldName, objectSchema.className, false);
        return this;
    }

    public RealmObjectSchema addRealmListField(String fieldName, RealmObjectSchema objectSchema) {
        realm.checkOpen();
        realm.store.addLinkField(className, fieldName, objectSchema.className, true);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        realm.checkOpen();
        realm.store.removeField(className, fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        realm.checkOpen();
        realm.store.renameField(className, currentFieldName, newFieldName);
        return this;
    }

    public boolean hasField(String fieldName) {
        realm.checkOpen();
        return realm.store.hasField(className, fieldName);
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        realm.checkOpen();
        realm.store.addPrimaryKey(className, fieldName);
        return this;
    }

    public boolean hasPrimaryKey() {
        realm.checkOpen();
        return realm.store.primaryKeyOf(className) != null;
    }

    public RealmObjectSchema removePrimaryKey() {
        realm.checkOpen();
        realm.store.removePrimaryKey(className);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        realm.checkOpen();
        realm.store.transform(realm, className, function);
        return this;
    }
}
