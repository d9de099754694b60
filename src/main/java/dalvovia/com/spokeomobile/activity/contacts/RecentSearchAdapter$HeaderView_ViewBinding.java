/*
 * Connects a recent-search header row's edit_button to the header's onClick, which forwards to the
 * adapter listener's onHistoryClick. ButterKnife.bind in the HeaderView constructor creates it.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

/**
 * Routes clicks on edit_button to HeaderView.onClick. unbind() removes that listener and throws
 * IllegalStateException if called a second time.
 */
public class RecentSearchAdapter$HeaderView_ViewBinding implements Unbinder {
  private RecentSearchAdapter.HeaderView target;

  /**
   * Kept so unbind() can detach the click listener from the same view.
   */
  private View editButton;

  public RecentSearchAdapter$HeaderView_ViewBinding(final RecentSearchAdapter.HeaderView target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.edit_button, "method 'onClick'");
    editButton = view;
    // DebouncingOnClickListener drops clicks that arrive before the main thread has processed the
    // previous one, so a rapid double tap opens history once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    editButton.setOnClickListener(null);
    editButton = null;
  }
}
