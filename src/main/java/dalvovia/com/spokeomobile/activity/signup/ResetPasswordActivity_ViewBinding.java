/*
 * Connects ResetPasswordActivity's layout root, email input and reset button to their views and
 * sends debounced button clicks to reset, passing the clicked view. unbind nulls those fields and
 * removes the click listener, and throws if the bindings were already cleared.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

public class ResetPasswordActivity_ViewBinding implements Unbinder {
    private ResetPasswordActivity target;
    private View resetView;

    public ResetPasswordActivity_ViewBinding(final ResetPasswordActivity target, View source) {
        this.target = target;

        View view;
        target.layout = Utils.findRequiredView(source, R.id.reset_password_layout, "field 'layout'");
        target.emailInput = Utils.findRequiredViewAsType(source, R.id.reset_password_email, "field 'emailInput'", ConnectInputLayout.class);
        // The button view is kept as resetView so that unbind can remove its listener after the
        // field is nulled.
        view = Utils.findRequiredView(source, R.id.reset_password_reset, "field 'button' and method 'reset'");
        target.button = Utils.castView(view, R.id.reset_password_reset, "field 'button'", Button.class);
        resetView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                // reset receives the clicked view and disables it only when the email passes
                // validation.
                target.reset(clicked);
            }
        });
    }

    @Override
    public void unbind() {
        ResetPasswordActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.layout = null;
        target.emailInput = null;
        target.button = null;

        // Removing the listener means a click after unbinding no longer reaches the activity.
        resetView.setOnClickListener(null);
        resetView = null;
    }
}
