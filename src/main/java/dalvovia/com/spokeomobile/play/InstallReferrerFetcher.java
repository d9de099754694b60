/*
 * Reads the Play install referrer once and stores it in settings under the InstallReferrer key.
 * startReferrerFetch connects only while that setting is empty, and it keeps the settings for the
 * asynchronous setup callback. The callback stores the referrer or "not supported" and then closes
 * the connection. A service disconnect drops both references so that a late callback does nothing.
 */
package dalvovia.com.spokeomobile.play;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.util.Constants.PrefKey;

public class InstallReferrerFetcher implements InstallReferrerStateListener {

    /**
     * Shared instance, so the client and settings fields hold at most one fetch at a time.
     */
    private static InstallReferrerFetcher instance;
    private InstallReferrerClient client;
    private SettingsManager settings;

    private InstallReferrerFetcher() {
    }

    public static InstallReferrerFetcher getInstance() {
        if (instance == null) {
            instance = new InstallReferrerFetcher();
        }
        return instance;
    }

    public void startReferrerFetch(Context context, SettingsManager settings) {
        // Any stored value, including the "not supported" marker, stops later fetches.
        if (TextUtils.isEmpty(settings.getString(PrefKey.InstallReferrer))) {
            this.settings = settings;
            client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(this);
        }
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Both are null after a disconnect, which makes a late callback a no-op.
        if (settings != null && client != null) {
            // Codes other than OK and FEATURE_NOT_SUPPORTED store nothing, so the next start tries
            // again.
            switch (responseCode) {
                case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                    settings.setString(PrefKey.InstallReferrer, "not supported");
                    break;
                case InstallReferrerClient.InstallReferrerResponse.OK:
                    try {
                        settings.setString(PrefKey.InstallReferrer, client.getInstallReferrer().getInstallReferrer());
                    } catch (RemoteException e) {
                        Log.w("InstallReferrer", e);
                        // A failed read is stored as the marker so it is not retried on the next
                        // start.
                        settings.setString(PrefKey.InstallReferrer, "not supported");
                    }
                    break;
            }
            // The connection is closed for every response code, including ones that store nothing.
            client.endConnection();
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Clearing both fields lets a later startReferrerFetch set them again.
        client = null;
        settings = null;
    }
}
