package dalvovia.com.spokeomobile.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;

/**
 * Utility methods for opening URLs.
 */
public class UrlUtils {
    /**
     * Open URL in an external browser.
     *
     * @param context the context which generates the intent (Activity context generally).
     * @param url the URL to open.
     *
     * @return true if success opening the URL, otherwise false.
     */
    public static boolean openUrl(Context context, String url) {
        // Returns false without a toast, since there is no context to show one with.
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Checking for a handler first avoids the exception startActivity throws when no app can
        // view the URL. The user sees a toast instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
            return true;
        }
        else {
            Toast toast = Toast.makeText(context,
                                         context.getString(R.string.cannot_complete_task),
                                         Toast.LENGTH_LONG);
            toast.show();
            return false;
        }
    }

    /**
     * Open browser to upgrade page.
     *
     * @param context the Activity context.
     * @param settings the user's settings.
     *
     * @return true on success, otherwise false.
     */
    public static boolean openUpgradePage(Context context, SettingsManager settings) {
        return openUrl(context, "https://" + ApiEndpoints.getHost() + "/login?url=http://" +
                ApiEndpoints.getHost() + "/purchase%3Fproduct_upgrade%3D1&email=" +
                Uri.encode(settings.getString(Constants.PrefKey.Username)) +
                "&" + AppUtils.getAnalyticsQuery());
    }
}
