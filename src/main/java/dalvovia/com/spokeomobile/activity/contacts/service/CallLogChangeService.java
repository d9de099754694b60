package dalvovia.com.spokeomobile.activity.contacts.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.CallLog;
import android.util.Log;

import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.util.CallLogUtils;

/**
 * Watches the device call log while ContactsActivity runs (it starts and stops this service). New
 * calls are copied into the stored call log at once, and ContactsActivity checks the newest call
 * on its next resume.
 */
public class CallLogChangeService extends Service {
    private static final String TAG = "CallLogChangeService";

    private ContentObserver callLogObserver;

    @Override
    public void onCreate() {
        super.onCreate();
        final Context context = getApplicationContext();
        callLogObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.d(TAG, "call log changed: " + uri);
                AsyncTask.execute(() -> {
                    CallLogUtils.syncCallLog(context);
                    ContactsActivity.pendingCallLogRefresh = true;
                });
            }
        };
        getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, true, callLogObserver);
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(callLogObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
