/*
 * Builds a compound view that pairs an icon, a label and a radio indicator to show whether a map
 * option is chosen. Each constructor inflates the map_radio_button layout into the view itself,
 * caches the three children and resolves the two label colours. setSelectedState updates all three
 * children together. isSelected reports the radio's checked state rather than the View's own
 * selected flag.
 */
package dalvovia.com.spokeomobile.activity.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.graphics.drawable.DrawableCompat;

import androidx.core.content.ContextCompat;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.OpenSansTextView;

public class MapRadioButton extends RelativeLayout {

    private ImageView iconView;
    private OpenSansTextView labelView;
    private AppCompatRadioButton radioButton;

    private int selectedColor;
    private int unselectedColor;

    public MapRadioButton(Context context) {
        super(context);
        initViews(context);
    }

    public MapRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MapRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        View root = View.inflate(context, R.layout.map_radio_button, this);

        iconView = root.findViewById(R.id.icon);
        labelView = root.findViewById(R.id.label);
        radioButton = root.findViewById(R.id.radiobutton);
        // The radio cannot be clicked directly, so within this class its checked state changes
        // only through setSelectedState.
        radioButton.setClickable(false);

        selectedColor = ContextCompat.getColor(context, R.color.colorPrimary);
        unselectedColor = ContextCompat.getColor(context, R.color.dark_gray);
    }

    public ImageView getIconView() {
        return iconView;
    }

    @Override
    public boolean isSelected() {
        return radioButton.isChecked();
    }

    public void setIcon(Drawable drawable) {
        // Wrapping lets DrawableCompat apply the tint list on older API levels. The list resolves
        // by state, so setSelectedState switching iconView's selected flag changes the icon
        // colour.
        Drawable tinted = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(tinted, ContextCompat.getColorStateList(getContext(), R.color.map_radio_color_state));
        iconView.setImageDrawable(tinted);
    }

    public void setLabelText(String text) {
        labelView.setText(text);
    }

    public void setSelectedState(boolean selected) {
        iconView.setSelected(selected);
        radioButton.setChecked(selected);
        // The label colour is set directly, because the label is not driven by a state list.
        if (selected) {
            labelView.setTextColor(selectedColor);
        } else {
            labelView.setTextColor(unselectedColor);
        }
    }

}
