package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import dalvovia.com.spokeomobile.viewmodel.AboutViewModel;

/**
 * Settings list screen whose rows come from AboutViewModel; the base class builds the adapter from
 * observeSearchResult.
 */
public class AboutActivity extends SettingsListActivity {
    private AboutViewModel viewModel5;

    @Override
    protected List<SettingsItem> observeSearchResult() {
        // Called from the base onResume, which runs after onCreate has set viewModel5.
        return viewModel5.getAboutItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel5 = ViewModelProviders.of(this).get(AboutViewModel.class);
    }

    @Override
    protected String getScreenName() {
        return "About";
    }
}
