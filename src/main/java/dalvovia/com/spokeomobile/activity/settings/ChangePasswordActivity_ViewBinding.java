/*
 * Connects ChangePasswordActivity to its layout. The constructor fills the activity's view fields
 * from the source view. unbind reverses that and detaches the click listener, and it may run only
 * once.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

/**
 * Binds the form views and wires the save button to save. clickView is kept so unbind can detach
 * the listener.
 */
public class ChangePasswordActivity_ViewBinding implements Unbinder {
    private ChangePasswordActivity target;

    private View clickView;

    public ChangePasswordActivity_ViewBinding(ChangePasswordActivity target, View source) {
        this.target = target;

        target.layout = Utils.findRequiredView(source, R.id.change_password_layout, "field 'layout'");
        target.currentInput = Utils.findRequiredViewAsType(source, R.id.change_password_current, "field 'currentInput'", ConnectInputLayout.class);
        target.newInput = Utils.findRequiredViewAsType(source, R.id.change_password_new, "field 'newInput'", ConnectInputLayout.class);
        target.confirmInput = Utils.findRequiredViewAsType(source, R.id.change_password_confirm, "field 'confirmInput'", ConnectInputLayout.class);
        View view;
        // One lookup serves both the button field and the click handler. The text names both for
        // the error raised when the id is missing.
        view = Utils.findRequiredView(source, R.id.change_password_save, "field 'button' and method 'save'");
        target.button = Utils.castView(view, R.id.change_password_save, "field 'button'", Button.class);
        clickView = view;
        // ButterKnife's debouncing listener ignores clicks that arrive before it re-enables itself
        // on the main thread, so near-simultaneous taps reach save once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.save(v);
            }
        });
    }

    @Override
    public void unbind() {
        ChangePasswordActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulling target first makes any later unbind throw above.
        this.target = null;

        target.layout = null;
        target.currentInput = null;
        target.newInput = null;
        target.confirmInput = null;
        target.button = null;

        // Removing the listener drops the anonymous class's captured reference to the activity.
        clickView.setOnClickListener(null);
        clickView = null;
    }
}
