/*
 * Fills the five view fields of a BillingPlanLayout from its inflated layout, and unbind clears
 * them again. Each lookup uses findRequiredViewAsType, which fails with the quoted field name if
 * the id is absent or the view has another type. The layout must therefore contain all five ids.
 */
package dalvovia.com.spokeomobile.views;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;

public class BillingPlanLayout_ViewBinding implements Unbinder {
    private BillingPlanLayout target;

    public BillingPlanLayout_ViewBinding(BillingPlanLayout target, View source) {
        this.target = target;
        target.checkBox = Utils.findRequiredViewAsType(source, R.id.billing_plan_checkbox, "field 'checkBox'", CheckBox.class);
        target.nameView = Utils.findRequiredViewAsType(source, R.id.billing_plan_name, "field 'nameView'", TextView.class);
        target.priceView = Utils.findRequiredViewAsType(source, R.id.billing_plan_price, "field 'priceView'", TextView.class);
        target.discountView = Utils.findRequiredViewAsType(source, R.id.billing_plan_discount, "field 'discountView'", TextView.class);
        target.offerView = Utils.findRequiredViewAsType(source, R.id.billing_plan_offer, "field 'offerView'", TextView.class);
    }

    @Override
    public void unbind() {
        // A non-null target marks a live binding; once it is cleared, a second unbind call throws
        // instead of running again.
        BillingPlanLayout billingPlanLayout = target;
        if (billingPlanLayout == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        target = null;
        billingPlanLayout.checkBox = null;
        billingPlanLayout.nameView = null;
        billingPlanLayout.priceView = null;
        billingPlanLayout.discountView = null;
        billingPlanLayout.offerView = null;
    }
}
