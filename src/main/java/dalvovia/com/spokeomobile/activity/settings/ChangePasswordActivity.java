/*
 * Runs the change-password form: validate checks the three inputs locally, and only a passing save
 * hands the raw values to PasswordChangeViewModel.changePassword. The view model answers through
 * events observed in observeViewModel. Success shows a message and closes the screen after a
 * delay, a generic failure shows a snackbar, and server field errors land on the matching input.
 * Each input's listener re-runs validation quietly while typing, to clear stale errors, and with
 * messages when a non-empty field loses focus. A NetworkChangeReceiver is registered only between
 * onStart and onStop and reports going offline with a snackbar.
 */
package dalvovia.com.spokeomobile.activity.settings;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.data.account.ChangePasswordResponse;
import dalvovia.com.spokeomobile.util.NetworkChangeReceiver;
import dalvovia.com.spokeomobile.util.SnackbarUtils;
import dalvovia.com.spokeomobile.viewmodel.PasswordChangeViewModel;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

public class ChangePasswordActivity extends BaseActivity implements NetworkChangeReceiver.NetworkListener {
    /**
     * The fields without private are filled by the generated view binding during ButterKnife.bind
     * in onCreate.
     */
    View layout;
    ConnectInputLayout currentInput;
    ConnectInputLayout newInput;
    ConnectInputLayout confirmInput;
    Button button;
    /**
     * Created in onCreate and registered only while started. onStart and onStop must stay paired,
     * because unregistering a receiver that is not registered throws.
     */
    private NetworkChangeReceiver receiver;
    private PasswordChangeViewModel viewModel;

    @Override protected String getScreenName() {
        return "ChangePassword";
    }

    private void observeViewModel() {
        viewModel.getPasswordResult().observe(this, event -> {
            Boolean result = event.getContentIfNotHandled();
            // Only a non-null true result acts. A false or missing result leaves the screen open.
            if (result != null && result) {
                Snackbar.make(layout, R.string.change_password_success, Snackbar.LENGTH_LONG).show();
                // finish runs 1500 ms later on this thread's looper, so the success snackbar is
                // visible before the screen closes.
                new Handler().postDelayed(this::finish, 1500); //1.5 seconds
            }
        });

        viewModel.getError().observe(this, event -> {
            Boolean error = event.getContentIfNotHandled();
            if (error != null && error) {
                Snackbar.make(layout, R.string.web_view_error_text_one, Snackbar.LENGTH_LONG).show();
            }
        });

        viewModel.getResponseError().observe(this, event -> {
            ChangePasswordResponse response = event.getContentIfNotHandled();
            if (response == null) {
                return;
            }

            // A new-password error wins over a current-password error. Any other response shows
            // the server message in a snackbar.
            if (response.isNewPasswordError()) {
                newInput.showError(response.getMessage());
            } else if (response.isCurrentPasswordError()) {
                    currentInput.showError(response.getMessage());
            } else {
                Snackbar.make(layout, response.getMessage(), Snackbar.LENGTH_LONG).show();
            }
        });

        viewModel.getButtonEnabled().observe(this, enabled -> {
            // A null value leaves the button state unchanged.
            if (enabled != null) {
                button.setEnabled(enabled);
            }
        });
    }

        /**
         * Validates with messages shown. save uses it, and so does onFocusChanged when a filled
         * field loses focus.
         */
        private boolean validateWithErrors() {
        //recheck errors and clear them if the password is now valid
        return validate(true);
    }

    @Override public void onOnline() {

    }

