/*
 * Builds the rows of the account settings screen from stored preferences: the signed-in username,
 * a link to the password screen, a divider, the subscription tier, and an upgrade row that is
 * added only for free users.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.ChangePasswordActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;
import dalvovia.com.spokeomobile.util.Constants;

public class AccountSettingsViewModel extends BaseViewModel {


    public AccountSettingsViewModel(Application application){
        super(application);
    }

    public List<SettingsItem> getAccountItems(){
        List<SettingsItem> list = new ArrayList<>();
        // Read once so that the tier label and the upgrade row always agree; a free user gets five
        // rows and a premium user four.
        boolean isFreeUser = getSettings().getFlag(Constants.PrefKey.FreeUser);
        list.add(new SettingsItem(getString(R.string.email_label), getSettings().getString(Constants.PrefKey.Username), SettingsItem.ItemType.info));
        // The detail text is empty because this row only opens the password activity.
        list.add(new SettingsItem(getString(R.string.settings_password), "", ChangePasswordActivity.class, SettingsItem.ItemType.activity));
        list.add(new SettingsItem(SettingsItem.ItemType.divider));
        list.add(new SettingsItem(getString(R.string.subscription_label), isFreeUser ? getString(R.string.free_label) : getString(R.string.premium_label), SettingsItem.ItemType.info));
        if(isFreeUser){
            list.add(new SettingsItem(getString(R.string.premium_label), getString(R.string.premium_description), SettingsItem.ItemType.upgradeLink));
        }
        return list;
    }

}
