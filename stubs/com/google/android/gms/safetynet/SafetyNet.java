// Stand-in for Play services SafetyNet (com.google.android.gms:play-services-safetynet): the real
// client needs Google Play services on a device. This one answers reCAPTCHA at once with a token
// through a real play-services-tasks Task, so the login request goes out.
package com.google.android.gms.safetynet;

import android.app.Activity;
import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
