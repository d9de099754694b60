/*
 * Shows a forced upgrade screen whose download button, bound by ButterKnife, calls onClickDownload
 * to ask the RateAppViewModel to open the app store. Back presses send the task to the background,
 * and BaseActivity's clipboard search is switched off for this screen.
 */
package dalvovia.com.spokeomobile.activity.upgrade;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.RateAppViewModel;

public class UpgradeActivity extends BaseActivity {

    private RateAppViewModel viewModel;

    // The upgrade screen cannot be left; the app is sent to the background instead
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Reached only through the generated binding's click listener, after onCreate has set
     * viewModel.
     */
    void onClickDownload() {
        viewModel.openAppStore();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_layout);
        ButterKnife.bind(this);
        viewModel = ViewModelProviders.of(this).get(RateAppViewModel.class);
    }

    @Override
    protected String getScreenName() {
        return "Upgrade";
    }

    @Override
    protected boolean shouldCheckClipboard() {
        return false;
    }
}
