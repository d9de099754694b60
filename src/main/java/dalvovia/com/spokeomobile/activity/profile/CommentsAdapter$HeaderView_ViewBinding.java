/*
 * Fills CommentsAdapter.HeaderView's title and subtitle fields from the header layout, and
 * requires both views to exist with the TextView type. unbind nulls them and throws if it is
 * called a second time.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class CommentsAdapter$HeaderView_ViewBinding implements Unbinder {
  private CommentsAdapter.HeaderView target;

  public CommentsAdapter$HeaderView_ViewBinding(CommentsAdapter.HeaderView target, View source) {
    this.target = target;

    target.titleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleText'", TextView.class);
    // subText is read from the view with id telemarketer_text.
    target.subText = Utils.findRequiredViewAsType(source, R.id.telemarketer_text, "field 'subText'", TextView.class);
  }

  @Override
  public void unbind() {
    CommentsAdapter.HeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.titleText = null;
    target.subText = null;
  }
}
