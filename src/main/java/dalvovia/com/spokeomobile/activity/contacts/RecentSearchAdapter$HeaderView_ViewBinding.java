package dalvovia.com.spokeomobile.activity.contacts;

import android.view.View;

import butterknife.Unbinder;
import butterknife.c.b;
import butterknife.c.c;

import dalvovia.com.spokeomobile.R;

/**
 * Routes clicks on edit_button to HeaderView.onClick. a() removes that listener and throws
 * IllegalStateException if called a second time.
 */
public class RecentSearchAdapter$HeaderView_ViewBinding implements Unbinder {
  private RecentSearchAdapter.HeaderView target;

  private View editButton;

  public RecentSearchAdapter$HeaderView_ViewBinding(final RecentSearchAdapter.HeaderView target,
      View source) {
    this.target = target;

    View view;
    view = c.a(source, R.id.edit_button, "method 'onClick'");
    editButton = view;
    view.setOnClickListener(new b() {
      @Override
      public void a(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void a() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    editButton.setOnClickListener(null);
    editButton = null;
  }
}
