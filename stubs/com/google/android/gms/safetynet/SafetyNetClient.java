// Stand-in for Play services SafetyNet (com.google.android.gms:play-services-safetynet): the real
// client needs Google Play services on a device. This one answers reCAPTCHA at once with a token
// through a real play-services-tasks Task, so the login request goes out.
package com.google.android.gms.safetynet;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class SafetyNetClient {
    SafetyNetClient() {
    }

    /** Completes with a new opaque token for the site key (there is no user challenge here). */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        return Tasks.forResult(new SafetyNetApi.RecaptchaTokenResponse(UUID.randomUUID().toString()));
    }
}
