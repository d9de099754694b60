/*
 * Shows the account settings list: onCreate gets AccountSettingsViewModel, and the inherited
 * onResume builds the list adapter from the items getSettingsItems returns, under a title read
 * from a string resource.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.viewmodel.AccountSettingsViewModel;

public class AccountActivity extends SettingsListActivity {
    private AccountSettingsViewModel accountViewModel;

    @Override
    protected String getScreenName() {
        return getString(R.string.account_title);
    }

    @Override
    protected List<SettingsItem> getSettingsItems() {
        // Relies on onCreate having set accountViewModel, because the base class asks for items
        // only in onResume.
        return accountViewModel.getAccountItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountViewModel = ViewModelProviders.of(this).get(AccountSettingsViewModel.class);
    }
}
