/*
 * Fills a SimilarTelemarketersAdapter.MessageView row's five view fields by resource id, each
 * required and cast to its declared type. A missing or mismatched view fails at bind time with the
 * field named in the message. unbind nulls those fields and throws on a second call. No click
 * handlers are wired here, because MessageView sets them itself.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class SimilarTelemarketersAdapter$MessageView_ViewBinding implements Unbinder {
  private SimilarTelemarketersAdapter.MessageView target;

  public SimilarTelemarketersAdapter$MessageView_ViewBinding(
      SimilarTelemarketersAdapter.MessageView target, View source) {
    this.target = target;

    target.telemarketerNumber = Utils.findRequiredViewAsType(source, R.id.telemarketer_number, "field 'telemarketerNumber'", TextView.class);
    target.complaintText = Utils.findRequiredViewAsType(source, R.id.complaint_text, "field 'complaintText'", TextView.class);
    target.adjustViewText = Utils.findRequiredViewAsType(source, R.id.adjust_view, "field 'adjustViewText'", TextView.class);
    // adjustView is the container that MessageView checks in onClick to tell a toggle tap from a
    // row tap.
    target.adjustView = Utils.findRequiredViewAsType(source, R.id.adjust_view_layout, "field 'adjustView'", RelativeLayout.class);
    target.adjustImage = Utils.findRequiredViewAsType(source, R.id.adjust_image, "field 'adjustImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    SimilarTelemarketersAdapter.MessageView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.telemarketerNumber = null;
    target.complaintText = null;
    target.adjustViewText = null;
    target.adjustView = null;
    target.adjustImage = null;
  }
}
