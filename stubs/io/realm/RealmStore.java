// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

/**
 * The data of one configuration (one file path), shared by every Realm and DynamicRealm opened on
 * it. Each stored class is a table. While model classes use a table its rows are the stored model
 * instances (the managed objects); while a DynamicRealm works on the store (the migration) the rows
 * are field maps. The store switches between the two forms when the other API touches it.
 */
final class RealmStore {

    enum ValueKind {
        STRING, BOOLEAN, INTEGER, FLOAT, DOUBLE, DATE, BINARY, OTHER;

        static ValueKind of(Class<?> type) {
            if (type == String.class) return STRING;
            if (type == boolean.class || type == Boolean.class) return BOOLEAN;
            if (type == long.class || type == Long.class || type == int.class || type == Integer.class
                    || type == short.class || type == Short.class || type == byte.class || type == Byte.class) {
                return INTEGER;
            }
            if (type == float.class || type == Float.class) return FLOAT;
            if (type == double.class || type == Double.class) return DOUBLE;
            if (Date.class.isAssignableFrom(type)) return DATE;
            if (type == byte[].class) return BINARY;
            return OTHER;
        }
    }

    enum Kind { VALUE, OBJECT, LIST }

    // ---------------------------------------------------------------- model classes

    /** One persisted field of a model class, under its stored name. */
    static final class Prop {
        final String name;
        final Field field;
        final Kind kind;
        final Class<?> type;
        final Class<?> target;

        Prop(String name, Field field, Kind kind, Class<?> target) {
            this.name = name;
            this.field = field;
            this.kind = kind;
            this.type = field.getType();
            this.target = target;
        }

        Object get(Object object) {
            try {
                return field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        void set(Object object, Object value) {
            try {
                field.set(object, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A model class: its stored name, persisted fields and primary key. */
    static final class Model {
        final Class<?> type;
        final String name;
        final Constructor<?> constructor;
        final LinkedHashMap<String, Prop> props = new LinkedHashMap<>();
        Prop primaryKey;

        Model(Class<?> type) {
            if (!RealmModel.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(type.getSimpleName() + " is not part of the schema for this Realm.");
            }
            this.type = type;
            RealmClass realmClass = type.getAnnotation(RealmClass.class);
            String stored = realmClass == null ? "" : (!realmClass.name().isEmpty() ? realmClass.name() : realmClass.value());
            this.name = stored.isEmpty() ? type.getSimpleName() : stored;
            try {
                constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException(type.getName() + " must have a public constructor with no arguments.", e);
            }
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != Object.class && c != RealmObject.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // A field annotated @Ignore is not skipped here and becomes a stored field
                    // like any other. Real Realm leaves @Ignore fields out of the schema.
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    RealmField realmField = field.getAnnotation(RealmField.class);
                    String fieldName = realmField == null ? "" : (!realmField.name().isEmpty() ? realmField.name() : realmField.value());
                    if (fieldName.isEmpty()) {
                        fieldName = field.getName();
                    }
                    Prop prop;
                    Class<?> fieldType = field.getType();
                    if (RealmModel.class.isAssignableFrom(fieldType)) {
                        prop = new Prop(fieldName, field, Kind.OBJECT, fieldType);
                    } else if (RealmList.class.isAssignableFrom(fieldType) && elementModel(field) != null) {
                        prop = new Prop(fieldName, field, Kind.LIST, elementModel(field));
                    } else {
                        prop = new Prop(fieldName, field, Kind.VALUE, null);
                    }
                    props.put(fieldName, prop);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        primaryKey = prop;
                    }
                }
            }
        }

        private static Class<?> elementModel(Field field) {
            Type generic = field.getGenericType();
            if (generic instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) generic).getActualTypeArguments()[0];
                if (arg instanceof Class && RealmModel.class.isAssignableFrom((Class<?>) arg)) {
                    return (Class<?>) arg;
                }
            }
            return null;
        }

        Object newInstance() {
            try {
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not create a " + type.getName(), e);
            }
        }
    }

    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    static Model model(Class<?> type) {
        Model model = MODELS.get(type);
        if (model == null) {
            model = new Model(type);
            MODELS.put(type, model);
        }
        return model;
    }

    // ---------------------------------------------------------------- tables

    /** A field of a stored class as the schema sees it. */
    static final class Col {
        final Kind kind;
        final Class<?> type;
        final String target;
        final boolean required;

        Col(Kind kind, Class<?> type, String target, boolean required) {
            this.kind = kind;
            this.type = type;
            this.target = target;
            this.required = required;
        }
    }

