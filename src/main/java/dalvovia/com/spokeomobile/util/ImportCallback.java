/*
 * Adds onConnectionsFailed and onAddressBookFailed to SyncCallback; implementers must provide
 * both.
 */
package dalvovia.com.spokeomobile.util;

public interface ImportCallback extends SyncCallback {

    void onConnectionsFailed();

    void onAddressBookFailed();
}
