/*
 * Collects static helpers used across the app: converting dp to pixels, reading the app's first
 * signing certificate as a lowercase hex SHA-1 and its version name, and checking whether an
 * intent targets WebViewActivity on a device without WebView. It also logs out by wiping local
 * data, settings, the REST session and static load flags. logOutAndShowSignin runs that logout and
 * then opens sign in as the only activity.
 */
package dalvovia.com.spokeomobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.contacts.service.ContactSyncService;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsAdapter;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.api.NetworkApi;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.ModelManager;

public final class AppUtils {

    /**
     * Converts dp to pixel
     *
     * @param context Context to be used to get resources
     * @param dp The dp to be converted to pixels
     * @return pixel value
     */
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel; for example, 16 dp at density 2.75 gives 44.0, so 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    @SuppressLint("PackageManagerGetSignatures")
    public static String getAppSignature(Context context) {
        // Stays null when the package lookup fails, no signatures are present, or hashing is
        // unavailable.
        String signature = null;
        try {
            final PackageManager pm = context.getPackageManager();
            final PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo != null && packageInfo.signatures != null && packageInfo.signatures.length != 0) {
                // Only the first signer is hashed when several are listed.
                final Signature firstSignature = packageInfo.signatures[0];
                if (firstSignature != null) {
                    signature = hashSignature(firstSignature);
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return signature;
    }

    /**
     * Gets the version name of the application
     *
     * @param context Context to be used to get resources
     * @return application version name
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(SettingsAdapter.class.getSimpleName(), e);
            // An empty string, not null, is returned when the package cannot be found.
            return "";
        }
    }


    public static void logOutAndShowSignin(Context context) {
        logOut(context);
        Intent i = new Intent(context, SigninActivity.class);
        // CLEAR_TASK with NEW_TASK drops the existing back stack. NEW_TASK also lets a
        // non-activity context, such as the application context BillingManager passes, start the
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * @return Whether the device lacks the WebView system feature.
     */
    private static boolean lacksWebView(Context context) {
        // Both branches run the same feature check, so the result does not depend on SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return !context.getPackageManager().hasSystemFeature("android.software.webview");
        } else {
            return !context.getPackageManager().hasSystemFeature("android.software.webview");
        }
    }


    public static boolean isWebViewIntent(Intent intent, Context context) {
        if (intent.getComponent() != null && context != null) {
            String className = intent.getComponent().getClassName();
            // True only when the intent names WebViewActivity and the device lacks WebView;
            // implicit intents and a null context give false.
            return className.equals(WebViewActivity.class.getName()) && lacksWebView(context);
        } else {
            return false;
        }
    }

    public static void logOut(Context context) {
        try {
            // A failure deleting the database is only logged, so the rest of the logout still
            // runs.
            ModelManager.deleteRealmDatabase(context, ModelManager.getInstance().openRealm(context));
        } catch (Exception e) {
            Log.e("doLogOut", e.toString());
        }
        SettingsManager settingsManager = new SettingsManager(context);
        // Settings are cleared before the REST logout and the flag resets.
        settingsManager.clear();

        RestClient.logout(context);
        CallLogUtils.resetCallCounts();
        // These static flags are reset so that the next sign-in loads call logs, contacts and
        // lookup keys again and restarts the first sync.
        CallLogUtils.callLogLoaded = false;
        NetworkApi.contactsImported = false;
        ContactsUtils.lookupKeysLoaded = false;
        context.stopService(new Intent(context, ContactSyncService.class));
        ModelManager.cancelSync();
        ContactsActivity.initialSyncStarted = false;
        ContactsActivity.selectedTabIndex = 0;
    }

    private static String hashSignature(final Signature signature) {
        final byte[] signatureBytes = signature.toByteArray();

        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            // A SHA-1 digest is 20 bytes, so the result is 40 lowercase hex characters; null if
            // SHA-1 is unavailable.
            return BaseEncoding.base16().lowerCase().encode(sha1.digest(signatureBytes));
        } catch (final NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String getAnalyticsQuery() {
        // Returns a fixed query string that starts with "?"; nothing is looked up.
        return "?g=name_android_2.4.10";
    }
}
