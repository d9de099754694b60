// Stand-in for Crashlytics (com.crashlytics.sdk.android), which no repository serves: the log
// call the app makes goes to android.util.Log instead of a crash-reporting service.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
