/*
 * Validates login input, sends it with a device id and install referrer through RestClient, and
 * turns the reply into LiveData signals for the login screen. On success it saves the credentials,
 * user id and FCRA-required flag in settings, sets the analytics user and the client's session id,
 * then posts a navigation event; getNextActivity later reads the stored flag to pick the next
 * screen. On failure the error body becomes a throttle message, a server or FCRA message under the
 * password, or a generic error resource. Validation and error signals are fresh Events, while
 * loginEnabled is a plain Boolean that brackets the request.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.signup.FCRAActivity;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.util.UpgradeHelper;

public class LoginViewModel extends BaseViewModel {

    /**
     * False while a request is in flight; a callback sets it true again once it handles the reply.
     */
    private final MutableLiveData<Boolean> loginEnabled = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> navigateEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> emailError = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> fcraError = new MutableLiveData<>();
    private final MutableLiveData<Event<String>> passwordError = new MutableLiveData<>();
    private final MutableLiveData<Event<Integer>> genericError = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> emailValid = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> passwordValid = new MutableLiveData<>();


    public LoginViewModel(Application application) {
        super(application);
    }


    /**
     * Both validators run before the check, so empty email and empty password errors are both
     * shown together. If either fails, no request is sent. loginEnabled gets false here and true
     * when a callback finishes, except when the upgrade helper takes the error.
     */
    public void login(String email, String password) {
        boolean isEmailValid = validateEmail(email, true);
        boolean isPasswordValid = validatePassword(password, true);
        if (isEmailValid && isPasswordValid) {
            loginEnabled.setValue(false);
            Context context = getApplication();
            String deviceId = DeviceIdUtils.getGuid(context);
            RestClient.loginWithCaptcha(
                    email,
                    password,
                    deviceId,
                    DeviceIdUtils.getInstallReferrer(context),
                    context, response -> {
                        Log.d("doLogin success! => ", "response received");

                        loginEnabled.setValue(true);
                        emailValid.setValue(new Event<>(true));
                        passwordValid.setValue(new Event<>(true));

                        // Credentials and the FCRAViolated reset are stored before the body is
                        // read, so they persist even when session_id or user_id is missing and the
                        // JSON block throws.
                        getSettings().saveCredentials(email, password);
                        getSettings().setBoolean(Constants.PrefKey.FCRAViolated, false);

                        try {
                            String sessionId = response.getString("session_id");
                            String userId = response.getString("user_id");
                            getSettings().setUserId(userId);
                            // optBoolean yields false when fcra_required is absent, which makes
                            // getNextActivity choose ContactsActivity.
                            getSettings().setBoolean(Constants.PrefKey.FCRARequired, response.optBoolean("fcra_required"));
                            getAnalytics().setUserId(getSettings().getUserId());

                            // getString returns the text "null" for a JSON null, so a null
                            // session_id still stores the user id but sets no session and posts no
                            // navigation event.
                            if (!sessionId.equals("null")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("Login", "Success");
                                getAnalytics().logEvent("login", bundle);
                                RestClient.getInstanceDefault(context).setSessionId(sessionId);
                                navigateEvent.setValue(new Event<>(true));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }, error -> {

                        VolleyLog.e("doLogin error! => ", "Error: " + error.getMessage());
                        NetworkResponse networkResponse = error.networkResponse;
                        // When the helper takes the response, the handler stops here. loginEnabled
                        // stays false and no error is shown.
                        if (UpgradeHelper.applyUpgradeResponse(context, networkResponse)) {
                            return;
                        }
                        loginEnabled.setValue(true);
                        error.printStackTrace();
                        String errorMessage = "";
                        boolean fcraViolated = false;
                        Bundle bundle = new Bundle();
                        bundle.putString("Login", "Error");

                        // Without a body the event is logged with only Login=Error and the generic
                        // error is shown. With a body, the generic error is reached only when no
                        // message is found and fcra_violated is false.
                        if (networkResponse != null && networkResponse.data != null) {
                            try {
                                // getBoolean throws when fcra_violated is missing or not readable
                                // as a boolean, so such a body falls into the catch and the
                                // message comes from getJsonValue on the raw text.
                                JSONObject json = new JSONObject(new String(networkResponse.data));
                                fcraViolated = json.getBoolean("fcra_violated");
                                JSONArray errorsArray = json.getJSONArray("errors");
                                if (errorsArray != null && errorsArray.length() > 0) {
                                    errorMessage = errorsArray.getString(0);
                                }
                            } catch (JSONException e) {
                                String jsonStr = new String(networkResponse.data);
                                errorMessage = RestClient.getJsonValue(jsonStr, "errors");
                                e.printStackTrace();
                            }

                            // The throttle check runs after parsing so the server text can be
                            // logged, and it wins over the FCRA handling below: emailError gets an
                            // empty string and the throttle text goes under the password.
                            if (ApiEndpoints.isRateLimitedResponse(networkResponse)) {
                                bundle.putString("Log", (errorMessage == null ? null : errorMessage.replace(' ', '_')));
                                getAnalytics().logEvent("login", bundle);
                                emailError.setValue(new Event<>(""));
                                passwordError.setValue(new Event<>(getString(R.string.login_error_throttle)));
                                return;
                            }

                            // With an FCRA violation and no server text, the canceled-account
                            // message is shown; with server text, that text is shown here and the
                            // block below only logs it.
                            if (fcraViolated) {
                                if (TextUtils.isEmpty(errorMessage)) {
                                    fcraError.setValue(new Event<>(true));
                                    passwordError.setValue(new Event<>(getString(R.string.account_canceled_message)));
                                    return;
                                }

                                fcraError.setValue(new Event<>(true));
                                passwordError.setValue(new Event<>(errorMessage));
                            } else {
                                emailValid.setValue(new Event<>(true));
                                passwordValid.setValue(new Event<>(true));
                            }

                            // Example: {"fcra_violated":false,"errors":["Bad login"]} marks both
                            // fields valid, raises fcraError, shows "Bad login" under the password
                            // and logs Log as "Bad_login"; the generic error is not reached.
                            if (!TextUtils.isEmpty(errorMessage)) {
                                if (!fcraViolated) {
                                    fcraError.setValue(new Event<>(true));
                                    passwordError.setValue(new Event<>(errorMessage));
                                }
                                bundle.putString("Log", (errorMessage == null ? null : errorMessage.replace(' ', '_')));
                                getAnalytics().logEvent("login", bundle);
                                return;
                            }
                        } else {
                            getAnalytics().logEvent("login", bundle);
                        }

                        // show generic error message if we get here
                        genericError.setValue(new Event<>(R.string.web_view_error_text_one));
                    });
        }
    }

    /**
     * With showError false a failure posts nothing, but a pass still posts emailValid. An empty
     * address fails before the format check.
     */
    public boolean validateEmail(String email, boolean showError) {
        if (TextUtils.isEmpty(email)) {
            if (showError) emailError.setValue(new Event<>(getString(R.string.email_error_empty)));
            return false;
        }

        if (!PhoneFormatUtils.isValidEmail(email)) {
            if (showError) emailError.setValue(new Event<>(getString(R.string.email_error)));
            return false;
        }

        emailValid.setValue(new Event<>(true));
        return true;
    }

    /**
     * Only emptiness is checked, so any non-empty password passes.
     */
    public boolean validatePassword(String password, boolean showError) {
        if (TextUtils.isEmpty(password)) {
            if (showError) passwordError.setValue(new Event<>(getString(R.string.password_error_empty)));
            return false;
        }

        passwordValid.setValue(new Event<>(true));
        return true;
    }

    public LiveData<Event<Boolean>> getEmailValid() {
        return emailValid;
    }

    public LiveData<Event<Boolean>> getPasswordValid() {
        return passwordValid;
    }

    public LiveData<Boolean> getLoginEnabled() {
        return loginEnabled;
    }

    public LiveData<Event<Boolean>> getNavigateEvent() {
        return navigateEvent;
    }

    /**
     * Reads the FCRARequired flag stored by the last successful login.
     */
    public Class<? extends BaseActivity> getNextActivity() {
        return getSettings().getBoolean(Constants.PrefKey.FCRARequired) ? FCRAActivity.class : ContactsActivity.class;
    }

    public LiveData<Event<String>> getEmailError() {
        return emailError;
    }

    public LiveData<Event<Boolean>> getFcraError() {
        return fcraError;
    }

    public LiveData<Event<String>> getPasswordError() {
        return passwordError;
    }

    public LiveData<Event<Integer>> getGenericError() {
        return genericError;
    }
}
