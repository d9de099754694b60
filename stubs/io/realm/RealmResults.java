// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The objects a query found, in order. Objects deleted from the store drop out of it; iterating
 * walks a snapshot, so deleting while iterating is safe.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final List<E> rows;

    RealmResults(RealmStore store, Class<E> clazz, List<E> rows) {
        this.store = store;
        this.clazz = clazz;
        this.rows = rows;
    }

    private List<E> live() {
        synchronized (store) {
            rows.removeIf(row -> !store.isManaged(row));
            return rows;
        }
    }

    @Override
    public E get(int index) {
        return live().get(index);
    }

    @Override
    public int size() {
        return live().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(live()).iterator();
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(live());
        store.sort(sorted, clazz, fieldName, sortOrder);
        return new RealmResults<>(store, clazz, sorted);
    }

    public E first() {
        List<E> list = live();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(0);
    }

    public E last() {
        List<E> list = live();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(list.size() - 1);
    }

    public boolean deleteAllFromRealm() {
        synchronized (store) {
            store.checkInTransaction();
            List<E> list = live();
            if (list.isEmpty()) {
                return false;
            }
            store.deleteRows(new ArrayList<Object>(list));
            list.clear();
            return true;
        }
    }
}
