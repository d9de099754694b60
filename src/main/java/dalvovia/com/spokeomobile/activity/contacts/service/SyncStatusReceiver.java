/*
 * Turns broadcast intents into calls on a SyncStatusListener that is supplied once at
 * construction. Intents with ContactSyncService's action are switched on their serialized status
 * extra to the start, progress or finish callback. A second action, matched by a literal string,
 * reports that the blocked list was updated. Intents with any other action are ignored.
 */
package dalvovia.com.spokeomobile.activity.contacts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncStatusReceiver extends BroadcastReceiver {

    /**
     * May be null, in which case onReceive drops every broadcast instead of failing.
     */
    private final SyncStatusListener listener;

    public SyncStatusReceiver(SyncStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null || intent == null) return;
        if (ContactSyncService.ACTION.equals(intent.getAction())) {
            ContactSyncService.SyncStatus status = (ContactSyncService.SyncStatus) intent.getSerializableExtra(ContactSyncService.EXTRA_STATUS);
            switch (status) {
                case Started: {
                    listener.onStarted();
                    break;
                }
                case Progress: {
                    // Progress falls back to 0 when the intent carries no EXTRA_PROGRESS value.
                    int progress = intent.getIntExtra(ContactSyncService.EXTRA_PROGRESS, 0);
                    listener.onProgress(progress);
                    break;
                }
                case Finished: {
                    listener.onFinished();
                    break;
                }
                // Any other status value produces no callback.
                default:
                    break;
            }
        } else if ("BLOCKED_LIST_UPDATE_COMPLETE".equals(intent.getAction())) {
            // The action is compared as a literal string, so senders must use exactly this text.
            listener.onBlockedListUpdated();
        }
    }

    public interface SyncStatusListener {
        /**
         * Called when the sync starts
         */
        void onStarted();

        /**
         * Called when the sync makes progress
         * @param progress the reported sync progress
         */
        void onProgress(int progress);

        /**
         * Called when the sync finishes
         */
        void onFinished();

        /**
         * Called for the BLOCKED_LIST_UPDATE_COMPLETE broadcast, which carries no data.
         */
        void onBlockedListUpdated();
    }

}