    static final class Table {
        final String name;
        LinkedHashMap<String, Col> cols = new LinkedHashMap<>();
        String primaryKey;
        /** Non-null while the rows are model instances. */
        Model model;
        final List<Object> rows = new ArrayList<>();

        Table(String name) {
            this.name = name;
        }
    }

    /** A stored object in field-map form. Link values are Rows (or stored model instances). */
    static final class Row {
        final Table table;
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        Row(Table table) {
            this.table = table;
        }
    }

    // ---------------------------------------------------------------- stores

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    /**
     * Stores live only in this static map for as long as the process runs, and nothing is ever
     * written to the path. Opening the same path again therefore gets the same in-memory data.
     * Real Realm keeps its data in a file on disk, so it outlives the process.
     */
    static synchronized RealmStore forPath(String path) {
        return STORES.computeIfAbsent(path, RealmStore::new);
    }

    static synchronized RealmStore existing(String path) {
        return STORES.get(path);
    }

    final String path;
    private boolean created;
    long version;
    private final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    private final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, Class<?>> classes = new HashMap<>();
    private final Map<Thread, Realm> realms = new HashMap<>();
    private RealmConfiguration openConfiguration;
    int dynamicInstances;
    volatile Object writer;
    private final Semaphore writeLock = new Semaphore(1);

    private RealmStore(String path) {
        this.path = path;
    }

    // ---------------------------------------------------------------- instances and transactions

    Realm open(RealmConfiguration configuration) {
        // Instances are cached per thread, but no method of this store checks which thread calls
        // it. Real Realm throws IllegalStateException when a Realm instance or its managed objects
        // are used from a thread other than the one that opened it.
        Thread thread = Thread.currentThread();
        synchronized (this) {
            if (!realms.isEmpty() && !openConfiguration.equals(configuration)) {
                throw new IllegalArgumentException("Configurations cannot be different if used to open the same file. "
                        + "\nCached configuration: \n" + openConfiguration + "\n\nNew configuration: \n" + configuration);
            }
            Realm cached = realms.get(thread);
            if (cached != null && !cached.closed) {
                cached.references++;
                return cached;
            }
        }
        migrateIfNeeded(configuration);
        synchronized (this) {
            Realm realm = new Realm(this, configuration);
            realm.references = 1;
            realms.put(thread, realm);
            openConfiguration = configuration;
            return realm;
        }
    }

    synchronized DynamicRealm openDynamic(RealmConfiguration configuration) {
        if (!created) {
            created = true;
            version = configuration.getSchemaVersion();
        }
        dynamicInstances++;
        return new DynamicRealm(this, true);
    }

    private void migrateIfNeeded(RealmConfiguration configuration) {
        long target = configuration.getSchemaVersion();
        synchronized (this) {
            if (!created) {
                created = true;
                version = target;
                return;
            }
            if (target < version) {
                throw new IllegalArgumentException(String.format("Provided schema version %d is less than last set version %d.", target, version));
            }
            // A matching version number always opens here, even if the model classes have changed
            // since the data was stored. Real Realm also compares the stored schema with the model
            // classes and throws RealmMigrationNeededException when they differ.
            if (target == version) {
                return;
            }
            if (configuration.getMigration() == null) {
                throw new RealmMigrationNeededException(path, "Migration is required due to the schema version change from "
                        + version + " to " + target + ", and no migration is set.");
            }
        }
        DynamicRealm dynamic = new DynamicRealm(this, false);
        begin(dynamic);
        try {
            synchronized (this) {
                if (version < target) {
                    toDynamic();
                    configuration.getMigration().migrate(dynamic, version, target);
                    version = target;
                }
            }
            commit(dynamic);
        } finally {
            // If the migration throws, release ends the transaction but keeps whatever the
            // migration had already changed: tables stay in field-map form and version keeps its
            // old number. Real Realm cancels the migration's write transaction on failure, so its
            // changes are discarded.
            release(dynamic);
        }
    }

    synchronized int instanceCount() {
        int count = dynamicInstances;
        for (Realm realm : realms.values()) {
            count += realm.references;
        }
        return count;
    }

    synchronized void close(Realm realm) {
        if (realm.closed) {
            return;
        }
        if (--realm.references > 0) {
            return;
        }
        if (writer == realm) {
            release(realm);
        }
        realm.closed = true;
        realms.values().remove(realm);
    }

    void begin(Object realm) {
        synchronized (this) {
            if (writer == realm) {
                throw new IllegalStateException("The Realm is already in a write transaction in " + path);
            }
        }
        writeLock.acquireUninterruptibly();
        synchronized (this) {
            writer = realm;
        }
    }

