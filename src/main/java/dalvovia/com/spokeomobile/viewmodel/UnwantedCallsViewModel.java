/*
 * Publishes the blocked contacts as LiveData, reloading them from the model on each resume while
 * registered as a lifecycle observer, and calls closeRealm on the model manager when cleared.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.List;

import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.ModelManager;

public class UnwantedCallsViewModel extends BaseViewModel implements LifecycleObserver {

    private final MutableLiveData<List<Contact>> blockedCalls = new MutableLiveData<>();


    public UnwantedCallsViewModel(Application application){
        super(application);
    }

    @Override
    protected void onCleared(){
        super.onCleared();
        ModelManager.getInstance().closeRealm(getApplication());
    }


    public LiveData<List<Contact>> getBlockedCalls(){
        return blockedCalls;
    }

    /**
     * Nothing is loaded until the first resume, so the LiveData has no value before then.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void loadBlockedCalls(){
        blockedCalls.setValue(ModelManager.getBlockedContacts(getApplication(), null));
    }

}
