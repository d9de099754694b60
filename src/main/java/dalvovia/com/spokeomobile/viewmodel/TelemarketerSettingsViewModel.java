/*
 * Builds the telemarketer settings rows, a block-all toggle tied to its preference and a row that
 * opens the telemarketer list and shows the current count, and refreshes that count on each
 * resume. The list row is kept in a field so that updateCount can rewrite its text and signal the
 * view through countEvent. When the view model is cleared, it calls closeRealm on the model
 * manager.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;
import dalvovia.com.spokeomobile.activity.settings.TelemarketerListActivity;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.Constants;

public class TelemarketerSettingsViewModel extends BaseViewModel implements LifecycleObserver {

    private final MutableLiveData<Event<Boolean>> countEvent = new MutableLiveData<>();
    private SettingsItem telemarketerItem;

    public TelemarketerSettingsViewModel(Application application){
        super(application);
    }

    @Override
    protected void onCleared(){
        super.onCleared();
        ModelManager.getInstance().closeRealm(getApplication());
    }

    public LiveData<Event<Boolean>> getCountEvent(){
        return countEvent;
    }

    public List<SettingsItem> getSettingsItems(){
        List<SettingsItem> list = new ArrayList<>();
        SettingsItem telemarketerSettingsItem = new SettingsItem(getString(R.string.telemarketer_settings_block), getString(R.string.telemarketer_settings_block_on), SettingsItem.ItemType.toggle);
        // The toggle shows the stored flag and carries the preference key it belongs to, with
        // separate on and off texts for each state.
        telemarketerSettingsItem.setCheckedFlag(getSettings().getFlag(Constants.PrefKey.BlockAllTelemarketers));
        telemarketerSettingsItem.setKey(Constants.PrefKey.BlockAllTelemarketers);
        telemarketerSettingsItem.setOffText(getString(R.string.telemarketer_settings_block_off));
        list.add(telemarketerSettingsItem);

        long telemarketerCount = ModelManager.countTelemarketers(getApplication());
        // The count is inserted into the list_count resource through getFormattedString.
        telemarketerItem = new SettingsItem(getString(R.string.telemarketer_settings_list), getFormattedString(R.string.telemarketer_settings_list_count, telemarketerCount), SettingsItem.ItemType.activity);
        telemarketerItem.showArrow();
        telemarketerItem.setActivityClass(TelemarketerListActivity.class);
        list.add(telemarketerItem);
        return list;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void updateCount(){
        // Does nothing until getSettingsItems has built the list row.
        if(telemarketerItem != null) {
            telemarketerItem.setOnText(getFormattedString(R.string.telemarketer_settings_list_count, ModelManager.countTelemarketers(getApplication())));
            // The event carries no data; it only tells the view that the row text changed.
            countEvent.setValue(new Event<>(true));
        }
    }

}
