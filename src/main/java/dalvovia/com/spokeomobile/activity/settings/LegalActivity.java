package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import dalvovia.com.spokeomobile.viewmodel.TermsViewModel;

/**
 * Settings list screen whose rows come from TermsViewModel.
 */
public class LegalActivity extends SettingsListActivity {
    private TermsViewModel viewModel9;

    @Override
    protected List<SettingsItem> observeSearchResult() {
        // Called from the base onResume, after onCreate has set viewModel9.
        return viewModel9.getTermsItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel9 = ViewModelProviders.of(this).get(TermsViewModel.class);
    }

    @Override
    protected String getScreenName() {
        return "Legal";
    }
}
