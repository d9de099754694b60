/*
 * Fills the six view fields of a CommentsAdapter.MessageView row from its inflated layout, and
 * fails with the field name if any id is absent or of another type. unbind nulls the same set of
 * fields and throws once the bindings are already cleared. No click listener is set here, because
 * MessageView attaches its own to adjustView.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class CommentsAdapter$MessageView_ViewBinding implements Unbinder {
  private CommentsAdapter.MessageView target;

  public CommentsAdapter$MessageView_ViewBinding(CommentsAdapter.MessageView target, View source) {
    this.target = target;

    target.dateText = Utils.findRequiredViewAsType(source, R.id.date_text, "field 'dateText'", TextView.class);
    target.commentText = Utils.findRequiredViewAsType(source, R.id.comment_text, "field 'commentText'", TextView.class);
    target.reportText = Utils.findRequiredViewAsType(source, R.id.report_type_text, "field 'reportText'", TextView.class);
    target.adjustViewText = Utils.findRequiredViewAsType(source, R.id.adjust_view_comments, "field 'adjustViewText'", TextView.class);
    // adjustView is the toggle container that receives MessageView's click listener.
    // adjustViewText and adjustImage show its label and arrow.
    target.adjustView = Utils.findRequiredViewAsType(source, R.id.adjust_view_layout_comment, "field 'adjustView'", RelativeLayout.class);
    target.adjustImage = Utils.findRequiredViewAsType(source, R.id.adjust_image_comments, "field 'adjustImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    CommentsAdapter.MessageView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateText = null;
    target.commentText = null;
    target.reportText = null;
    target.adjustViewText = null;
    target.adjustView = null;
    target.adjustImage = null;
  }
}
