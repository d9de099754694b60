/*
 * Runs the onboarding carousel: five pages in a swipeable pager, a row of five indicator views,
 * and buttons that open sign-up or sign-in. onCreate binds the views through ButterKnife, starts
 * the install-referrer fetch, and then gives the pager and indicators to OnboardingViewModel. The
 * view model reports the current page title, which is tracked as an analytics screen, and it
 * provides the back-navigation and auto-scroll controls used here. On destroy the pager's
 * listeners are cleared and the view model's auto-scroll is stopped.
 */
package dalvovia.com.spokeomobile.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.activity.signup.SignupActivity;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.play.InstallReferrerFetcher;
import dalvovia.com.spokeomobile.viewmodel.OnboardingViewModel;
import dalvovia.com.spokeomobile.views.NonSwipeableViewPager;

public class OnboardingActivity extends BaseActivity {

    /**
     * Assigned by the generated binding during ButterKnife.bind. It is package-private so that the
     * binding can set it.
     */
    NonSwipeableViewPager viewPager;

    private OnboardingViewModel viewModel;

    @Override
    protected String getScreenName() { return "Onboarding"; }

    @Override
    protected boolean shouldCheckClipboard() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("OnboardingActivity", "OnboardingActivity onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        // Must come after setContentView and before viewPager is used, because the binding looks
        // the views up in the inflated layout.
        ButterKnife.bind(this);
        InstallReferrerFetcher.getInstance().startReferrerFetch(this, new SettingsManager(this));

        viewModel = ViewModelProviders.of(this).get(OnboardingViewModel.class);
        viewPager.setIsSwipeable(true);
        viewPager.setScrollDuration(2000);

        OnboardingPagerAdapter adapter = new OnboardingPagerAdapter(this);
        viewPager.setAdapter(adapter);

        // Five slots, one per adapter page, in page order.
        View[] indicators = new View[5];
        int n = 0;
        indicators[n++] = findViewById(R.id.one);
        // The first indicator starts selected to match page 0 before the view model receives the
        // array.
        indicators[0].setSelected(true);
        indicators[n++] = findViewById(R.id.two);
        indicators[n++] = findViewById(R.id.three);
        indicators[n++] = findViewById(R.id.four);
        indicators[n++] = findViewById(R.id.five);
        viewModel.setIndicators(indicators);

        viewModel.attachPager(viewPager);
        observeViewModel();

    }

    private void observeViewModel() {
        viewModel.getCurrentPageTitle().observe(this, title -> {
            // Null or empty titles are skipped, so a bare "Onboarding_" screen is never tracked.
            if (!TextUtils.isEmpty(title)) {
                getAnalytics().trackScreen(this, "Onboarding_" + title);
            }
        });
    }

    @Override
    protected void onDestroy() {
        Log.d("OnboardingActivity", "OnboardingActivity onDestroy");
        super.onDestroy();
        // Removes every page-change listener on the pager, then stops the view model's
        // auto-scroll.
        viewPager.clearOnPageChangeListeners();
        viewModel.stopAutoScroll();
    }

    /**
     * Invoked by the get-started click binding. The activity is not finished, so it stays on the
     * back stack.
     */
    void getStarted() {
        Log.d("OnboardingActivity", "OnboardingActivity startIntroActivity");
        Intent intent = new Intent(this, SignupActivity.class);
        startActivity(intent);
    }

    void login() {
        Intent intent = new Intent(this, SigninActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d("OnboardingActivity", "OnboardingActivity onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On a later page, back returns whatever goToPreviousPage reports. On page 0 it falls
            // through to the default key handling.
            if (viewPager.getCurrentItem() != 0) {
                return viewModel.goToPreviousPage();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


}