    void commit(Object realm) {
        synchronized (this) {
            if (writer != realm) {
                throw new IllegalStateException("Can't commit a non-existing write transaction");
            }
            adoptLinks();
            writer = null;
        }
        writeLock.release();
    }

    /** Ends a write transaction without the commit step (no rollback: changes stay). */
    void release(Object realm) {
        synchronized (this) {
            if (writer != realm) {
                return;
            }
            writer = null;
        }
        writeLock.release();
    }

    /**
     * This only checks that some caller holds the write transaction, not that it is the Realm
     * making the change. In real Realm each instance must be in its own write transaction, so a
     * write made while another thread holds the transaction throws IllegalStateException.
     */
    void checkInTransaction() {
        if (writer == null) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    synchronized boolean isManaged(Object object) {
        return managed.contains(object);
    }

    synchronized boolean isEmpty() {
        for (Table table : tables.values()) {
            if (!table.rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- typed form

    /** The table of a model class in model-instance form, creating it (and the tables it links to). */
    private Table typed(Class<?> type) {
        Model model = model(type);
        if (classes.get(model.name) != type || !tables.containsKey(model.name)) {
            register(model);
        }
        Table table = tables.get(model.name);
        if (table.model == null) {
            toTyped();
        }
        return table;
    }

    private void register(Model root) {
        Deque<Model> todo = new ArrayDeque<>();
        Set<Class<?>> seen = new java.util.HashSet<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            Model model = todo.poll();
            if (!seen.add(model.type)) {
                continue;
            }
            classes.put(model.name, model.type);
            if (!tables.containsKey(model.name)) {
                Table table = new Table(model.name);
                table.model = model;
                table.cols = colsOf(model);
                table.primaryKey = model.primaryKey == null ? null : model.primaryKey.name;
                tables.put(model.name, table);
            }
            for (Prop prop : model.props.values()) {
                if (prop.kind != Kind.VALUE) {
                    todo.add(model(prop.target));
                }
            }
        }
    }

    private static LinkedHashMap<String, Col> colsOf(Model model) {
        LinkedHashMap<String, Col> cols = new LinkedHashMap<>();
        for (Prop prop : model.props.values()) {
            String target = prop.kind == Kind.VALUE ? null : model(prop.target).name;
            // Whether a field is required comes only from its type being primitive, because the
            // @Required annotation is never read. In real Realm, @Required also makes boxed,
            // String, Date and byte[] fields non-nullable.
            cols.put(prop.name, new Col(prop.kind, prop.type, target, prop.type.isPrimitive()));
        }
        return cols;
    }

    /** Turns every field-map table that has a known model class into model instances. */
    private void toTyped() {
        List<Table> convert = new ArrayList<>();
        for (Table table : tables.values()) {
            if (table.model == null && classes.containsKey(table.name)) {
                convert.add(table);
            }
        }
        if (convert.isEmpty()) {
            return;
        }
        IdentityHashMap<Object, Object> instances = new IdentityHashMap<>();
        for (Table table : convert) {
            Model model = model(classes.get(table.name));
            for (Object row : table.rows) {
                instances.put(row, model.newInstance());
            }
        }
        for (Table table : convert) {
            Model model = model(classes.get(table.name));
            List<Object> converted = new ArrayList<>();
            for (Object object : table.rows) {
                Row row = (Row) object;
                Object instance = instances.get(row);
                for (Prop prop : model.props.values()) {
                    if (!row.values.containsKey(prop.name)) {
                        continue;
                    }
                    Object value = row.values.get(prop.name);
                    if (prop.kind == Kind.VALUE) {
                        Object coerced = coerce(value, prop.type);
                        // A stored value whose type no longer fits the model field is dropped
                        // silently. A model field with no stored value keeps whatever its
                        // constructor gave it. Real Realm refuses to open data whose stored schema
                        // differs from the model classes unless a migration handles the
                        // difference.
                        if (coerced != MISMATCH && !(coerced == null && prop.type.isPrimitive())) {
                            prop.set(instance, coerced);
                        }
                    } else if (prop.kind == Kind.OBJECT) {
                        prop.set(instance, resolveInstance(value, instances));
                    } else {
                        RealmList<Object> list = new RealmList<>();
                        if (value instanceof List) {
                            for (Object element : (List<?>) value) {
                                Object resolved = resolveInstance(element, instances);
                                if (resolved != null) {
                                    list.add(resolved);
                                }
                            }
                        }
                        prop.set(instance, list);
                    }
                }
                converted.add(instance);
                managed.add(instance);
                attach(instance);
            }
            table.rows.clear();
            table.rows.addAll(converted);
            table.model = model;
            table.cols = colsOf(model);
            table.primaryKey = model.primaryKey == null ? null : model.primaryKey.name;
        }
        remapRows(instances);
    }

    private Object resolveInstance(Object value, Map<Object, Object> instances) {
        if (value instanceof Row) {
            return instances.get(value);
        }
        return value != null && managed.contains(value) ? value : null;
    }

    private static final Object MISMATCH = new Object();

    private static Object coerce(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        Class<?> boxed = box(type);
        if (value instanceof Number && ValueKind.of(type) == ValueKind.INTEGER) {
            long number = ((Number) value).longValue();
            if (boxed == Integer.class) return (int) number;
            if (boxed == Short.class) return (short) number;
            if (boxed == Byte.class) return (byte) number;
            return number;
        }
        if (value instanceof Number && boxed == Float.class) return ((Number) value).floatValue();
        if (value instanceof Number && boxed == Double.class) return ((Number) value).doubleValue();
        if (value instanceof List && type.isAssignableFrom(RealmList.class)) {
            return valueList((List<?>) value);
        }
        return boxed.isInstance(value) ? copyValue(value) : MISMATCH;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    /** Turns every model-instance table into field maps; the instances stop being managed. */
    void toDynamic() {
        List<Table> convert = new ArrayList<>();
        for (Table table : tables.values()) {
            if (table.model != null) {
                convert.add(table);
            }
        }
        if (convert.isEmpty()) {
            return;
        }
        IdentityHashMap<Object, Object> rows = new IdentityHashMap<>();
        for (Table table : convert) {
            for (Object instance : table.rows) {
                rows.put(instance, new Row(table));
            }
        }
        for (Table table : convert) {
            List<Object> converted = new ArrayList<>();
            for (Object instance : table.rows) {
                Row row = (Row) rows.get(instance);
                for (Prop prop : table.model.props.values()) {
                    Object value = prop.get(instance);
                    if (prop.kind == Kind.VALUE) {
                        row.values.put(prop.name, canonical(value));
                    } else if (prop.kind == Kind.OBJECT) {
                        row.values.put(prop.name, value == null ? null : rows.get(value));
                    } else {
                        List<Object> list = new ArrayList<>();
                        if (value != null) {
                            for (Object element : (List<?>) value) {
                                Object mapped = rows.get(element);
                                if (mapped != null) {
                                    list.add(mapped);
                                }
                            }
                        }
                        row.values.put(prop.name, list);
                    }
                }
                converted.add(row);
                managed.remove(instance);
            }
            table.rows.clear();
            table.rows.addAll(converted);
            table.model = null;
        }
        remapRows(rows);
    }

    /** Points links held in field-map rows at the new form of the objects they name. */
    private void remapRows(Map<Object, Object> mapping) {
        for (Table table : tables.values()) {
            if (table.model != null) {
                continue;
            }
            for (Object object : table.rows) {
                Row row = (Row) object;
                for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof List) {
                        List<Object> list = (List<Object>) value;
                        for (int i = 0; i < list.size(); i++) {
                            if (mapping.containsKey(list.get(i))) {
                                list.set(i, mapping.get(list.get(i)));
                            }
                        }
                    } else if (value != null && mapping.containsKey(value)) {
                        entry.setValue(mapping.get(value));
                    }
                }
            }
        }
    }

    private static RealmList<Object> valueList(List<?> values) {
        RealmList<Object> list = new RealmList<>();
        list.addAll(values);
        return list;
    }

    private static Object canonical(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof List) {
            return new ArrayList<>((List<?>) value);
        }
        return copyValue(value);
    }

    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }

