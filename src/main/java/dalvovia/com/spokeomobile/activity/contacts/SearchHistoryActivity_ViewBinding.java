/*
 * Connects the history screen's empty-state text, enable-history layout and enable button to a
 * SearchHistoryActivity, sending button clicks to its onClick, which turns recording back on. The
 * button is held here only so unbind can remove its listener; unbind nulls the activity's fields
 * and throws if called again.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class SearchHistoryActivity_ViewBinding implements Unbinder {
  private SearchHistoryActivity target;

  private View enableHistoryButton;

  public SearchHistoryActivity_ViewBinding(final SearchHistoryActivity target, View source) {
    this.target = target;

    View view;
    target.noHistoryText = Utils.findRequiredViewAsType(source, R.id.no_history_view, "field 'noHistoryText'", TextView.class);
    target.enableHistory = Utils.findRequiredViewAsType(source, R.id.enable_history_layout, "field 'enableHistory'", LinearLayout.class);
    // The button has no field on the activity; only its click method is bound.
    view = Utils.findRequiredView(source, R.id.enable_history_button, "method 'onClick'");
    enableHistoryButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick();
      }
    });
  }

  @Override
  public void unbind() {
    SearchHistoryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.noHistoryText = null;
    target.enableHistory = null;

    enableHistoryButton.setOnClickListener(null);
    enableHistoryButton = null;
  }
}
