/*
 * Links BillingActivity's view fields to the views under a given root by resource id, and sends
 * clicks on the billing_see_now view to the activity's onClick. Each lookup is required: a missing
 * view, or one of the wrong type, makes ButterKnife throw with the field named in the message.
 * unbind clears every field and the click listener, and may run only once per binding.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.BillingPlanLayout;

public class BillingActivity_ViewBinding implements Unbinder {
  /**
   * Held so that unbind can clear the same activity's fields. It is null after unbind.
   */
  private BillingActivity target;

  /**
   * Kept only so that unbind can remove its click listener.
   */
  private View seeNowView;

  public BillingActivity_ViewBinding(BillingActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType also casts to the given class. findRequiredView, used for fields
    // declared as plain View, skips the cast.
    target.avatarView = Utils.findRequiredViewAsType(source, R.id.billing_avatar, "field 'avatarView'", ImageView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.billing_title, "field 'titleView'", TextView.class);
    target.nameInfoView = Utils.findRequiredViewAsType(source, R.id.billing_name_info, "field 'nameInfoView'", TextView.class);
    target.nameView = Utils.findRequiredView(source, R.id.billing_name, "field 'nameView'");
    target.ownerView = Utils.findRequiredView(source, R.id.billing_owner, "field 'ownerView'");
    target.addressView = Utils.findRequiredView(source, R.id.billing_address, "field 'addressView'");
    target.updatedView = Utils.findRequiredViewAsType(source, R.id.billing_updated, "field 'updatedView'", TextView.class);
    target.result1View = Utils.findRequiredViewAsType(source, R.id.billing_result_item_1, "field 'result1View'", TextView.class);
    target.result2View = Utils.findRequiredViewAsType(source, R.id.billing_result_item_2, "field 'result2View'", TextView.class);
    target.result3View = Utils.findRequiredViewAsType(source, R.id.billing_result_item_3, "field 'result3View'", TextView.class);
    target.result4View = Utils.findRequiredViewAsType(source, R.id.billing_result_item_4, "field 'result4View'", TextView.class);
    target.result5View = Utils.findRequiredViewAsType(source, R.id.billing_result_item_5, "field 'result5View'", TextView.class);
    target.result6View = Utils.findRequiredViewAsType(source, R.id.billing_result_item_6, "field 'result6View'", TextView.class);
    target.oneMonthView = Utils.findRequiredViewAsType(source, R.id.billing_one_month, "field 'oneMonthView'", BillingPlanLayout.class);
    target.threeMonthView = Utils.findRequiredViewAsType(source, R.id.billing_three_month, "field 'threeMonthView'", BillingPlanLayout.class);
    target.termsView = Utils.findRequiredViewAsType(source, R.id.billing_terms, "field 'termsView'", TextView.class);

    // The description names the bound method, so a missing view reports which handler lacked its
    // view.
    View view = Utils.findRequiredView(source, R.id.billing_see_now, "method 'onClick'");
    seeNowView = view;
    // DebouncingOnClickListener filters rapid repeated clicks before forwarding to doClick and
    // then to the activity's onClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onClick(clickedView);
      }
    });
  }

  @Override
  public void unbind() {
    BillingActivity target = this.target;
    // A second unbind throws, because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding no longer refers to the activity even while the
    // fields are being nulled.
    this.target = null;

    target.avatarView = null;
    target.titleView = null;
    target.nameInfoView = null;
    target.nameView = null;
    target.ownerView = null;
    target.addressView = null;
    target.updatedView = null;
    target.result1View = null;
    target.result2View = null;
    target.result3View = null;
    target.result4View = null;
    target.result5View = null;
    target.result6View = null;
    target.oneMonthView = null;
    target.threeMonthView = null;
    target.termsView = null;

    // Removing the listener drops the anonymous class's reference to target, so the view can no
    // longer call into the activity.
    seeNowView.setOnClickListener(null);
    seeNowView = null;
  }
}