    private void attach(Object instance) {
        if (instance instanceof RealmObject) {
            ((RealmObject) instance).realmStore = this;
        }
    }

    // ---------------------------------------------------------------- typed writes

    /** Stores a copy of an unmanaged object (and the objects it links to); returns the stored one. */
    synchronized Object copyIn(Object object, boolean update, IdentityHashMap<Object, Object> done) {
        if (object == null) {
            return null;
        }
        if (managed.contains(object)) {
            return object;
        }
        Object prior = done.get(object);
        if (prior != null) {
            return prior;
        }
        Table table = typed(object.getClass());
        Model model = table.model;
        Object target = null;
        if (model.primaryKey != null) {
            Object key = model.primaryKey.get(object);
            target = findByPrimaryKey(table, key);
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key + " .");
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = model.newInstance();
        }
        done.put(object, target);
        for (Prop prop : model.props.values()) {
            if (prop.kind == Kind.VALUE) {
                Object value = prop.get(object);
                if (value instanceof List && prop.type.isAssignableFrom(RealmList.class)) {
                    value = valueList((List<?>) value);
                }
                prop.set(target, copyValue(value));
            }
        }
        // Managed objects here are plain instances of the model class, so writes to their fields
        // take effect at once with no transaction check. Real Realm's managed objects are
        // generated proxies whose setters throw IllegalStateException outside a write transaction.
        if (fresh) {
            table.rows.add(target);
            managed.add(target);
            attach(target);
        }
        for (Prop prop : model.props.values()) {
            if (prop.kind == Kind.OBJECT) {
                prop.set(target, copyIn(prop.get(object), update, done));
            } else if (prop.kind == Kind.LIST) {
                Object value = prop.get(object);
                RealmList<Object> list = new RealmList<>();
                if (value != null) {
                    for (Object element : new ArrayList<>((Collection<?>) value)) {
                        Object stored = copyIn(element, update, done);
                        if (stored != null) {
                            list.add(stored);
                        }
                    }
                }
                prop.set(target, list);
            }
        }
        return target;
    }

