/*
 * Connects OnboardingActivity to its layout. It fills the viewPager field and routes clicks on the
 * get-started and login views to the activity's getStarted and login methods through debouncing
 * listeners. unbind reverses each assignment and may run only once.
 */
package dalvovia.com.spokeomobile.activity.onboarding;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.NonSwipeableViewPager;

public class OnboardingActivity_ViewBinding implements Unbinder {
  private OnboardingActivity target;

  private View getStartedView;

  private View loginView;

  public OnboardingActivity_ViewBinding(final OnboardingActivity target, View source) {
    this.target = target;

    View view;
    // findRequired lookups throw with the given description when the id is absent from the layout,
    // so a layout change fails at bind time.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", NonSwipeableViewPager.class);
    view = Utils.findRequiredView(source, R.id.getStartedButton, "method 'getStarted'");
    getStartedView = view;
    // The debouncing listener ignores rapid repeat clicks, so one tap starts one sign-up screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.getStarted();
      }
    });
    view = Utils.findRequiredView(source, R.id.login, "method 'login'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.login();
      }
    });
  }

  @Override
  public void unbind() {
    OnboardingActivity target = this.target;
    // A second call throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;

    // Removing the listeners drops their references to the activity, so the views no longer hold
    // it.
    getStartedView.setOnClickListener(null);
    getStartedView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
