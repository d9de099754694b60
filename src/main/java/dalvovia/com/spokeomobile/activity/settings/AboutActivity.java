package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import dalvovia.com.spokeomobile.viewmodel.AboutViewModel;

/**
 * Settings list screen whose rows come from AboutViewModel; the base class builds the adapter from
 * getSettingsItems.
 */
public class AboutActivity extends SettingsListActivity {
    private AboutViewModel aboutViewModel;

    @Override
    protected List<SettingsItem> getSettingsItems() {
        // Called from the base onResume, which runs after onCreate has set aboutViewModel.
        return aboutViewModel.getAboutItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aboutViewModel = ViewModelProviders.of(this).get(AboutViewModel.class);
    }

    @Override
    protected String getScreenName() {
        return "About";
    }
}
