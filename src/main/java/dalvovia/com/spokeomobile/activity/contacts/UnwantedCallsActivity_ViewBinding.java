/*
 * Looks up the unwanted-calls screen's list, empty view, two texts and add button in the source
 * view, stores them on an UnwantedCallsActivity, and wires the add button's clicks to
 * launchAddList. Each lookup fails with its description string if the view is missing or has the
 * wrong type. unbind clears the five view fields and the click listener, and throws on any later
 * call.
 */
package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class UnwantedCallsActivity_ViewBinding implements Unbinder {
  private UnwantedCallsActivity target;

  private View addButtonView;

  public UnwantedCallsActivity_ViewBinding(final UnwantedCallsActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.blocked_list, "field 'recyclerView'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", RelativeLayout.class);
    target.textOne = Utils.findRequiredViewAsType(source, R.id.text_one, "field 'textOne'", TextView.class);
    target.textTwo = Utils.findRequiredViewAsType(source, R.id.text_two, "field 'textTwo'", TextView.class);
    // One lookup feeds both the field and the click binding; castView then checks that the view is
    // a Button.
    view = Utils.findRequiredView(source, R.id.add_button, "field 'addButton' and method 'launchAddList'");
    target.addButton = Utils.castView(view, R.id.add_button, "field 'addButton'", Button.class);
    addButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.launchAddList();
      }
    });
  }

  @Override
  public void unbind() {
    UnwantedCallsActivity target = this.target;
    // target is nulled right after this check, so a repeat unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.emptyView = null;
    target.textOne = null;
    target.textTwo = null;
    target.addButton = null;

    addButtonView.setOnClickListener(null);
    addButtonView = null;
  }
}
