// Stand-in for Play services SafetyNet (com.google.android.gms:play-services-safetynet): the real
// client needs Google Play services on a device. This one answers reCAPTCHA at once with a token
// through a real play-services-tasks Task, so the login request goes out.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String tokenResult;

        RecaptchaTokenResponse(String tokenResult) {
            this.tokenResult = tokenResult;
        }

        public String getTokenResult() {
            return tokenResult;
        }
    }
}
