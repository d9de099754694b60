/*
 * Wraps one labelled text field with a hint above, optional help text and an error line, set up
 * from the hint, help and password XML attributes. ConnectInputLayout_ViewBinding fills the four
 * view fields and forwards every text change to textChanged. Text changes and focus changes both
 * reach the single InputListener, if one is set. Error state lives in the error view's visibility:
 * showError makes it visible and marks the input selected, clearError hides it, and hasError reads
 * it back.
 */
package dalvovia.com.spokeomobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.StyleableResources;

public class ConnectInputLayout extends LinearLayout implements View.OnFocusChangeListener {
    private InputListener listener;
    TextView hint;
    TextView help;
    EditText input;
    TextView error;

    public ConnectInputLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setOrientation(LinearLayout.VERTICAL);
        ButterKnife.bind(inflate(context, R.layout.connect_input_layout, this));
        // Without attributes the hint keeps whatever the layout defines, help stays visible and
        // the input type is left unchanged.
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableResources.ConnectInputLayout, 0, 0);
            try {
                String hintText = ta.getString(R.styleable.ConnectInputLayout_hint);
                String helpText = ta.getString(R.styleable.ConnectInputLayout_help);
                boolean isPassword = ta.getBoolean(R.styleable.ConnectInputLayout_password, false);
                hint.setText(hintText);
                // A missing help attribute hides the help line so no empty gap remains, whereas a
                // missing hint is simply set as empty text.
                if (helpText != null) {
                    help.setText(helpText);
                } else {
                    help.setVisibility(GONE);
                }
                if (isPassword) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            } finally {
                // Recycling in finally returns the TypedArray even if reading an attribute throws.
                ta.recycle();
            }
        }
        input.setOnFocusChangeListener(this);
    }

    public void showError(String message) {
        input.setSelected(true);
        error.setVisibility(VISIBLE);
        error.setText(message);
    }

    public void showErrorResource(int resource) {
        showError(getContext().getString(resource));
    }

    public void clearError() {
        input.setSelected(false);
        error.setVisibility(GONE);
    }

    public boolean hasError() {
        return error.getVisibility() == VISIBLE;
    }

    /**
     * This only sets the selected state used for styling; it does not request keyboard focus.
     */
    public void focusInput() {
        input.setSelected(true);
    }

    /**
     * Returns the last message shown even after clearError, because clearing only hides the view.
     */
    public String getErrorString() {
        return error.getText().toString();
    }

    public String getInput() {
        return input.getText().toString();
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (listener != null) {
            listener.onFocusChanged(hasFocus);
        }
    }

    public void setInput(String string) {
        input.setText(string);
    }

    public void setListener(InputListener inputListener) {
        listener = inputListener;
    }

    public void textChanged(CharSequence text) {
        if (listener != null) {
            listener.onInputChanged(text.toString());
        }
    }

    public interface InputListener {
        void onFocusChanged(boolean hasFocus);

        void onInputChanged(String text);
    }
}
