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
    private TelemarketerSettingsViewModel viewModel3;

    @Override
    protected List<SettingsItem> observeSearchResult() {
        // Called from the base onResume, after onCreate has set viewModel3.
        return viewModel3.getSettingsItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel3 = ViewModelProviders.of(this).get(TelemarketerSettingsViewModel.class);
        getLifecycle().addObserver(viewModel3);
        viewModel3.getCountEvent().observe(this, f -> {
            Boolean changed = f.getContentIfNotHandled();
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