    private static Object findByPrimaryKey(Table table, Object key) {
        for (Object row : table.rows) {
            if (Objects.equals(table.model.primaryKey.get(row), key)) {
                return row;
            }
        }
        return null;
    }

    /**
     * At commit, objects that managed objects were given through their setters (links and list
     * elements that are not stored yet) are stored and the links pointed at the stored copies.
     */
    private void adoptLinks() {
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        for (Table table : new ArrayList<>(tables.values())) {
            if (table.model == null) {
                continue;
            }
            for (Object row : new ArrayList<>(table.rows)) {
                for (Prop prop : table.model.props.values()) {
                    if (prop.kind == Kind.OBJECT) {
                        Object value = prop.get(row);
                        if (value != null && !managed.contains(value)) {
                            prop.set(row, copyIn(value, true, done));
                        }
                    } else if (prop.kind == Kind.LIST) {
                        List<Object> list = (List<Object>) prop.get(row);
                        if (list == null) {
                            prop.set(row, new RealmList<>());
                            continue;
                        }
                        for (int i = 0; i < list.size(); i++) {
                            Object element = list.get(i);
                            if (element != null && !managed.contains(element)) {
                                list.set(i, copyIn(element, true, done));
                            }
                        }
                    }
                }
            }
        }
    }

    synchronized <E> E copyOut(E object, IdentityHashMap<Object, Object> done) {
        if (object == null || !managed.contains(object)) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        return (E) copyOutAny(object, done);
    }

    private Object copyOutAny(Object object, IdentityHashMap<Object, Object> done) {
        if (object == null) {
            return null;
        }
        Object prior = done.get(object);
        if (prior != null) {
            return prior;
        }
        Model model = model(object.getClass());
        Object copy = model.newInstance();
        done.put(object, copy);
        for (Prop prop : model.props.values()) {
            Object value = prop.get(object);
            if (prop.kind == Kind.VALUE) {
                if (value instanceof List && prop.type.isAssignableFrom(RealmList.class)) {
                    value = valueList((List<?>) value);
                }
                prop.set(copy, copyValue(value));
            } else if (prop.kind == Kind.OBJECT) {
                prop.set(copy, copyOutAny(value, done));
            } else {
                RealmList<Object> list = new RealmList<>();
                if (value != null) {
                    for (Object element : (List<?>) value) {
                        list.add(copyOutAny(element, done));
                    }
                }
                prop.set(copy, list);
            }
        }
        return copy;
    }

    synchronized void deleteObject(Object object) {
        checkInTransaction();
        if (!managed.contains(object)) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        deleteRows(Collections.singletonList(object));
    }

