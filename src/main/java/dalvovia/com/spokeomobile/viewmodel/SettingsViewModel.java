/*
 * Builds the main settings list once, in the constructor, and publishes it through settingItems.
 * Toggle rows take their first state from stored flags and write back through onSettingToggled.
 * Link and activity rows become navigation intents in navigationEvent. The unwanted calls row is
 * kept in a field, so each resume recounts blocked contacts via ModelManager, rewrites its
 * subtitle and fires countEvent. Clearing the view model closes the Realm that ModelManager holds.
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

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.UnwantedCallsActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.AboutActivity;
import dalvovia.com.spokeomobile.activity.settings.AccountActivity;
import dalvovia.com.spokeomobile.activity.settings.LegalActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;
import dalvovia.com.spokeomobile.activity.settings.TelemarketerSettingsActivity;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.Constants;

public class SettingsViewModel extends BaseViewModel implements LifecycleObserver {
    private final MutableLiveData<List<SettingsItem>> settingItems = new MutableLiveData<>();
    private final MutableLiveData<Event<Intent>> navigationEvent = new MutableLiveData<>();
    private final MutableLiveData<Event<Boolean>> countEvent = new MutableLiveData<>();
    /**
     * The same object as the row inside the published list, so changing its text changes the row
     * the screen already has.
     */
    private SettingsItem unwantedCallsItem;

    public SettingsViewModel(Application app) {
        super(app);
        buildSettings();
    }

    private void buildSettings() {
        // Order of adds is display order: header, account, unknown calls toggle, telemarketer
        // settings, unwanted calls, the two update toggles, then about, legal, help and logout.
        // Dividers sit between the groups.
        List<SettingsItem> items = new ArrayList<>();

        items.add(new SettingsItem(this.getString(R.string.settings_header), "", SettingsItem.ItemType.header));
        items.add(new SettingsItem(SettingsItem.ItemType.divider));

        SettingsItem accountItem = new SettingsItem(this.getString(R.string.account_title), "", AccountActivity.class, SettingsItem.ItemType.activity);
        accountItem.showArrow();
        items.add(accountItem);

        SettingsItem unknownItem = new SettingsItem(
                this.getString(R.string.settings_unknown),
                this.getString(R.string.settings_unknown_show),
                SettingsItem.ItemType.toggle);
        // A toggle's checked flag comes from the same PrefKey given to setKey, so it reads and
        // writes one preference.
        unknownItem.setCheckedFlag(this.getSettings().readFlag(Constants.PrefKey.UnknownCalls));
        unknownItem.setKey(Constants.PrefKey.UnknownCalls);
        unknownItem.setOffText(this.getString(R.string.settings_unknown_dont));
        items.add(unknownItem);

        SettingsItem telemarketerItem = new SettingsItem(
                this.getString(R.string.telemarketer_settings_title),
                this.getString(R.string.telemarketer_settings_review),
                TelemarketerSettingsActivity.class,
                SettingsItem.ItemType.activity);
        telemarketerItem.showArrow();
        items.add(telemarketerItem);

        // The subtitle is a formatted count of blocked contacts, computed here and refreshed by
        // updateCount.
        unwantedCallsItem = new SettingsItem(
                this.getString(R.string.settings_unwanted),
                getFormattedString(R.string.settings_unwanted_count, ModelManager.countBlockedContacts(getApplication())),
                SettingsItem.ItemType.activity);
        // This constructor form takes no activity class, so it is set afterwards; onSettingClicked
        // reads it to build the intent.
        unwantedCallsItem.setActivityClass(UnwantedCallsActivity.class);
        unwantedCallsItem.showArrow();
        items.add(unwantedCallsItem);

        SettingsItem contactUpdatesItem = new SettingsItem(
                this.getString(R.string.settings_update_option),
                this.getString(R.string.settings_update_contact),
                SettingsItem.ItemType.toggle);
        contactUpdatesItem.setOffText(this.getString(R.string.settings_update_all));
        contactUpdatesItem.setCheckedFlag(this.getSettings().readFlag(Constants.PrefKey.ContactsUpdatesOnly));
        contactUpdatesItem.setKey(Constants.PrefKey.ContactsUpdatesOnly);
        items.add(contactUpdatesItem);

        SettingsItem wifiItem = new SettingsItem(
                this.getString(R.string.settings_update),
                this.getString(R.string.settings_update_wifi),
                SettingsItem.ItemType.toggle);
        wifiItem.setOffText(this.getString(R.string.settings_update_any));
        wifiItem.setCheckedFlag(this.getSettings().readFlag(Constants.PrefKey.WifiOnly));
        wifiItem.setKey(Constants.PrefKey.WifiOnly);
        items.add(wifiItem);

        items.add(new SettingsItem(SettingsItem.ItemType.divider));

        items.add(new SettingsItem(this.getString(R.string.about_title), "", AboutActivity.class, SettingsItem.ItemType.activity));
        items.add(new SettingsItem(this.getString(R.string.legal_title), "", LegalActivity.class, SettingsItem.ItemType.activity));
        // The help URL is the link string with the analytics query appended; as a link item it
        // opens in WebViewActivity.
        items.add(new SettingsItem(this.getString(R.string.settings_help),
                        this.getString(R.string.settings_help_link) + AppUtils.getAnalyticsQuery(),
                        SettingsItem.ItemType.link));
        items.add(new SettingsItem(SettingsItem.ItemType.divider));
        // The logout row carries no text, and onSettingClicked does nothing for it.
        items.add(new SettingsItem("", "", SettingsItem.ItemType.logout));

        settingItems.setValue(items);
    }

    public void onSettingClicked(SettingsItem item) {
        // Only link and activity items navigate. Header, divider, toggle and logout taps are
        // ignored here.
        if (item.getType() == SettingsItem.ItemType.link) {
            Intent webIntent = new Intent(getApplication(), WebViewActivity.class);
            webIntent.putExtra("title_text", item.getTitle());
            webIntent.putExtra("direct_url", item.getOnText());
            navigationEvent.setValue(new Event<>(webIntent));
        } else if (item.getType() == SettingsItem.ItemType.activity) {
            Intent activityIntent = new Intent(getApplication(), item.getActivityClass());
            navigationEvent.setValue(new Event<>(activityIntent));
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        ModelManager.getInstance().closeRealm(getApplication());
    }

    public LiveData<Event<Intent>> getNavigationEvent() {
        return navigationEvent;
    }

    public LiveData<List<SettingsItem>> getSettingItems() {
        return settingItems;
    }

    public LiveData<Event<Boolean>> getCountEvent() {
        return countEvent;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    protected void updateCount() {
        // Runs on every resume, including the first right after construction, so the count
        // reflects any change since the list was built.
        if (unwantedCallsItem != null) {
            unwantedCallsItem.setOnText(getFormattedString(R.string.settings_unwanted_count, ModelManager.countBlockedContacts(getApplication())));
            // The item is changed in place and the list is not set again, so countEvent is the
            // only signal that the row needs redrawing.
            countEvent.setValue(new Event<>(true));
        }
    }

    public void onSettingToggled(SettingsItem item, boolean isChecked) {
        // As with the item's own state, the flip ignores isChecked; only the stored preference
        // takes that value.
        item.setChecked(!item.isChecked());
        getSettings().writeFlag(item.getKey(), isChecked);
        Bundle params = null;

        // When getAnalytics is null, the preference is still written and only the analytics
        // event is skipped.
        if (getAnalytics() != null) {
            params = new Bundle();
            params.putString(
                    item.getTitle().replaceAll("[ -]", "_"),
                    String.valueOf(isChecked)
            );
            getAnalytics().logEvent("SettingsChanged", params);
        }
    }
}
