/*
 * Asks the user, through a yes/no dialog whose text comes from UrlViewModel, whether to go ahead,
 * and calls the view model's openUrl on yes. onCreate loads the launching intent's extras into the
 * view model and then observes its two events: a message builds the dialog, and an error closes
 * the activity. Dismissing the dialog also finishes the activity, so the screen closes once the
 * prompt is answered.
 */
package dalvovia.com.spokeomobile.activity.fcm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProviders;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.UrlViewModel;

public class FCMUrlActivity extends BaseActivity implements DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

    private UrlViewModel viewModel;

    @Override
    protected String getScreenName() { return "FCMUrl"; }

    @Override
    protected boolean shouldCheckClipboard() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_url);
        viewModel = ViewModelProviders.of(this).get(UrlViewModel.class);

        viewModel.loadArguments(getIntent().getExtras());
        observeViewModel();
    }

    private void observeViewModel() {
        viewModel.getMessage().observe(this, event -> {
            String message = event.getContent();
            // The isFinishing check stops a dialog from being shown on an activity that is already
            // closing, which would leak its window.
            if (!isFinishing() && message != null) {
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setOnDismissListener(this)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, this)
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        viewModel.getShowError().observe(this, event -> {
            Boolean error = event.getContent();
            // The event content may be null, and only an explicit true closes the screen.
            if (error != null && error) {
                finish();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Both buttons dismiss the dialog, so this runs after either choice. For yes, onClick runs
        // before the dismissal, so openUrl is called before finish.
        finish();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int button) {
        // The negative button has no listener, but the id check keeps any other button from
        // opening the URL.
        if (button == DialogInterface.BUTTON_POSITIVE) {
            viewModel.openUrl(this);
        }
    }

}
