/*
 * Wires RatingsDialogFragment's views: it looks up the two panels into the fragment's fields and
 * attaches debounced click listeners that route three buttons to onGood, onBad and onRate. unbind
 * reverses all of this and may run only once.
 */
package dalvovia.com.spokeomobile.ratings;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class RatingsDialogFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, and that null marks the bindings as cleared.
   */
  private RatingsDialogFragment target;

  private View ratingsGoodView;
  private View ratingsBadView;
  private View ratingsRateView;

  public RatingsDialogFragment_ViewBinding(final RatingsDialogFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent, using the quoted text to name the member that
    // needed it.
    target.ratingsPopup = Utils.findRequiredView(source, R.id.ratings_popup, "field 'ratingsPopup'");
    target.ratingsGoodPopup = Utils.findRequiredView(source, R.id.ratings_good_popup, "field 'ratingsGoodPopup'");
    view = Utils.findRequiredView(source, R.id.ratings_good, "method 'onGood'");
    ratingsGoodView = view;
    // DebouncingOnClickListener ignores a repeat click that arrives before the previous one has
    // been handled, so a double tap does not open the feedback screen or store twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGood();
      }
    });
    view = Utils.findRequiredView(source, R.id.ratings_bad, "method 'onBad'");
    ratingsBadView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBad();
      }
    });
    view = Utils.findRequiredView(source, R.id.ratings_rate, "method 'onRate'");
    ratingsRateView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRate();
      }
    });
  }

  @Override
  public void unbind() {
    RatingsDialogFragment target = this.target;
    // A second unbind throws instead of silently repeating the cleanup.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ratingsPopup = null;
    target.ratingsGoodPopup = null;

    // The button views are kept in this class's own fields so their listeners can still be removed
    // after the target is released.
    ratingsGoodView.setOnClickListener(null);
    ratingsGoodView = null;
    ratingsBadView.setOnClickListener(null);
    ratingsBadView = null;
    ratingsRateView.setOnClickListener(null);
    ratingsRateView = null;
  }
}
