/*
 * Fills one recent-search row's text field and divider from the item layout by id;
 * RecentItemView.bind then sets the query text and divider visibility on them. ButterKnife.bind in
 * the RecentItemView constructor creates it.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

/**
 * Fills recentSearch and dividerView from the item layout. unbind() nulls them and throws
 * IllegalStateException if called a second time.
 */
public class RecentSearchAdapter$RecentItemView_ViewBinding implements Unbinder {
  private RecentSearchAdapter.RecentItemView target;

  public RecentSearchAdapter$RecentItemView_ViewBinding(RecentSearchAdapter.RecentItemView target,
      View source) {
    this.target = target;

    target.recentSearch = Utils.findRequiredViewAsType(source, R.id.recent_search_text, "field 'recentSearch'", TextView.class);
    // The divider is looked up as a plain View, so any view type with that id is accepted.
    target.dividerView = Utils.findRequiredView(source, R.id.search_divider, "field 'dividerView'");
  }

  @Override
  public void unbind() {
    RecentSearchAdapter.RecentItemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recentSearch = null;
    target.dividerView = null;
  }
}
