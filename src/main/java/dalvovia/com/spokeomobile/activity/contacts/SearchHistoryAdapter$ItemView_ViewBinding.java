/*
 * Binds one history row's title text and delete button to a SearchHistoryAdapter.ItemView,
 * forwarding delete taps to onClickDelete, which reports the row's entry as deselected.
 * ButterKnife.bind in the ItemView constructor creates this binding; unbind clears the title field
 * and the delete listener, and throws on a repeat call.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class SearchHistoryAdapter$ItemView_ViewBinding implements Unbinder {
  private SearchHistoryAdapter.ItemView target;

  private View deleteView;

  public SearchHistoryAdapter$ItemView_ViewBinding(final SearchHistoryAdapter.ItemView target,
      View source) {
    this.target = target;

    View view;
    target.titleView = Utils.findRequiredViewAsType(source, R.id.search_history_item_search, "field 'titleView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.search_history_item_delete, "method 'onClickDelete'");
    deleteView = view;
    // Quick repeat taps are filtered by the debouncing listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClickDelete();
      }
    });
  }

  @Override
  public void unbind() {
    SearchHistoryAdapter.ItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleView = null;

    deleteView.setOnClickListener(null);
    deleteView = null;
  }
}
