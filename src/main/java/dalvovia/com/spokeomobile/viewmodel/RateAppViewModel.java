/*
 * Opens this app's store page, using a market link when the package com.android.vending is
 * installed and a web link otherwise.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

public class RateAppViewModel extends BaseViewModel {

    public RateAppViewModel(Application application) {
        super(application);
    }

    public void openAppStore() {
        String appURI = getApplication().getPackageName();

        try {
            getApplication().getPackageManager().getPackageInfo("com.android.vending", 0);
            appURI = "market://details?id=" + appURI;
        } catch (Exception e) {
            appURI = "https://play.google.com/store/apps/details?id=" + appURI;
        }

        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appURI));
        playStoreIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent is started from the application
        // context, not an activity.
        playStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);


        getApplication().startActivity(playStoreIntent);
    }
}
