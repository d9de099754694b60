package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import dalvovia.com.spokeomobile.viewmodel.TelemarketerSettingsViewModel;

/**
 * Settings list screen for telemarketers: the block-all toggle and the row that opens the list,
 * whose count is refreshed on resume.
 */
public class TelemarketerSettingsActivity extends SettingsListActivity {
    private TelemarketerSettingsViewModel telemarketerViewModel;

    @Override
    protected List<SettingsItem> getSettingsItems() {
        // Called from the base onResume, after onCreate has set telemarketerViewModel.
        return telemarketerViewModel.getSettingsItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        telemarketerViewModel = ViewModelProviders.of(this).get(TelemarketerSettingsViewModel.class);
        getLifecycle().addObserver(telemarketerViewModel);
        telemarketerViewModel.getCountEvent().observe(this, event -> {
            Boolean changed = event.getContentIfNotHandled();
            if (changed != null && changed && adapter != null) {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected String getScreenName() {
        return "TelemarketerSettings";
    }
}