    /** Removes stored objects; links to them become null and lists drop them. */
    synchronized void deleteRows(Collection<?> victims) {
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object victim : victims) {
            if (victim != null && managed.contains(victim)) {
                gone.add(victim);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        for (Table table : tables.values()) {
            if (table.model != null) {
                table.rows.removeIf(gone::contains);
            }
        }
        managed.removeAll(gone);
        for (Table table : tables.values()) {
            if (table.model == null) {
                continue;
            }
            for (Object row : table.rows) {
                for (Prop prop : table.model.props.values()) {
                    if (prop.kind == Kind.OBJECT && gone.contains(prop.get(row))) {
                        prop.set(row, null);
                    } else if (prop.kind == Kind.LIST && prop.get(row) != null) {
                        ((List<?>) prop.get(row)).removeIf(gone::contains);
                    }
                }
            }
        }
    }

    synchronized void deleteClass(Class<?> type) {
        Table table = typed(type);
        deleteRows(new ArrayList<>(table.rows));
    }

    synchronized void deleteAll() {
        List<Object> all = new ArrayList<>();
        for (Table table : tables.values()) {
            if (table.model != null) {
                all.addAll(table.rows);
            } else {
                table.rows.clear();
            }
        }
        deleteRows(all);
    }

    // ---------------------------------------------------------------- typed queries

    private static List<Prop> resolvePath(Model model, String fieldName) {
        String[] segments = fieldName.split("\\.");
        List<Prop> path = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            Prop prop = model.props.get(segments[i]);
            if (prop == null) {
                throw new IllegalArgumentException("Invalid query: field '" + segments[i] + "' not found in class '" + model.name + "'.");
            }
            path.add(prop);
            if (i < segments.length - 1) {
                if (prop.kind == Kind.VALUE) {
                    throw new IllegalArgumentException("Invalid query: field '" + segments[i] + "' in class '" + model.name + "' is not a link.");
                }
                model = model(prop.target);
            }
        }
        return path;
    }

