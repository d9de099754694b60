/*
 * Connects SigninActivity's two input fields and its login button to the layout. Clicks on the
 * login and sign-up views go to logIn and signUp through ButterKnife's debouncing click listener.
 * unbind clears the fields and both click listeners, and throws if it is called twice.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

public class SigninActivity_ViewBinding implements Unbinder {
    private SigninActivity target;
    /**
     * Both clickable views are kept so that unbind can detach their listeners.
     */
    private View logInView;
    private View signUpView;

    public SigninActivity_ViewBinding(final SigninActivity target, View source) {
        this.target = target;

        View view;
        target.emailInput = Utils.findRequiredViewAsType(source, R.id.emailAddressInput, "field 'emailInput'", ConnectInputLayout.class);
        target.passwordInput = Utils.findRequiredViewAsType(source, R.id.passwordInput, "field 'passwordInput'", ConnectInputLayout.class);
        view = Utils.findRequiredView(source, R.id.log_in, "field 'loginButton' and method 'logIn'");
        target.loginButton = Utils.castView(view, R.id.log_in, "field 'loginButton'", Button.class);
        logInView = view;
        // DebouncingOnClickListener drops a click that comes too soon after another, so a double
        // tap does not call logIn twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.logIn(clicked);
            }
        });
        // The sign-up view is bound only for its click; no field in the activity holds it.
        view = Utils.findRequiredView(source, R.id.sign_up, "method 'signUp'");
        signUpView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.signUp();
            }
        });
    }

    @Override
    public void unbind() {
        SigninActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.emailInput = null;
        target.passwordInput = null;
        target.loginButton = null;

        // With the listeners removed, clicks after unbinding no longer reach the activity.
        logInView.setOnClickListener(null);
        logInView = null;
        signUpView.setOnClickListener(null);
        signUpView = null;
    }
}
