/*
 * Decides whether to send the user to the upgrade screen. Each entry point records or rechecks a
 * state in ApiEndpoints and returns whether isDebugOverride holds. When it does, UpgradeActivity
 * is launched as the only activity in a new task.
 */
package dalvovia.com.spokeomobile.util;

import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkResponse;

import dalvovia.com.spokeomobile.activity.upgrade.UpgradeActivity;
import dalvovia.com.spokeomobile.api.ApiEndpoints;

public class UpgradeHelper {

    public static boolean applyUpgradeCode(Context context, int code) {
        // The code is stored first, so the check that follows sees it; whether a given code makes
        // isDebugOverride true is decided in ApiEndpoints.
        ApiEndpoints.setUpgradeRequired(code);
        return checkUpgradeRequired(context);
    }

    public static boolean checkUpgradeRequired(Context context) {
        if (ApiEndpoints.isDebugOverride()) {
            launchUpgradeActivity(context);
        }
        // The flag is read a second time for the return value rather than reusing the first read.
        return ApiEndpoints.isDebugOverride();
    }

    public static boolean applyUpgradeResponse(Context context, NetworkResponse response) {
        // With no response nothing is recorded, and only the current state is checked.
        if (response != null) {
            return applyUpgradeCode(context, response.statusCode);
        } else {
            return checkUpgradeRequired(context);
        }
    }

    public static void launchUpgradeActivity(Context context) {
        Intent intent = new Intent(context, UpgradeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