    synchronized Predicate<Object> condition(Class<?> type, String fieldName, ValueKind kind, Predicate<Object> test) {
        typed(type);
        List<Prop> path = resolvePath(model(type), fieldName);
        Prop last = path.get(path.size() - 1);
        ValueKind have = last.kind == Kind.VALUE ? ValueKind.of(last.type) : ValueKind.OTHER;
        if (have != kind) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + have + ", expected " + kind + ".");
        }
        return object -> anyMatch(object, path, 0, test);
    }

    private static boolean anyMatch(Object object, List<Prop> path, int index, Predicate<Object> test) {
        if (object == null) {
            return false;
        }
        Prop prop = path.get(index);
        Object value = prop.get(object);
        if (index == path.size() - 1) {
            return test.test(value);
        }
        if (prop.kind == Kind.LIST) {
            if (value == null) {
                return false;
            }
            for (Object element : (List<?>) value) {
                if (anyMatch(element, path, index + 1, test)) {
                    return true;
                }
            }
            return false;
        }
        return anyMatch(value, path, index + 1, test);
    }

    static boolean sameNumber(Object value, Number expected) {
        if (value == null || expected == null) {
            return value == expected;
        }
        return ((Number) value).longValue() == expected.longValue();
    }

    synchronized <E> List<E> select(Class<E> type, List<List<Predicate<Object>>> groups) {
        Table table = typed(type);
        List<E> found = new ArrayList<>();
        for (Object row : table.rows) {
            if (matches(row, groups)) {
                found.add(type.cast(row));
            }
        }
        return found;
    }

    private static boolean matches(Object row, List<List<Predicate<Object>>> groups) {
        for (List<Predicate<Object>> group : groups) {
            boolean all = true;
            for (Predicate<Object> condition : group) {
                if (!condition.test(row)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static Prop valueField(Model model, String fieldName) {
        Prop prop = model.props.get(fieldName);
        if (prop == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in class '" + model.name + "'.");
        }
        if (prop.kind != Kind.VALUE) {
            throw new IllegalArgumentException("Field '" + fieldName + "' in class '" + model.name + "' is a link; it cannot be sorted or aggregated.");
        }
        return prop;
    }

    synchronized void checkSortField(Class<?> type, String fieldName) {
        typed(type);
        valueField(model(type), fieldName);
    }

    /** Sorts stored objects by a field. Nulls come first ascending; text compares ignoring case first. */
    synchronized <E> void sort(List<E> rows, Class<?> type, String fieldName, Sort sortOrder) {
        typed(type);
        Prop prop = valueField(model(type), fieldName);
        Comparator<E> comparator = (a, b) -> compareValues(prop.get(a), prop.get(b));
        rows.sort(sortOrder == Sort.DESCENDING ? comparator.reversed() : comparator);
    }

    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String) {
            int order = ((String) a).compareToIgnoreCase((String) b);
            return order != 0 ? order : ((String) a).compareTo((String) b);
        }
        if (a instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return 0;
    }

    synchronized Number max(Class<?> type, List<?> rows, String fieldName) {
        typed(type);
        Prop prop = valueField(model(type), fieldName);
        ValueKind kind = ValueKind.of(prop.type);
        if (kind != ValueKind.INTEGER && kind != ValueKind.FLOAT && kind != ValueKind.DOUBLE) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch - was " + kind + ", expected INTEGER, FLOAT or DOUBLE.");
        }
        Number best = null;
        for (Object row : rows) {
            Number value = (Number) prop.get(row);
            if (value == null) {
                continue;
            }
            if (kind == ValueKind.INTEGER) {
                if (best == null || value.longValue() > best.longValue()) {
                    best = value.longValue();
                }
            } else if (best == null || value.doubleValue() > best.doubleValue()) {
                best = value.doubleValue();
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- dynamic form

    synchronized boolean hasTable(String className) {
        return tables.containsKey(className);
    }

    private Table table(String className) {
        Table table = tables.get(className);
        if (table == null) {
            throw new IllegalArgumentException("Class does not exist: " + className);
        }
        return table;
    }

    synchronized void createTable(String className) {
        checkInTransaction();
        if (tables.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        tables.put(className, new Table(className));
    }

    synchronized void removeTable(String className) {
        checkInTransaction();
        if (!tables.containsKey(className)) {
            throw new IllegalArgumentException("Cannot remove non-existing class '" + className + "'");
        }
        toDynamic();
        tables.remove(className);
    }

    synchronized boolean hasField(String className, String fieldName) {
        return table(className).cols.containsKey(fieldName);
    }

    synchronized String primaryKeyOf(String className) {
        return table(className).primaryKey;
    }

    private Table dynamicTableForWrite(String className) {
        checkInTransaction();
        toDynamic();
        return table(className);
    }

    private static Object defaultValue(Col col) {
        if (col.kind == Kind.LIST) return new ArrayList<>();
        if (col.kind == Kind.OBJECT || !col.required) return null;
        switch (ValueKind.of(col.type)) {
            case BOOLEAN: return false;
            case INTEGER: return 0L;
            case FLOAT: return 0f;
            case DOUBLE: return 0d;
            case STRING: return "";
            case DATE: return new Date(0);
            case BINARY: return new byte[0];
            default: return null;
        }
    }

    private void addCol(Table table, String fieldName, Col col) {
        if (table.cols.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + table.name + "': " + fieldName);
        }
        table.cols.put(fieldName, col);
        for (Object row : table.rows) {
            ((Row) row).values.put(fieldName, defaultValue(col));
        }
    }

    synchronized void addValueField(String className, String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        Table table = dynamicTableForWrite(className);
        if (ValueKind.of(fieldType) == ValueKind.OTHER) {
            throw new IllegalArgumentException("Realm doesn't support this field type: " + fieldName + "(" + fieldType + ")");
        }
        boolean required = fieldType.isPrimitive();
        boolean primaryKey = false;
        for (FieldAttribute attribute : attributes) {
            if (attribute == FieldAttribute.REQUIRED) required = true;
            if (attribute == FieldAttribute.PRIMARY_KEY) primaryKey = true;
        }
        if (primaryKey && table.primaryKey != null) {
            throw new IllegalStateException("A primary key is already defined");
        }
        addCol(table, fieldName, new Col(Kind.VALUE, fieldType, null, required));
        if (primaryKey) {
            addPrimaryKey(className, fieldName);
        }
    }

    synchronized void addLinkField(String className, String fieldName, String targetClass, boolean list) {
        Table table = dynamicTableForWrite(className);
        table(targetClass);
        addCol(table, fieldName, new Col(list ? Kind.LIST : Kind.OBJECT, null, targetClass, false));
    }

    synchronized void removeField(String className, String fieldName) {
        Table table = dynamicTableForWrite(className);
        if (!table.cols.containsKey(fieldName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        table.cols.remove(fieldName);
        for (Object row : table.rows) {
            ((Row) row).values.remove(fieldName);
        }
        if (fieldName.equals(table.primaryKey)) {
            table.primaryKey = null;
        }
    }

    synchronized void renameField(String className, String currentName, String newName) {
        Table table = dynamicTableForWrite(className);
        if (!table.cols.containsKey(currentName)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + currentName);
        }
        if (table.cols.containsKey(newName)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + newName);
        }
        table.cols = renamed(table.cols, currentName, newName);
        for (Object row : table.rows) {
            ((Row) row).values = renamed(((Row) row).values, currentName, newName);
        }
        if (currentName.equals(table.primaryKey)) {
            table.primaryKey = newName;
        }
    }

    private static <V> LinkedHashMap<String, V> renamed(LinkedHashMap<String, V> map, String from, String to) {
        LinkedHashMap<String, V> result = new LinkedHashMap<>();
        for (Map.Entry<String, V> entry : map.entrySet()) {
            result.put(entry.getKey().equals(from) ? to : entry.getKey(), entry.getValue());
        }
        return result;
    }

    synchronized void addPrimaryKey(String className, String fieldName) {
        Table table = dynamicTableForWrite(className);
        Col col = table.cols.get(fieldName);
        if (col == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + fieldName);
        }
        if (table.primaryKey != null) {
            throw new IllegalStateException("A primary key is already defined");
        }
        ValueKind kind = col.kind == Kind.VALUE ? ValueKind.of(col.type) : ValueKind.OTHER;
        if (kind != ValueKind.INTEGER && kind != ValueKind.STRING) {
            throw new IllegalArgumentException("Field '" + fieldName + "' cannot be a primary key, it is not an integer or a String.");
        }
        Set<Object> seen = new java.util.HashSet<>();
        for (Object row : table.rows) {
            Object value = ((Row) row).values.get(fieldName);
            if (!seen.add(value)) {
                throw new IllegalArgumentException("Field \"" + fieldName + "\" cannot be a primary key, it already contains duplicate values: " + value);
            }
        }
        table.primaryKey = fieldName;
    }

    synchronized void removePrimaryKey(String className) {
        Table table = dynamicTableForWrite(className);
        if (table.primaryKey == null) {
            throw new IllegalStateException(className + " doesn't have a primary key.");
        }
        table.primaryKey = null;
    }

    synchronized void transform(DynamicRealm realm, String className, RealmObjectSchema.Function function) {
        Table table = dynamicTableForWrite(className);
        for (Object row : new ArrayList<>(table.rows)) {
            function.apply(new DynamicRealmObject(realm, (Row) row));
        }
    }

    synchronized DynamicRealmObject createRow(DynamicRealm realm, String className, boolean withPrimaryKey, Object primaryKeyValue) {
        Table table = dynamicTableForWrite(className);
        if (!withPrimaryKey && table.primaryKey != null) {
            throw new IllegalArgumentException("'" + className + "' has a primary key field '" + table.primaryKey
                    + "', use 'createObject(String, Object)' instead.");
        }
        if (withPrimaryKey && table.primaryKey == null) {
            throw new IllegalArgumentException("'" + className + "' has no primary key field.");
        }
        Row row = new Row(table);
        for (Map.Entry<String, Col> entry : table.cols.entrySet()) {
            row.values.put(entry.getKey(), defaultValue(entry.getValue()));
        }
        table.rows.add(row);
        if (withPrimaryKey) {
            try {
                putValue(row, table.primaryKey, null, primaryKeyValue);
            } catch (RuntimeException e) {
                table.rows.remove(row);
                throw e;
            }
        }
        return new DynamicRealmObject(realm, row);
    }

    private Col valueCol(Row row, String fieldName, ValueKind kind) {
        if (tables.get(row.table.name) != row.table || row.table.model != null || !row.table.rows.contains(row)) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        Col col = row.table.cols.get(fieldName);
        if (col == null) {
            throw new IllegalArgumentException("Illegal Argument: Field not found: " + fieldName);
        }
        ValueKind have = col.kind == Kind.VALUE ? ValueKind.of(col.type) : ValueKind.OTHER;
        if (kind != null && have != kind) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was " + have + ", expected " + kind + ".");
        }
        return col;
    }

    synchronized Object getValue(Row row, String fieldName, ValueKind kind, boolean nullable) {
        valueCol(row, fieldName, kind);
        Object value = row.values.get(fieldName);
        if (value == null && !nullable) {
            throw new IllegalStateException("Field '" + fieldName + "' is null.");
        }
        return value;
    }

    synchronized void setValue(DynamicRealm realm, Row row, String fieldName, ValueKind kind, Object value) {
        checkInTransaction();
        putValue(row, fieldName, kind, value);
    }

    private void putValue(Row row, String fieldName, ValueKind kind, Object value) {
        Col col = valueCol(row, fieldName, kind);
        if (col.kind != Kind.VALUE) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is a link; only value fields can be set here.");
        }
        Object stored = canonical(value);
        if (stored == null) {
            if (col.required) {
                throw new IllegalArgumentException("Trying to set non-nullable field '" + fieldName + "' to null.");
            }
        } else if (coerce(stored, col.type) == MISMATCH) {
            throw new IllegalArgumentException("Field '" + fieldName + "': a " + stored.getClass().getSimpleName()
                    + " cannot be stored in a " + col.type.getSimpleName() + " field.");
        }
        if (fieldName.equals(row.table.primaryKey)) {
            for (Object other : row.table.rows) {
                if (other != row && Objects.equals(((Row) other).values.get(fieldName), stored)) {
                    throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + value + " .");
                }
            }
        }
        row.values.put(fieldName, stored);
    }
}
