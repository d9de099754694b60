/*
 * Drives the FCRA survey screen. On create it fetches the selectable options; on submit it posts
 * the user's choices and routes to the next screen by the server's verdict. Results go out through
 * LiveData: fcraOptions on a good load, loadFailed and submitFailed on request errors, and
 * nextActivity for the class to open. The requests also persist settings flags:
 * GetFCRAOptionsFailed after a load and FCRAViolated after a verdict. A submit logs an fcra_submit
 * analytics event whatever the outcome.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.volley.VolleyLog;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;

import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.signup.AccountTerminatedActivity;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.JsonUtils;

public class FCRAViewModel extends BaseViewModel implements LifecycleObserver {
    final private MutableLiveData<Boolean> newSignUp = new MutableLiveData<>();
    /**
     * Options arrive ordered by key, since a TreeMap sorts its String keys naturally.
     */
    final private MutableLiveData<TreeMap<String, String>> fcraOptions = new MutableLiveData<>();
    final private MutableLiveData<Class> nextActivity = new MutableLiveData<>();
    final private MutableLiveData<Boolean> loadFailed = new MutableLiveData<>();
    final private MutableLiveData<Boolean> submitFailed = new MutableLiveData<>();

    public FCRAViewModel(Application app) {
        super(app);
    }

    public void readArguments(Bundle arguments) {
        // A null bundle and a missing new_sign_up key both give false, so newSignUp holds a
        // non-null value after this call.
        newSignUp.setValue(arguments != null && arguments.getBoolean("new_sign_up"));
    }

    public LiveData<Boolean> getLoadFailed() {
        return loadFailed;
    }

    public LiveData<Boolean> getNewSignUp() {
        return newSignUp;
    }

    public MutableLiveData<TreeMap<String, String>> getFcraOptions() {
        return fcraOptions;
    }

    public MutableLiveData<Class> getNextActivity() {
        return nextActivity;
    }

    public LiveData<Boolean> getSubmitFailed() {
        return submitFailed;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void loadOptions() {
        RestClient.getFcraOptions(this.getApplication(), response -> {
            Log.d("getFCRA success! => ", response.toString());
            try {
                // The failure flag is cleared before parsing. A response that fails to convert
                // therefore still clears it, yet publishes neither options nor loadFailed.
                getSettings().writeFlag(Constants.PrefKey.GetFCRAOptionsFailed, false);
                fcraOptions.setValue(JsonUtils.toSortedMap(response));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            VolleyLog.e("getFCRA error! => ", "Error: " + error.getMessage());
            // The error path persists the failure flag and also raises loadFailed; fcraOptions
            // keeps whatever it held before.
            getSettings().writeFlag(Constants.PrefKey.GetFCRAOptionsFailed, true);
            loadFailed.setValue(true);
        });
    }

    /**
     * selectedList is read again inside both callbacks for the analytics text, so changing it
     * before the reply arrives changes what is logged.
     */
    public void submitFcra(final ArrayList<Integer> selectedList, String otherText) {
        RestClient.submitFcraSurvey(selectedList, otherText, this.getApplication(), response -> {
            Log.d("submitFCRA success! => ", response.toString());
            try {
                Bundle params = new Bundle();
                params.putString("success", String.valueOf(true));
                params.putString("selections", selectedList.toString());
                // A missing valid_fcra makes getString throw here. No analytics event is logged
                // then and no next screen is chosen; the exception is only printed.
                params.putString("valid_fcra", response.getString("valid_fcra"));
                getAnalytics().logEvent("fcra_submit", params);
                // Boolean.parseBoolean counts only a case-insensitive true as valid. Any other
                // text, such as yes or 1, routes to termination.
                this.handleFcraResult(Boolean.parseBoolean(response.getString("valid_fcra")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
            Log.d("submitFCRA failure! => ", error.toString());
            Bundle params = new Bundle();
            params.putString("success", String.valueOf(false));
            params.putString("selections", selectedList.toString());
            params.putString("error", error.toString());
            getAnalytics().logEvent("fcra_submit", params);
            submitFailed.setValue(true);
        });
    }

    void handleFcraResult(boolean valid) {
        // FCRAViolated is stored as the inverse of valid before navigation is published. True
        // routes to ContactsActivity with the flag false; false routes to
        // AccountTerminatedActivity with it true.
        getSettings().writeFlag(Constants.PrefKey.FCRAViolated, !valid);
        if (valid)
            nextActivity.setValue(ContactsActivity.class);
        else
            nextActivity.setValue(AccountTerminatedActivity.class);
    }
}
