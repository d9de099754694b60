/*
 * Declares three callbacks an implementer receives: sync finished, state changed with an
 * address-book-import flag, and refresh.
 */
package dalvovia.com.spokeomobile.util;

public interface SyncCallback {

    void onSyncFinished();

    void onStateChanged(boolean isAddressBookImport);

    void onRefresh();
}
