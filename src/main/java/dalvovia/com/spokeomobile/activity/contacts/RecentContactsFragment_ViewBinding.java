/*
 * Copies the swipe container, list and spinner views from the fragment's inflated layout into its
 * package-private fields, looking each up by id and type. ButterKnife.bind in onCreateView creates
 * it, and the fragment's onDestroyView calls unbind() to null the fields again.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.CallLogSpinnerView;

/**
 * Fills the fragment's view fields from the layout. unbind() nulls them and may run only once; a second
 * call throws IllegalStateException.
 */
public class RecentContactsFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind() has run; that is how a second call is detected.
   */
  private RecentContactsFragment target;

  public RecentContactsFragment_ViewBinding(RecentContactsFragment target, View source) {
    this.target = target;

    target.swipeContainer = Utils.findRequiredViewAsType(source, R.id.recent_contact_swipeContainer, "field 'swipeContainer'", SwipeRefreshLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recent_contact_list, "field 'recyclerView'", RecyclerView.class);
    target.spinnerView = Utils.findRequiredViewAsType(source, R.id.call_log_loading_view, "field 'spinnerView'", CallLogSpinnerView.class);
  }

  @Override
  public void unbind() {
    // Read into a local first so this.target can be cleared before the fields are nulled.
    RecentContactsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeContainer = null;
    target.recyclerView = null;
    target.spinnerView = null;
  }
}
