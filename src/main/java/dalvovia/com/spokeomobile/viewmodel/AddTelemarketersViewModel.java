/*
 * Supplies the telemarketer picker with the device's recent calls, grouped by ModelManager and
 * filtered with FilterTelemarketers, plus the time and date formatters its rows use. The owner
 * registers it as a lifecycle observer, so the list is rebuilt on every resume. Clearing the view
 * model closes the Realm held by ModelManager.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import dalvovia.com.spokeomobile.activity.contacts.CallLogAdapter;
import dalvovia.com.spokeomobile.activity.contacts.CountedContact;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.Constants;

public class AddTelemarketersViewModel extends BaseViewModel implements LifecycleObserver {
    private final MutableLiveData<List<CountedContact>> callLogs = new MutableLiveData<>();
    /**
     * Shared formatters give text such as 3:07 PM in the default locale. SimpleDateFormat is not
     * thread-safe, so they suit binding on the main thread.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d", Locale.getDefault());

    public AddTelemarketersViewModel(Application application) {
        super(application);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        ModelManager.getInstance().closeRealm(getApplication());
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public LiveData<List<CountedContact>> getCallLogs() {
        return callLogs;
    }

    public SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void loadRecentCalls() {
        // The adapter cache is emptied before the new list is published, so rows bind from the
        // fresh groups and not from entries cached by the last load.
        CallLogAdapter.clearCache();
        callLogs.setValue(ModelManager.getCallGroups(getApplication(), CallLogUtils.CallType.All, Constants.FilterMode.FilterTelemarketers));
    }
}
