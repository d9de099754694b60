/*
 * Validates signup input, sends email, password and install referrer through RestClient, and
 * reports the outcome as LiveData for the signup screen. Validation runs on every call, but a
 * request is sent only when both fields pass and the terms were accepted. On success it saves
 * credentials, sets the session and user ids, logs a sign_up analytics event and posts navigation.
 * On failure it maps the error body to throttle, duplicate-email, server-message or generic-error
 * signals, logging each handled case through recordSignupEvent; signupEnabled is false while the
 * request is in flight.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyLog;

import org.json.JSONException;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.util.UpgradeHelper;

public class SignupViewModel extends BaseViewModel {

    private final MutableLiveData<Boolean> signupEnabled = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> navigateEvent = new MutableLiveData<>();
    /**
     * Carries string resource ids rather than text, unlike passwordError.
     */
    private final MutableLiveData<Event<Integer>> emailError = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> serverError = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> duplicateEmailError = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> passwordError = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> throttled = new MutableLiveData<>();
    private final MutableLiveData<Event<Integer>> genericError = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> emailValid = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> passwordValid = new MutableLiveData<>();


    public SignupViewModel(Application application) {
        super(application);
    }

    public boolean validateEmail(String email, boolean showError) {
        if (TextUtils.isEmpty(email)) {
            if (showError) emailError.setValue(new Event<>(R.string.email_error_empty));
            return false;
        }

        if (!PhoneFormatUtils.isValidEmail(email)) {
            if (showError) emailError.setValue(new Event<>(R.string.email_error));
            return false;
        }

        emailValid.setValue(new Event<>(true));
        return true;
    }

    /**
     * Checks run in order: empty, fewer than 8 characters, then the word password in any case.
     * "pass" fails the length rule, while "PassWord" has 8 characters and fails only the last
     * rule; with showError false no failure posts anything.
     */
    public boolean validatePassword(String password, boolean showError) {
        if (TextUtils.isEmpty(password)) {
            if (showError) passwordError.setValue(new Event<>(getString(R.string.password_error_empty)));
            return false;
        }
        if (password.length() < 8) {
            if (showError) passwordError.setValue(new Event<>(getString(R.string.password_error)));
            return false;
        }
        if (password.equalsIgnoreCase("password")) {
            if (showError) passwordError.setValue(new Event<>(getString(R.string.password_error_password)));
            return false;
        }

        passwordValid.setValue(new Event<>(true));
        return true;
    }

    public void signup(String email, String password, boolean termsOfUseAccepted) {
        boolean isEmailValid = validateEmail(email, true);
        boolean isPasswordValid = validatePassword(password, true);

        // Refused terms still show any field errors from the validators above, but no signal is
        // posted for the terms themselves.
        if (isEmailValid && isPasswordValid && termsOfUseAccepted) {
            signupEnabled.setValue(false);
            Context context = getApplication();

            RestClient.signUp(
                    email,
                    password,
                    DeviceIdUtils.getInstallReferrer(context),
                    context,
                    response -> {
                        Log.d("doSignup success! => ", "response received");
                        signupEnabled.setValue(true);
                        emailValid.setValue(new Event<>(true));
                        passwordValid.setValue(new Event<>(true));

                        getSettings().saveCredentials(email, password);

                        try {
                            String sessionId = response.getString("session_id");
                            // The session id is set before user_id is read, so a reply missing
                            // user_id keeps the session but skips the user id and the success
                            // event.
                            RestClient.getInstanceDefault(context).setSessionId(sessionId);
                            String userId = response.getString("user_id");
                            getSettings().setUserId(userId);
                            getAnalytics().setUserId(userId);
                            recordSignupEvent(true, null);
                        } catch (JSONException e) {
                            Log.w("SignupViewModel", e);
                        }

                        // Posted outside the try, so navigation happens even when session_id or
                        // user_id could not be read.
                        navigateEvent.setValue(new Event<>(true));
                    }, error -> {

                        VolleyLog.e("doSignup error! => ", "Error: " + error.getMessage());
                        NetworkResponse networkResponse = error.networkResponse;
                        // When the helper takes the response, signupEnabled stays false and
                        // nothing else is posted.
                        if (UpgradeHelper.applyUpgradeResponse(context, networkResponse)) {
                            return;
                        }

                        signupEnabled.setValue(true);

                        // When there is no body, or the errors value is null or empty, control
                        // falls through to the generic error with no analytics event.
                        if (networkResponse != null && networkResponse.data != null) {
                            String jsonStr = new String(networkResponse.data);
                            // The errors value is read before the rate-limit check, yet a
                            // throttled reply ignores it and logs the throttle text instead.
                            String errorMessages = RestClient.getJsonValue(jsonStr, "errors");

                            if (ApiEndpoints.isRateLimitedResponse(networkResponse)) {
                                serverError.setValue(new Event<>(true));
                                throttled.setValue(new Event<>(true));
                                recordSignupEvent(false, getString(R.string.signup_error_throttle));
                                return;
                            }

                            // Only the exact text "Email has already been taken" becomes the
                            // duplicate-email signal. Any other non-empty text is shown under the
                            // password with the server flag, and both cases are logged before
                            // returning.
                            if (errorMessages != null && !TextUtils.isEmpty(errorMessages)) {
                                if (errorMessages.equals("Email has already been taken")) {
                                    duplicateEmailError.setValue(new Event<>(true));
                                } else {
                                    serverError.setValue(new Event<>(true));
                                    passwordError.setValue(new Event<>(errorMessages));
                                }

                                recordSignupEvent(false, errorMessages);
                                return;
                            }
                        }

                        // show generic error message if we get here
                        genericError.setValue(new Event<>(R.string.web_view_error_text_one));
                    });
        }
    }


    public LiveData<Boolean> getSignupEnabled() {
        return signupEnabled;
    }

    public LiveData<Event<Boolean>> getNavigateEvent() {
        return navigateEvent;
    }

    public LiveData<Event<Boolean>> getEmailValid() {
        return emailValid;
    }

    public LiveData<Event<Boolean>> getPasswordValid() {
        return passwordValid;
    }

    public LiveData<Event<Integer>> getEmailError() {
        return emailError;
    }

    public LiveData<Event<Boolean>> getDuplicateEmailError() {
        return duplicateEmailError;
    }

    public LiveData<Event<Boolean>> getServerError() {
        return serverError;
    }

    public LiveData<Event<Boolean>> getThrottled() {
        return throttled;
    }

    public LiveData<Event<String>> getPasswordError() {
        return passwordError;
    }

    public LiveData<Event<Integer>> getGenericError() {
        return genericError;
    }

    /**
     * success is stored as the text "true" or "false"; the error key is added only when a message
     * is given.
     */
    private void recordSignupEvent(boolean success, String error) {
        Bundle bundle = new Bundle();
        bundle.putString("success", String.valueOf(success));
        if (error != null) bundle.putString("error", error);
        getAnalytics().logEvent("sign_up", bundle);
    }
}
