/*
 * Provides device-level identifiers and checks, read through SettingsManager or the platform: a
 * per-install GUID, a stored install referrer, an OS version string and a runtime permission test.
 * The GUID is generated once and then reused from settings. getGuid is the path that creates and
 * stores it, on first call.
 */
package dalvovia.com.spokeomobile.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.UUID;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;

public class DeviceIdUtils {
    public static String getGuid(Context context) {
        return getOrCreateGuid(context);
    }

    public static String getInstallReferrer(Context context) {
        SettingsManager settingsManager = new SettingsManager(context);
        return settingsManager.getString(Constants.PrefKey.InstallReferrer);
    }

    private static String getOrCreateGuid(Context context) {
        SettingsManager settingsManager = new SettingsManager(context);
        // Both null and empty count as missing. The first call stores a fresh random UUID, and
        // later calls read that stored value back.
        String storedGuid = settingsManager.getString(Constants.PrefKey.GUID);
        if (TextUtils.isEmpty(storedGuid)) {
            storedGuid = UUID.randomUUID().toString();
            settingsManager.setString(Constants.PrefKey.GUID, storedGuid);
        }
        return storedGuid;

    }

    public static String getOsVersion() {
        // The result has the form kernelVersion(incrementalBuildId); if the os.version property is
        // absent, the string starts with "null".
        String result = System.getProperty("os.version");
        String buildId = android.os.Build.VERSION.INCREMENTAL;
        return result + "(" + buildId + ")";
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
