/*
 * Sends analytics to Firebase Analytics and Crashlytics. The constructor turns collection on and
 * sets the user id from SettingsManager. The event helpers each build a Bundle and pass it to
 * logEvent, which is the only place that calls analytics.logEvent. trackContactAndCallCounts reads
 * the static call counters in CallLogUtils, so those counters must be filled before they are
 * reported.
 */
package dalvovia.com.spokeomobile.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.ModelManager;

public class AnalyticsUtils {

    private final FirebaseAnalytics analytics;

    /**
     * Collection is enabled on every construction. The user id is applied only when the encoded id
     * is non-empty, because setUserId filters empty values.
     */
    public AnalyticsUtils(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
        analytics.setAnalyticsCollectionEnabled(true);
        setUserId(new SettingsManager(context).getEncodedUserId());
    }

    public void trackScreen(Activity context, String screen) {
        trackScreenWithClass(context, screen, null);
    }

    /**
     * A null or empty id returns early, so no call reaches analytics for it.
     */
    public void setUserId(String userId) {
        if (TextUtils.isEmpty(userId))
            return;
        analytics.setUserId(userId);
    }

    /**
     * Failures in either call are logged as a warning and not rethrown, so a tracking error never
     * reaches the screen that called this method.
     */
    public void trackScreenWithClass(Activity context, String screen, String name) {
        try {
            analytics.setCurrentScreen(context, screen, name);
            Crashlytics.log(Log.INFO, "Screen Viewed ->", screen);
        } catch (Exception e) {
            Log.w("AnalyticsUtils", e);
        }
    }

    public void trackEvent(String event) {
        logEvent(event, new Bundle());
    }

    public void logEvent(final String event, Bundle bundle) {
        // The bundle must be non-null: toString runs before the try, so a null bundle throws
        // outside the catch.
        Log.d("AnalyticsUtils", "fireEvent: " + event + " with bundle: " + bundle.toString());
        try {
            analytics.logEvent(event, bundle);
        } catch (Exception e) {
            Log.w("AnalyticsUtils", e);
        }
    }

    public void trackCategoryEvent(String event, String category) {
        Bundle bundle = new Bundle();
        bundle.putString("Category", category);
        logEvent(event, bundle);
    }

    /**
     * The category goes under the "Category" key, as in trackCategoryEvent, with the number added
     * under "Value".
     */
    public void trackValueEvent(String event, String category, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("Category", category);
        bundle.putInt("Value", value);
        logEvent(event, bundle);
    }

    public void trackContactAndCallCounts(Context context) {
        Bundle bundle = new Bundle();
        // The contact list size is always sent. The call counts are added only when the call log
        // permission is granted.
        bundle.putInt("Contact_List_Size", ModelManager.getAllContactNumbers(context, false).size());

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // The counters are static. If no sync has run yet, one is run here, which resets and
            // refills them. Otherwise the values left by the earlier sync or cursor import are
            // reported as they stand.
            if (!CallLogUtils.callLogLoaded) {
                CallLogUtils.syncCallLog(context);
            }
            bundle.putInt("Incoming_Calls", CallLogUtils.incomingCalls);
            bundle.putInt("Missing_Calls", CallLogUtils.missedCalls);
            bundle.putInt("Outbound_Calls", CallLogUtils.outboundCalls);
        }

        logEvent("Count", bundle);
    }
}
