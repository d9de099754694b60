/*
 * Lists telemarketers from ModelManager and opens a detail screen when one is tapped. The list is
 * reloaded on each resume of the observed lifecycle and published through telemarketers. Clearing
 * the view model closes the Realm that ModelManager holds.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.List;

import dalvovia.com.spokeomobile.activity.profile.TelemarketerViewActivity;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.Person;

public class TelemarketerListViewModel extends BaseViewModel implements LifecycleObserver {
    private final MutableLiveData<List<Contact>> telemarketers = new MutableLiveData<>();

    public TelemarketerListViewModel(Application app) {
        super(app);
    }

    public void onTelemarketerClicked(Contact contact) {
        Person details = contact.getDetails();

        // Only the first phone number is used. A null or empty number list, a null first entry or
        // an empty value text makes the tap do nothing.
        if (details.phoneNumberList() != null && details.phoneNumberList().size() > 0) {
            LabeledValue phone = details.phoneNumberList().get(0);

            if (phone != null && !TextUtils.isEmpty(phone.valueText())) {
                Intent intent = new Intent(getApplication(), TelemarketerViewActivity.class);
                intent.putExtra("phone_number", phone.valueText());
                // The activity is started from the Application context, which Android allows only
                // with FLAG_ACTIVITY_NEW_TASK. NEW_DOCUMENT makes the screen appear as its own
                // entry in recents.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                getApplication().startActivity(intent);
            }
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        ModelManager.getInstance().closeRealm(getApplication());
    }

    public LiveData<List<Contact>> getTelemarketers() {
        return telemarketers;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void loadTelemarketers() {
        // Reloaded on each resume so that changes made while the screen was away are shown.
        telemarketers.setValue(ModelManager.getUniqueTelemarketers(getApplication()));
    }
}
