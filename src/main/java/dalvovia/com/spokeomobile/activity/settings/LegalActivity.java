/*
 * Shows the legal settings list. onCreate gets TermsViewModel, and the base SettingsListActivity
 * builds its rows from the returned terms items on each resume, under the fixed screen name
 * "Legal".
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import dalvovia.com.spokeomobile.viewmodel.TermsViewModel;

public class LegalActivity extends SettingsListActivity {
    private TermsViewModel termsViewModel;

    @Override
    protected List<SettingsItem> getSettingsItems() {
        // Called from the base onResume, after onCreate has set termsViewModel.
        return termsViewModel.getTermsItems();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate, and it is set before the base onResume asks for items.
        termsViewModel = ViewModelProviders.of(this).get(TermsViewModel.class);
    }

    @Override
    protected String getScreenName() {
        return "Legal";
    }
}
