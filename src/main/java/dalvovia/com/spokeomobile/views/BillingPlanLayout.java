/*
 * Shows one billing plan as a tappable row whose checkbox and text fields are filled by
 * BillingPlanLayout_ViewBinding when the constructor calls ButterKnife.bind. A caller fills the
 * row with showOneMonthPlan or showThreeMonthPlan and registers a listener. Every tap hands the
 * row itself to that listener, but the row never changes its own look on a tap. The listener
 * therefore decides which row gets select and which gets deselect. Both methods keep the view's
 * selected state, the checkbox, the fonts and the offer background in step.
 */
package dalvovia.com.spokeomobile.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;

public class BillingPlanLayout extends RelativeLayout implements View.OnClickListener {
    private OnPlanSelectListener selectListener;
    CheckBox checkBox;
    TextView nameView;
    TextView priceView;
    TextView discountView;
    TextView offerView;

    public BillingPlanLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        // With this as root, inflate attaches the layout and returns this view, so the fields are
        // bound here; without it checkBox on the next line would still be null.
        ButterKnife.bind(inflate(context, R.layout.layout_billing_plan, this));
        checkBox.setSelected(false);
        setOnClickListener(this);
    }

    /**
     * The one-month plan hides both the discount and the offer text, while the three-month plan
     * shows them.
     */
    public void showOneMonthPlan(String price) {
        nameView.setText(R.string.billing_one_month);
        priceView.setText(price);
        discountView.setVisibility(GONE);
        offerView.setVisibility(GONE);
    }

    public void showThreeMonthPlan(String price) {
        nameView.setText(R.string.billing_three_month);
        priceView.setText(price);
        discountView.setVisibility(VISIBLE);
        offerView.setVisibility(VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (selectListener != null) {
            selectListener.onPlanSelected(this);
        }
    }

    public void setSelectListener(OnPlanSelectListener listener) {
        selectListener = listener;
    }

    public void deselect() {
        setSelected(false);
        checkBox.setChecked(false);
        nameView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.museo_sans_300));
        // Typeface.create keeps the current family and changes only the style, so the price
        // toggles between normal and bold while the name font is replaced outright.
        priceView.setTypeface(Typeface.create(priceView.getTypeface(), Typeface.NORMAL));
        offerView.setBackground(getResources().getDrawable(R.drawable.billing_offer_background));
    }

    public void select() {
        setSelected(true);
        checkBox.setChecked(true);
        nameView.setTypeface(ResourcesCompat.getFont(getContext(), R.font.museo_sans_700));
        priceView.setTypeface(Typeface.create(priceView.getTypeface(), Typeface.BOLD));
        offerView.setBackground(getResources().getDrawable(R.drawable.billing_offer_background_selected));
    }

    public interface OnPlanSelectListener {
        void onPlanSelected(BillingPlanLayout billingPlanLayout);
    }
}
