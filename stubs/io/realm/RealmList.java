// Stand-in for Realm Java (io.realm): its native library does not load off a device, so this
// in-memory version with the same public names is compiled with the app instead.
package io.realm;

import java.util.ArrayList;

/** A list field of a model class. Lists of managed objects hold the stored instances. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
        super();
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(0);
    }
}
