package dalvovia.com.spokeomobile.activity.contacts.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Log;

import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.api.NetworkApi;

/**
 * Watches the device contacts while ContactsActivity runs (it starts and stops this service). A
 * change is handed on as a pending contacts sync, which ContactsActivity runs on its next resume,
 * and marks the address book the service holds as out of date, so the sync sends it again.
 */
public class ContactChangeService extends Service {
    private static final String TAG = "ContactChangeService";

    private ContentObserver contactObserver;

    /**
     * One change reported by the contacts provider.
     */
    static class ContactChangeRequest {
        final Uri uri;

        ContactChangeRequest(Uri uri) {
            this.uri = uri;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                handleChange(new ContactChangeRequest(uri));
            }
        };
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    private void handleChange(ContactChangeRequest request) {
        Log.d(TAG, "contacts changed: " + request.uri);
        ContactsActivity.pendingContactsSync = true;
        NetworkApi.contactsImported = false;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(contactObserver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
