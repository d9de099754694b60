// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * A query over one model class. Field names are the stored names, and may follow links
 * ("profile.id") and lists ("phone_numbers.value": any element matches). Conditions are joined
 * with AND; or() joins the conditions before it to the ones after it with OR (AND binds tighter).
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();
    private String sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.add(new ArrayList<>());
    }

    private RealmQuery<E> add(String fieldName, RealmStore.ValueKind kind, Predicate<Object> test) {
        realm.checkOpen();
        groups.get(groups.size() - 1).add(realm.store.condition(clazz, fieldName, kind, test));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, RealmStore.ValueKind.STRING, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, RealmStore.ValueKind.BOOLEAN, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, RealmStore.ValueKind.INTEGER, v -> RealmStore.sameNumber(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, RealmStore.ValueKind.INTEGER, v -> RealmStore.sameNumber(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, RealmStore.ValueKind.STRING, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> or() {
        realm.checkOpen();
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        realm.checkOpen();
        realm.store.checkSortField(clazz, fieldName);
        this.sortField = fieldName;
        this.sortOrder = sortOrder;
        return this;
    }

    private List<E> matches() {
        realm.checkOpen();
        if (groups.size() > 1 && groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing right-hand side of OR");
        }
        List<E> found = realm.store.select(clazz, groups);
        if (sortField != null) {
            realm.store.sort(found, clazz, sortField, sortOrder);
        }
        return found;
    }

    public long count() {
        return matches().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm.store, clazz, matches());
    }

    public E findFirst() {
        List<E> found = matches();
        return found.isEmpty() ? null : found.get(0);
    }

    public Number max(String fieldName) {
        realm.checkOpen();
        return realm.store.max(clazz, matches(), fieldName);
    }
}
