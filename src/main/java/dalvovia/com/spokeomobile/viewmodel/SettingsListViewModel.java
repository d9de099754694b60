/*
 * Handles taps and switch changes on a settings list and keeps the billing client connected for
 * the upgrade entry. Taps become navigation intents wrapped in Events, or an upgradeEvent when
 * buying is not possible. Switch changes update the item, write its preference and log an
 * analytics event. The billing connection is opened on each resume and ended on each pause of the
 * observed lifecycle, so canPurchase is asked between those two calls.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import dalvovia.com.spokeomobile.activity.profile.BillingActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;
import dalvovia.com.spokeomobile.play.BillingManager;

public class SettingsListViewModel extends BaseViewModel implements LifecycleObserver {
    private final MutableLiveData<Event<Intent>> navigationEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> upgradeEvent = new MutableLiveData<>();
    /**
     * A shared instance fetched with the Application; this view model only starts and ends its
     * connection.
     */
    private BillingManager billingManager;


    public SettingsListViewModel(Application app) {
        super(app);
        this.billingManager = BillingManager.getInstance(app);
    }

    public void onSettingClicked(SettingsItem item) {
        // Item types other than link, activity and upgradeLink fall through with no effect.
        switch (item.getType()) {
            case link:
                Intent webIntent = new Intent(getApplication(), WebViewActivity.class);
                webIntent.putExtra("title_text", item.getTitle());
                // A link item's on text doubles as the page URL for WebViewActivity.
                webIntent.putExtra("direct_url", item.getOnText());
                navigationEvent.setValue(new Event<>(webIntent));
                break;
            case activity:
                Intent activityIntent = new Intent(getApplication(), item.getActivityClass());
                navigationEvent.setValue(new Event<>(activityIntent));
                break;
            case upgradeLink:
                if (billingManager.canPurchase()) {
                    Intent upgradeIntent = new Intent(getApplication(), BillingActivity.class);
                    navigationEvent.setValue(new Event<>(upgradeIntent));
                } else {
                    upgradeEvent.setValue(new Event<>(true));
                }
                break;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    protected void close() {
        this.billingManager.endConnection();
    }

    public LiveData<Event<Boolean>> getUpgradeEvent() {
        return this.upgradeEvent;
    }

    public LiveData<Event<Intent>> getNavigationEvent() {
        return navigationEvent;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void open() {
        this.billingManager.initialize();
    }

    public void onSettingToggled(SettingsItem item, boolean isChecked) {
        // The item's own state is flipped from its current value, while the preference is written
        // from isChecked.
        item.setChecked(!item.isChecked());
        getSettings().writeFlag(item.getKey(), isChecked);
        Bundle params = new Bundle();
        // The analytics key is the title with spaces and hyphens turned into underscores, so a
        // title Wi-Fi only logs Wi_Fi_only with true or false.
        params.putString(item.getTitle().replaceAll("[ -]", "_"), String.valueOf(isChecked));
        getAnalytics().logEvent("SettingsChanged", params);
    }
}
