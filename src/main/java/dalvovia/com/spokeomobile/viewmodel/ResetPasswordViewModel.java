/*
 * Backs the password reset screen. resetPassword sends the email through RestClient, holds
 * inProgress true while the request runs, and reports the result as an Event in successEvent or
 * errorEvent. When the observed lifecycle is created, keyboardTrigger is raised.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import dalvovia.com.spokeomobile.api.RestClient;

public class ResetPasswordViewModel extends BaseViewModel implements LifecycleObserver {
    /**
     * Each outcome is set as a new Event instance even though the payload is always true, so every
     * attempt gives observers a fresh value.
     */
    private final MutableLiveData<Event<Boolean>> successEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> errorEvent = new MutableLiveData<>();
    private final MutableLiveData<Boolean> inProgress = new MutableLiveData<>();
    private final MutableLiveData<Boolean> keyboardTrigger = new MutableLiveData<>();

    public ResetPasswordViewModel(Application app) {
        super(app);
    }

    public void resetPassword(String email) {
        // The email is passed on unchecked. Both callbacks end inProgress; the two events
        // report the outcome.
        inProgress.setValue(true);
        RestClient.resetPassword(email, this.getApplication(),
                response -> { inProgress.setValue(false); successEvent.setValue(new Event<>(true)); },
                error -> { inProgress.setValue(false); errorEvent.setValue(new Event<>(true)); });
    }

    public MutableLiveData<Event<Boolean>> getErrorEvent() {
        return errorEvent;
    }

    public MutableLiveData<Boolean> getKeyboardTrigger() {
        return keyboardTrigger;
    }

    public MutableLiveData<Boolean> getInProgress() {
        return inProgress;
    }

    public MutableLiveData<Event<Boolean>> getSuccessEvent() {
        return successEvent;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void showDelayedKeyboard() {
        keyboardTrigger.setValue(true);
    }
}
