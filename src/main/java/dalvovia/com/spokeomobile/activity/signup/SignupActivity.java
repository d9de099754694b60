/*
 * Builds the sign-up screen: a terms text with three tappable link ranges, email and password
 * fields, a terms checkbox and a create button. Input events go to SignupViewModel for validation
 * and sign-up. The view model answers through LiveData that this activity observes to show errors,
 * enable the button or move on. A navigate event first asks for the draw-over-apps permission
 * where it is needed, then replaces the task with FCRAActivity. A connectivity receiver is
 * registered in onStart and removed in onStop, and it shows a snackbar when the device goes
 * offline.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.NetworkChangeReceiver;
import dalvovia.com.spokeomobile.util.SnackbarUtils;
import dalvovia.com.spokeomobile.viewmodel.SignupViewModel;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;
import dalvovia.com.spokeomobile.views.TypefaceColorSpan;

public class SignupActivity extends BaseActivity implements NetworkChangeReceiver.NetworkListener {
  View createView;

  ScrollView scrollView;

  ConnectInputLayout emailInput;

  ConnectInputLayout passwordInput;

  CheckBox termsCheckbox;

  TextView termsError;

  private NetworkChangeReceiver receiver;

  private SignupViewModel mViewModel;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_signup);
    ButterKnife.bind(this);
    TextView textView = this.findViewById(R.id.termsAndService);
    SpannableStringBuilder builder =
        new SpannableStringBuilder(textView.getText().toString());

    // The link covers the 12 characters that start at the first "Terms" in the layout text, so
    // this count must match the linked phrase. Tapping it opens the terms page in WebViewActivity
    // with the analytics query appended.
    int termsStart = textView.getText().toString().indexOf("Terms");
    int termsEnd = termsStart + 12;
    builder.setSpan(new TypefaceColorSpan(ResourcesCompat.getFont(this, R.font.roboto_regular),
            ContextCompat.getColor(this, R.color.link_blue)) {
      @Override public void onClick(View widget) {
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra("title_text", getString(R.string.terms_text));
        intent.putExtra("direct_url",
            getString(R.string.terms_link) + AppUtils.getAnalyticsQuery());
        startActivity(intent);
      }
    }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

    // The privacy link follows the same pattern and spans 14 characters from the first "Privacy".
    int privacyStart = textView.getText().toString().indexOf("Privacy");
    int privacyEnd = privacyStart + 14;
    builder.setSpan(new TypefaceColorSpan(ResourcesCompat.getFont(this, R.font.roboto_regular),
            ContextCompat.getColor(this, R.color.link_blue)) {
      @Override public void onClick(View widget) {
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra("title_text", getString(R.string.privacy_text));
        intent.putExtra("direct_url",
            getString(R.string.privacy_link) + AppUtils.getAnalyticsQuery());
        startActivity(intent);
      }
    }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

    int categoryStart = textView.getText().toString().indexOf("categories");
    // Here the span length of 10 equals the length of "categories" itself.
    int categoryEnd = categoryStart + 10;
    builder.setSpan(new TypefaceColorSpan(ResourcesCompat.getFont(this, R.font.roboto_regular),
            ContextCompat.getColor(this, R.color.link_blue)) {
      @Override public void onClick(View widget) {
        Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
        intent.putExtra("title_text", getString(R.string.categories_title));
        intent.putExtra("direct_url",
            getString(R.string.categories_link) + AppUtils.getAnalyticsQuery());
        startActivity(intent);
      }
    }, categoryStart, categoryEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

    textView.setText(builder);
    // LinkMovementMethod is what lets the spans receive taps, and the transparent highlight hides
    // the press colour.
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    textView.setHighlightColor(Color.TRANSPARENT);

    // The receiver is created once here, but it only listens between onStart and onStop.
    receiver = new NetworkChangeReceiver(this, "SignupActivity");
    emailInput.setListener(new ConnectInputLayout.InputListener() {
      @Override public void onFocusChanged(boolean hasFocus) {
        SignupActivity.this.onEmailFocusChanged(hasFocus);
      }

      @Override public void onInputChanged(String input) {
        validateEmail();
      }
    });
    passwordInput.setListener(new ConnectInputLayout.InputListener() {
      @Override public void onFocusChanged(boolean hasFocus) {
        SignupActivity.this.onPasswordFocusChanged(hasFocus);
      }

      @Override public void onInputChanged(String input) {
        SignupActivity.this.validatePassword();
      }
    });

    // Keep the keyboard hidden when the screen opens.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    // ViewModelProviders scopes the view model to this activity, so it survives rotation.
    // Observers are attached only after it has been fetched.
    mViewModel = ViewModelProviders.of(this).get(SignupViewModel.class);
    observeViewModel();
  }

  @Override protected boolean shouldCheckClipboard() {
    return false;
  }

  @Override protected String getScreenName() {
    return "SignUp";
  }

  @Override protected void onStart() {
    super.onStart();
    registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  @Override protected void onStop() {
    super.onStop();
    // Each onStart registration is paired with this unregister; calling unregisterReceiver without
    // a prior registration would throw IllegalArgumentException.
    unregisterReceiver(receiver);
  }

  @Override public void onOnline() {
    // Don't show.
  }

  @Override public void onOffline() {
    // The snackbar action does nothing.
    SnackbarUtils.showNoInternetSnackbar(scrollView, getBaseContext(), view -> {});
  }

  private void requestOverlayPermission() {
    // Below API 23 the permission is granted at install time, so the FCRA screen opens directly.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
      // Ask for the overlay permission first; the result continues to the FCRA screen.
      Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getPackageName()));
      // onActivityResult opens the FCRA screen whatever the request code is and whether or not the
      // permission was granted.
      startActivityForResult(intent, 100);
    } else {
      openFcra();
    }
  }

  private void validateEmail() {
    // While the user types, the field is rechecked only when an error is already shown. This check
    // passes the flag as false, while the focus-lost check passes true.
    if (emailInput.hasError() && mViewModel.validateEmail(emailInput.getInput(), false)) {
      // Clear the error as soon as the typed email is valid.
      emailInput.clearError();
    }
  }

  private void validatePassword() {
    if (passwordInput.hasError()
        && mViewModel.validatePassword(passwordInput.getInput(), false)) {
      passwordInput.clearError();
    }
  }

  private void showEmailTakenDialog() {
    // A dialog on a finishing activity would have no valid window, so nothing is shown in that
    // case.
    if (isFinishing()) {
      return;
    }
    emailInput.showErrorResource(R.string.email_error_taken);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.email_error_taken_title));
    builder.setMessage(getString(R.string.email_error_taken_message, emailInput.getInput()));
    // The login button carries the typed email to SigninActivity under the "email" extra.
    builder.setPositiveButton(R.string.login, (dialog, which) -> {
      dialog.dismiss();
      Intent intent = new Intent(this, SigninActivity.class);
      intent.putExtra("email", emailInput.getInput());
      startActivity(intent);
    });
    builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
    builder.show();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    openFcra();
  }

  private void openFcra() {
    Intent intent = new Intent(getBaseContext(), FCRAActivity.class);
    // NEW_TASK together with CLEAR_TASK replaces the existing task, so pressing back on the FCRA
    // screen does not return to sign-up. finish() ends this activity as well.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    intent.putExtra("new_sign_up", true);
    startActivity(intent);
    finish();
  }

  private void observeViewModel() {
    // The create button's enabled state follows the signup-enabled value.
    mViewModel.getSignupEnabled().observe(this, enabled -> createView.setEnabled(enabled));
    // Event values are read through getContentIfNotHandled, and each observer acts only on
    // non-null content, so a value that has already been handled is skipped.
    mViewModel.getNavigateEvent().observe(this, event -> {
      Boolean next = event.getContentIfNotHandled();
      if (next != null && next) {
        requestOverlayPermission();
      }
    });
    mViewModel.getEmailError().observe(this, event -> {
      Integer error = event.getContentIfNotHandled();
      if (error != null) {
        emailInput.showErrorResource(error);
      }
    });
    // A throttled response moves focus back to the email field.
    mViewModel.getThrottled().observe(this, event -> {
      Boolean show = event.getContentIfNotHandled();
      if (show != null && show) {
        emailInput.focusInput();
      }
    });
    mViewModel.getDuplicateEmailError().observe(this, event -> {
      Boolean show = event.getContentIfNotHandled();
      if (show != null && show) {
        showEmailTakenDialog();
      }
    });
    mViewModel.getPasswordError().observe(this, event -> {
      String error = event.getContentIfNotHandled();
      // isEmpty covers both a null message and an empty one.
      if (!TextUtils.isEmpty(error)) {
        passwordInput.showError(error);
      }
    });
    mViewModel.getServerError().observe(this, event -> {
      Boolean show = event.getContentIfNotHandled();
      if (show != null && show) {
        // A server error moves focus to the password field.
        passwordInput.focusInput();
      }
    });
    mViewModel.getGenericError().observe(this, event -> {
      Integer error = event.getContentIfNotHandled();
      if (error != null) {
        Snackbar.make(scrollView, error, Snackbar.LENGTH_LONG).show();
      }
    });
    mViewModel.getEmailValid().observe(this, event -> {
      Boolean valid = event.getContentIfNotHandled();
      if (valid != null && valid) {
        emailInput.clearError();
      }
    });
    mViewModel.getPasswordValid().observe(this, event -> {
      Boolean valid = event.getContentIfNotHandled();
      if (valid != null && valid) {
        passwordInput.clearError();
      }
    });
  }

  private void onEmailFocusChanged(boolean hasFocus) {
    // Validation on focus loss is skipped for an empty field, so moving through a blank form shows
    // no error.
    if (!hasFocus && !emailInput.getInput().isEmpty()) {
      mViewModel.validateEmail(emailInput.getInput(), true);
    }
  }

  private void onPasswordFocusChanged(boolean hasFocus) {
    if (!hasFocus && !passwordInput.getInput().isEmpty()) {
      mViewModel.validatePassword(passwordInput.getInput(), true);
    }
  }

  void termsCheckChanged() {
    // Only checking the box clears the mark; unchecking leaves the error hidden until the next
    // create attempt.
    if (termsCheckbox.isChecked()) {
      termsCheckbox.setSelected(false);
      termsError.setVisibility(View.GONE);
    }
  }

  void createAccount(View v) {
    // getSystemService can return null, hence the check below.
    InputMethodManager imm =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
    }
    // The selected state marks the checkbox while the terms are not accepted.
    termsCheckbox.setSelected(!termsCheckbox.isChecked());
    termsError.setVisibility(termsCheckbox.isChecked() ? View.GONE : View.VISIBLE);
    // signup runs even when the terms are unchecked. The view model receives the checkbox state
    // and decides.
    mViewModel.signup(emailInput.getInput(), passwordInput.getInput(), termsCheckbox.isChecked());
  }

  void login() {
    // Opens sign-in without a prefilled email, unlike the taken-email dialog.
    startActivity(new Intent(this, SigninActivity.class));
  }
}
