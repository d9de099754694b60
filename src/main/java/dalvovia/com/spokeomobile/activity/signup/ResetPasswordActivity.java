/*
 * Lets the user request a password reset for an email address and reports the outcome. reset
 * validates the address strictly, disables the button and calls
 * ResetPasswordViewModel.resetPassword. The view model's success and error events then show either
 * a confirmation dialog or a snackbar, log an analytics event and re-enable the button. While the
 * user types, validation runs only to clear an existing error; it runs strictly when the field
 * loses focus. A connectivity receiver is registered between onStart and onStop and shows a
 * no-internet snackbar when it reports the device offline.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.NetworkChangeReceiver;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.util.SnackbarUtils;
import dalvovia.com.spokeomobile.viewmodel.ResetPasswordViewModel;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

public class ResetPasswordActivity extends BaseActivity implements NetworkChangeReceiver.NetworkListener {

    ConnectInputLayout emailInput;

    Button button;

    View layout;

    private NetworkChangeReceiver connectivityReceiver;
    private ResetPasswordViewModel resetViewModel;

    /**
     * Called on every input change, this clears an existing error and never adds one, because
     * validateEmail(false) writes no error text.
     */
    private void clearEmailErrorIfValid() {
        if(emailInput.hasError() && validateEmail(false)) {
            emailInput.clearError();
        }
    }

    private void showSentDialog() {
        // Nothing is built while the activity is finishing, so no dialog is opened for a closing
        // window.
        if (isFinishing()) {
            return;
        }

        String message = getString(
                R.string.reset_password_sent_message,
                emailInput.getInput());

        SpannableString spannableMessage = new SpannableString(message);
        int startIndex = message.toLowerCase().indexOf(emailInput.getInput().toLowerCase());
        int endIndex = emailInput.getInput().length() + startIndex;
        endIndex = Math.min(endIndex, message.length());

        if (startIndex >= 0) {
            // If setting the span fails, the error is logged, the text only loses its bold, and
            // the dialog still shows.
            try {
                spannableMessage.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            } catch (Exception ex) {
                Log.w("ResetPasswordActivity", ex);
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder  .setTitle(R.string.reset_password_sent_title)
                .setMessage(spannableMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.reset_password_sent_ok, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                });

        // A failure to show the dialog is logged rather than passed up.
        try {
            builder.show();
        } catch (Exception ex) {
            Log.w("ResetPasswordActivity", ex);
        }
    }

    private void observeViewModel() {
        // The view model is registered as a lifecycle observer before any of its LiveData is
        // observed.
        getLifecycle().addObserver(resetViewModel);
        resetViewModel.getSuccessEvent().observe(this, event -> {
            if(event != null) {
                // Each event handler acts only on a non-null true value read through
                // getContentIfNotHandled.
                Boolean success = event.getContentIfNotHandled();
                if (success != null && success) {
                    showSentDialog();
                    logResetEvent(true);
                    // reset disabled the button; both the success path and the error path
                    // re-enable it.
                    button.setEnabled(true);
                }
            }
        });

        resetViewModel.getErrorEvent().observe(this, event -> {
            if(event != null) {
                Boolean error = event.getContentIfNotHandled();
                if (error != null && error) {
                    Snackbar.make(layout, R.string.web_view_error_text_one, Snackbar.LENGTH_LONG).show();
                    logResetEvent(false);
                    button.setEnabled(true);
                }
            }
        });

        // The keyboard is hidden whenever the in-progress value turns true.
        resetViewModel.getInProgress().observe(this, inProgress -> {
            if (inProgress) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager != null) {
                    inputManager.hideSoftInputFromWindow(button.getWindowToken(),0);
                }
            }
        });

        resetViewModel.getKeyboardTrigger().observe(this, open -> {
            if (open) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(inputManager != null) {
                    // The keyboard is requested 400 ms later, and the window's initial soft-input
                    // state is set to hidden right after that request is posted.
                    new Handler().postDelayed(() -> inputManager.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT), 400);
                }
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });
    }

    /**
     * Strict mode writes the matching error text into the field.
     */
    private boolean validateEmailStrict() {
        return validateEmail(true);
    }

    private void logResetEvent(boolean success) {
        Bundle params = new Bundle();
        // The success flag is logged under the reset_password event as the string "true" or
        // "false".
        params.putString("success", String.valueOf(success));
        getAnalytics().logEvent("reset_password", params);
    }

    /**
     * Checks run in order: empty input fails first, then input that PhoneFormatUtils.isValidEmail
     * rejects. A pass clears any error even when setError is false. Example: "" returns false and,
     * in strict mode, shows email_error_empty.
     */
    private boolean validateEmail(boolean setError) {
        if (TextUtils.isEmpty(emailInput.getInput())) {
            if(setError) {
                emailInput.showErrorResource(R.string.email_error_empty);
            }
            return false;
        }

        if (!PhoneFormatUtils.isValidEmail(emailInput.getInput())) {
            if(setError) {
                emailInput.showErrorResource(R.string.email_error);
            }
            return false;
        }

        emailInput.clearError();
        return true;
    }

    @Override
    public void onOnline() {
    }

    @Override
    public void onOffline() {
        // The snackbar's action does nothing.
        SnackbarUtils.showNoInternetSnackbar(layout, getBaseContext(), v -> {});
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        ButterKnife.bind(this);

        resetViewModel = ViewModelProviders.of(this).get(ResetPasswordViewModel.class);

        // Up navigation is turned on only when an action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        emailInput.setListener(new ConnectInputLayout.InputListener() {
            @Override
            public void onFocusChanged(boolean focused) {
                ResetPasswordActivity.this.onFocusChanged(focused);
            }

            @Override
            public void onInputChanged(String input) {
                clearEmailErrorIfValid();
            }
        });

        // The receiver is created here but is registered only in onStart.
        connectivityReceiver = new NetworkChangeReceiver(this, "ResetPasswordActivity");
        observeViewModel();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registration in onStart matches the unregister call in onStop; Android throws when a
        // receiver that is not registered is unregistered.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();

        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public boolean shouldCheckClipboard() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "ResetPassword";
    }

    /**
     * Invalid input leaves the button enabled and sends no request.
     */
    void reset(View button) {
        if (validateEmailStrict()) {
            button.setEnabled(false);
            resetViewModel.resetPassword(emailInput.getInput());
        }
    }

    private void onFocusChanged(boolean hasFocus) {
        // When focus leaves the field, non-empty input is checked strictly, and empty input gets
        // no error.
        if (!hasFocus) {
            if (!emailInput.getInput().isEmpty()) {
                validateEmailStrict();
            }
        }
    }
}
