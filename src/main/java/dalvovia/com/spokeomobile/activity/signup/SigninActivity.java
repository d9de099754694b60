/*
 * Signs the user in with email and password through LoginViewModel and then moves to the screen
 * the view model names. The view model owns validation and login. This activity forwards input and
 * focus changes to it and renders its LiveData: button enablement, per-field errors, generic
 * snackbar errors and a navigate event. On Android M and later, if drawing over other apps is not
 * allowed, navigation first sends the user to the overlay-permission settings screen, and
 * onActivityResult finishes the navigation afterwards. A connectivity receiver is active between
 * onStart and onStop.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.NetworkChangeReceiver;
import dalvovia.com.spokeomobile.util.SnackbarUtils;
import dalvovia.com.spokeomobile.viewmodel.LoginViewModel;
import dalvovia.com.spokeomobile.views.ConnectInputLayout;

public class SigninActivity extends BaseActivity implements NetworkChangeReceiver.NetworkListener {

    /**
     * SigninActivity_ViewBinding fills these fields when ButterKnife.bind runs in onCreate.
     */
    ConnectInputLayout emailInput;

    ConnectInputLayout passwordInput;

    Button loginButton;

    /**
     * This view is looked up by id in onCreate rather than through the binding, and it anchors
     * every snackbar on this screen.
     */
    private ScrollView rootScrollView;

    private NetworkChangeReceiver connectivityReceiver;
    private LoginViewModel signinViewModel;

    /**
     * Runs on every keystroke and only clears an existing error once the input passes; it passes
     * false, while the check on focus loss passes true.
     */
    private void validateEmail() {
        if(emailInput.hasError()
                && signinViewModel.validateEmail(emailInput.getInput(), false)) {
            emailInput.clearError();
        }
    }

    private void validatePassword() {
        if(passwordInput.hasError()
                && signinViewModel.validatePassword(passwordInput.getInput(), false)) {
            passwordInput.clearError();
        }
    }

    private void observeViewModel() {
        signinViewModel.getLoginEnabled().observe(this, enabled-> {
            loginButton.setEnabled(enabled);
        });

        signinViewModel.getNavigateEvent().observe(this, event -> {
            // Navigation happens only for non-null true content.
            Boolean navigate = event.getContentIfNotHandled();
            if(navigate !=null && navigate) {
                // Without the permission, the system settings page for this package opens with
                // request code 100, and navigation waits for onActivityResult.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && !Settings.canDrawOverlays(SigninActivity.this)) {

                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 100);
                } else {
                    navigateAndClear(signinViewModel.getNextActivity());
                }
            }
        });

        signinViewModel.getEmailError().observe(this, event-> {
            String error = event.getContentIfNotHandled();
            if(error !=null) {
                emailInput.showError(error);
            }
        });

        // The FCRA error event only moves focus to the email field; this screen shows no message
        // for it.
        signinViewModel.getFcraError().observe(this, event ->{
            Boolean shouldShow = event.getContentIfNotHandled();
            if(shouldShow !=null && shouldShow) {
                emailInput.focusInput();
            }
        });

        signinViewModel.getPasswordError().observe(this, event-> {
            String error = event.getContentIfNotHandled();
            if(error !=null) {
                passwordInput.showError(error);
            }
        });

        signinViewModel.getGenericError().observe(this, event -> {
            // The content is a string resource id, which is passed straight to the snackbar.
            Integer message = event.getContentIfNotHandled();
            if(message !=null) {
                Snackbar.make(rootScrollView, message, Snackbar.LENGTH_LONG).show();
            }
        });

        signinViewModel.getEmailValid().observe(this, event -> {
            Boolean clearError = event.getContentIfNotHandled();
            if(clearError !=null && clearError) {
                emailInput.clearError();
            }
        });

        signinViewModel.getPasswordValid().observe(this, event -> {
            Boolean clearError = event.getContentIfNotHandled();
            if(clearError !=null && clearError) {
                passwordInput.clearError();
            }
        });
    }

    private void onEmailFocusChanged(boolean hasFocus) {
        // When focus leaves a non-empty field, the view model validates it strictly; an empty
        // field is left alone.
        if (!hasFocus) {
            if (!emailInput.getInput().isEmpty()) {
                signinViewModel.validateEmail(emailInput.getInput(), true);
            }
        }
    }

    private void onPasswordFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            if (!passwordInput.getInput().isEmpty()) {
                signinViewModel.validatePassword(passwordInput.getInput(), true);
            }
        }
    }

    @Override
    public void onOnline() {
    }

    @Override
    public void onOffline() {
        SnackbarUtils.showNoInternetSnackbar(rootScrollView, this, view -> {});
    }

    void logIn(View button){
        // The keyboard is hidden through the clicked button's window token before login is
        // requested.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null) {
            inputManager.hideSoftInputFromWindow(button.getWindowToken(),0);
        }
        signinViewModel.login(emailInput.getInput(), passwordInput.getInput());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Navigates for any request code and result, so returning from the settings screen
        // continues even if the permission was not granted.
        super.onActivityResult(requestCode, resultCode, data);
        navigateAndClear(signinViewModel.getNextActivity());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);
        ButterKnife.bind(this);

        rootScrollView = findViewById(R.id.scrollView);

        // A non-empty email extra fills in the field before the listeners are attached.
        if (getIntent().getExtras() != null) {
            String email = getIntent().getExtras().getString("email");
            if (!TextUtils.isEmpty(email)) {
                emailInput.setInput(email);
            }
        }

        emailInput.setListener(new ConnectInputLayout.InputListener() {
            @Override
            public void onFocusChanged(boolean focused) {
                SigninActivity.this.onEmailFocusChanged(focused);
            }

            @Override
            public void onInputChanged(String input) {
                validateEmail();
            }
        });

        passwordInput.setListener(new ConnectInputLayout.InputListener() {
            @Override
            public void onFocusChanged(boolean focused) {
                SigninActivity.this.onPasswordFocusChanged(focused);
            }

            @Override
            public void onInputChanged(String input) {
                validatePassword();
            }
        });

        // The keyboard is requested 400 ms after creation, while the window's initial soft-input
        // state is set to hidden further down.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null) {
            new Handler().postDelayed(() -> inputManager.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT), 400);
        }

        TextView forgotPassword = findViewById(R.id.forgotPassword);

        forgotPassword.setOnClickListener(view  -> {
            Intent intent = new Intent(SigninActivity.this, ResetPasswordActivity.class);
            startActivity(intent);
        });

        connectivityReceiver = new NetworkChangeReceiver(this, "SigninActivity");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The view model is assigned after the listeners above that call it; they use it only when
        // they fire.
        signinViewModel = ViewModelProviders.of(this).get(LoginViewModel.class);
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
    protected boolean shouldCheckClipboard() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "Signin";
    }

    /**
     * Opens sign-up on top of this screen without finishing it.
     */
    void signUp() {
        Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
        startActivity(intent);
    }

    private void navigateAndClear(Class nextActivityClass) {
        Intent intent = new Intent(getBaseContext(), nextActivityClass);
        // NEW_TASK together with CLEAR_TASK empties the back stack, and the extra new_sign_up is
        // always set to false on this path.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("new_sign_up", false);
        startActivity(intent);
        finish();
    }

}
