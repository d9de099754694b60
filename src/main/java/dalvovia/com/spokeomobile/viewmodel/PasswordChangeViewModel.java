/*
 * Sends a password change request and turns its outcome into one-shot events: a success stores the
 * new password and emits passwordEvent, a failure with a server message emits the parsed response,
 * and any other failure or a network error emits errorEvent. The submit button is disabled when
 * the request starts and re-enabled on each outcome, and each outcome is logged to analytics.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.account.ChangePasswordResponse;
import dalvovia.com.spokeomobile.util.Constants;

public class PasswordChangeViewModel extends BaseViewModel {

    private final MutableLiveData<Event<Boolean>> errorEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<ChangePasswordResponse>> responseErrorEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> passwordEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> buttonEnabled = new MutableLiveData<>();

    public PasswordChangeViewModel(Application application){
        super(application);
    }

    public void changePassword(String oldPassword, String newPassword, String verifyPassword){
        buttonEnabled.setValue(false);

        // The success callback captures the new password so that it is saved only after the server
        // accepts the change.
        RestClient.changePassword(oldPassword, newPassword, verifyPassword, getApplication(),
                response -> handleResponse(new ChangePasswordResponse(response), newPassword), error -> onChangePasswordError());
    }


    public LiveData<Boolean> getButtonEnabled(){
        return buttonEnabled;
    }

    public LiveData<Event<Boolean>> getError() {
        return errorEvent;
    }
    public LiveData<Event<ChangePasswordResponse>> getResponseError() {
        return responseErrorEvent;
    }
    public LiveData<Event<Boolean>> getPasswordResult(){
        return passwordEvent;
    }

    void onChangePasswordError(){
        trackPasswordChange(false);

        errorEvent.setValue(new Event<>(true));
        buttonEnabled.setValue(true);
    }

    void handleResponse(ChangePasswordResponse changePasswordResponse, String newPassword){
        trackPasswordChange(changePasswordResponse.isSuccess());

        // Only a successful change overwrites the stored password.
        if(changePasswordResponse.isSuccess()) {
            getSettings().setString(Constants.PrefKey.Password, newPassword);
            passwordEvent.setValue(new Event<>(true));
        } else if(!TextUtils.isEmpty(changePasswordResponse.getMessage())) {
            responseErrorEvent.setValue(new Event<>(changePasswordResponse));
        } else {
            errorEvent.setValue(new Event<>(true));
        }

        buttonEnabled.setValue(true);
    }

    void trackPasswordChange(boolean success){
        if(getAnalytics() != null) {
            Bundle bundle = new Bundle();
            // The outcome is logged as the string true or false.
            bundle.putString("success", String.valueOf(success));

            getAnalytics().logEvent("change_password", bundle);
        }
    }
}
