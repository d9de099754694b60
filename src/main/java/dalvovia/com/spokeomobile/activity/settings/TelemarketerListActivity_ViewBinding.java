package dalvovia.com.spokeomobile.activity.settings;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

/**
 * Binds TelemarketerListActivity's list, empty-state texts and add button.
 */
public class TelemarketerListActivity_ViewBinding implements Unbinder {
  private TelemarketerListActivity target;

  private View addButtonView;

  public TelemarketerListActivity_ViewBinding(final TelemarketerListActivity target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.blocked_list, "field 'recyclerView'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", RelativeLayout.class);
    target.textOne = Utils.findRequiredViewAsType(source, R.id.text_one, "field 'textOne'", TextView.class);
    target.textTwo = Utils.findRequiredViewAsType(source, R.id.text_two, "field 'textTwo'", TextView.class);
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
    TelemarketerListActivity target = this.target;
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
