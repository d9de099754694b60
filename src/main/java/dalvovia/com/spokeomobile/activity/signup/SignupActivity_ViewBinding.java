/*
 * Connects SignupActivity's fields and handlers to the views of the sign-up layout. The
 * constructor looks up each required view, assigns it to the activity's field, and attaches
 * listeners that call createAccount, termsCheckChanged and login. unbind reverses all of this. The
 * binding keeps its own references to the views it listens on, so it can still detach their
 * listeners after the activity's fields are nulled.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

public class SignupActivity_ViewBinding implements Unbinder {
  private SignupActivity activity;

  private View createView;

  private View termsView;

  private View loginView;

  public SignupActivity_ViewBinding(final SignupActivity target, View source) {
    activity = target;

    View view;
    // findRequiredView throws an exception naming the field and method if the id is missing from
    // the layout.
    view = Utils.findRequiredView(source, R.id.create, "field 'createView' and method 'createAccount'");
    target.createView = view;
    createView = view;
    // The debouncing listener ignores a quick second tap, so createAccount is not started twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.createAccount(p0);
      }
    });
    target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    target.emailInput = Utils.findRequiredViewAsType(source, R.id.emailAddress, "field 'emailInput'",
        ConnectInputLayout.class);
    target.passwordInput = Utils.findRequiredViewAsType(source, R.id.password, "field 'passwordInput'",
        ConnectInputLayout.class);
    view = Utils.findRequiredView(source, R.id.termsCheckBox,
        "field 'termsCheckbox' and method 'termsCheckChanged'");
    // castView checks that the found view really is a CheckBox before assigning it.
    target.termsCheckbox = Utils.castView(view, R.id.termsCheckBox, "field 'termsCheckbox'", CheckBox.class);
    termsView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.termsCheckChanged();
      }
    });
    target.termsError = Utils.findRequiredViewAsType(source, R.id.terms_error, "field 'termsError'", TextView.class);
    view = Utils.findRequiredView(source, R.id.login, "method 'login'");
    loginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.login();
      }
    });
  }

  @Override public void unbind() {
    SignupActivity target = activity;
    // unbind works only once; a second call throws because activity is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    activity = null;

    target.createView = null;
    target.scrollView = null;
    target.emailInput = null;
    target.passwordInput = null;
    target.termsCheckbox = null;
    target.termsError = null;

    // Removing the listeners stops the views from calling into the released activity.
    createView.setOnClickListener(null);
    createView = null;
    ((CompoundButton) termsView).setOnCheckedChangeListener(null);
    termsView = null;
    loginView.setOnClickListener(null);
    loginView = null;
  }
}