    /**
     * Called by the receiver when connectivity is lost.
     */
    @Override public void onOffline() {
        SnackbarUtils.showNoInternetSnackbar(layout, getBaseContext(), view -> {

        });
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);
        // The action bar can be absent, so the up button is enabled only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // All three listeners follow the same pattern: typing clears that field's error only once
        // the whole form passes, and leaving the field runs the full validation.
        currentInput.setListener(new ConnectInputLayout.InputListener() {
            @Override public void onInputChanged(String input) {
                clearErrorIfValid(currentInput);
            }

            @Override public void onFocusChanged(boolean hasFocus) {
                ChangePasswordActivity.this.onFocusChanged(currentInput, hasFocus);
            }
        });
        newInput.setListener(new ConnectInputLayout.InputListener() {
            @Override public void onInputChanged(String input) {
                clearErrorIfValid(newInput);
            }

            @Override public void onFocusChanged(boolean hasFocus) {
                ChangePasswordActivity.this.onFocusChanged(newInput, hasFocus);
            }
        });
        confirmInput.setListener(new ConnectInputLayout.InputListener() {
            @Override public void onInputChanged(String input) {
                clearErrorIfValid(confirmInput);
            }

            @Override public void onFocusChanged(boolean hasFocus) {
                ChangePasswordActivity.this.onFocusChanged(confirmInput, hasFocus);
            }
        });
        receiver = new NetworkChangeReceiver(this, "ChangePasswordActivity");
        viewModel = ViewModelProviders.of(this).get(PasswordChangeViewModel.class);
        // Observers attach only after viewModel is set, because each lambda reads from it.
        observeViewModel();
    }

    @Override protected void onStart() {
        super.onStart();
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    /**
     * Invoked by the generated binding's click listener. The clicked view supplies the window
     * token used to hide the keyboard.
     */
    void save(View view) {
        //Hide keyboard if needed
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Nothing is sent unless local validation passes.
        if (validateWithErrors()) {
            viewModel.changePassword(currentInput.getInput(), newInput.getInput(), confirmInput.getInput());
        }
    }

    private void onFocusChanged(ConnectInputLayout input, boolean hasFocus) {
        // Leaving an empty field shows no errors, so moving through a blank form stays quiet.
        if (!hasFocus && !input.getInput().isEmpty()) {
            validateWithErrors();
        }
    }

    /**
     * Checks in a fixed order and returns true only when the current password is present, the new
     * password equals the confirmation, is not "password" in any letter case and has at least 8
     * characters. With required false no messages are shown, but fields are still cleared along
     * the way. clearErrorIfValid relies on that mode while typing.
     */
    private boolean validate(boolean required) {
        boolean error = false;

        // With no current password nothing else is checked, and the other two errors are cleared,
        // so this field is the only one that can show an error.
        if (TextUtils.isEmpty(currentInput.getInput())) {
            if (required) {
                currentInput.showErrorResource(R.string.change_password_error_current_empty);
            }
            newInput.clearError();
            confirmInput.clearError();
            return false;
        }

        // Both new fields empty: only the new field gets a message.
        if (TextUtils.isEmpty(newInput.getInput()) && TextUtils.isEmpty(confirmInput.getInput())) {
            if (required) {
                newInput.showErrorResource(R.string.change_password_error_new_empty);
            }
            currentInput.clearError();
            confirmInput.clearError();
            return false;
        }

        // New empty but confirm filled: both get messages, since they cannot match.
        if (TextUtils.isEmpty(newInput.getInput()))
        {
            if (required) {
                newInput.showErrorResource(R.string.change_password_error_new_empty);
            }
            if (required) {
                confirmInput.showErrorResource(R.string.change_password_error_mismatch);
            }
            currentInput.clearError();
            return false;
        }

        // From here the checks add up in error instead of returning early, so new and confirm can
        // both show messages. For example, "Password" confirmed as "password1" puts the mismatch
        // on confirm and the reserved-word message on new.
        if (!newInput.getInput().equals(confirmInput.getInput())) {
            if (required) {
                confirmInput.showErrorResource(R.string.change_password_error_mismatch);
            }
            currentInput.clearError();
            newInput.clearError();
            error = true;
        }

        if (newInput.getInput().equalsIgnoreCase("password")) {
            if (required) {
                newInput.showErrorResource(R.string.password_error_password);
            }

            // Keeps the mismatch message on confirm when the check above set one.
            if (!error) {
                confirmInput.clearError();
            }
            currentInput.clearError();
            error = true;
        }

        // Length counts Java chars. For example, "abc1234" has 7 and fails here even when confirm
        // matches.
        if (newInput.getInput().length() < 8) {
            if (required) {
                newInput.showErrorResource(R.string.password_error);
            }
            error = true;
        }

        if (error) {
            return false;
        }

        // Every check passed, so any stale message on all three fields is cleared.
        currentInput.clearError();
        newInput.clearError();
        confirmInput.clearError();
        return true;
    }

    /**
     * Clears this field's error only when the whole form now passes, not just this field. The
     * quiet validate call may also clear other fields' errors on its early-return paths.
     */
    private void clearErrorIfValid(ConnectInputLayout input) {
        if (input.hasError() && validate(false)) {
            input.clearError();
        }
    }
}
