/*
 * Builds the complaint screen and hands user actions to ComplaintViewModel: the spinner, focus and
 * submit listeners pass them on, and four observed values drive the reason error, the comment
 * error, a snackbar message and closing the screen after a successful submit. The phone number is
 * given to the view model in onCreate, before any listener can fire.
 */
package dalvovia.com.spokeomobile.activity.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.snackbar.Snackbar;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;
import dalvovia.com.spokeomobile.viewmodel.ComplaintViewModel;

/**
 * Complaint form for the number in the phone_number extra: a reason picked from a spinner whose
 * first entry is only a prompt, and a comment. ComplaintViewModel sends it and reports a missing
 * reason, a comment the service refused, or another error.
 */
public class TelemarketerComplaintActivity extends BaseActivity {

    private ComplaintViewModel viewModel;

    private Spinner reasonSpinner;
    private TextView reasonError;
    private EditText commentInput;
    private TextView commentError;
    private View submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telemarketer_complaint);

        // The up arrow is enabled only when the theme provides an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        TextView numberView = findViewById(R.id.complaint_number);
        reasonSpinner = findViewById(R.id.complaint_reason);
        reasonError = findViewById(R.id.complaint_reason_error);
        commentInput = findViewById(R.id.complaint_comment);
        commentError = findViewById(R.id.complaint_comment_error);
        submitButton = findViewById(R.id.complaint_submit);

        viewModel = ViewModelProviders.of(this).get(ComplaintViewModel.class);
        // The number goes to the view model for sending and is shown formatted; a missing extra
        // gives null here.
        String phoneNumber = getIntent().getStringExtra("phone_number");
        viewModel.setPhoneNumber(phoneNumber);
        numberView.setText(PhoneFormatUtils.formatIfPhoneNumber(phoneNumber));

        // The reasons come from the complaint_reasons array, shown with the platform's stock
        // spinner row layouts.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.complaint_reasons, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        reasonSpinner.setAdapter(adapter);
        // Settles the prompt row as selected before the listener is set, so opening the screen
        // does not report a missing reason.
        reasonSpinner.setSelection(0, false);
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The view model receives the spinner and the raw position, prompt row included,
                // and works out what the selection means.
                viewModel.onReasonSelected(parent, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Both gaining and losing focus are passed on, with the flag telling which.
        commentInput.setOnFocusChangeListener((v, hasFocus) -> viewModel.clearCommentError(hasFocus));
        // The comment is read at click time, so the text sent is whatever is in the field when
        // submit is tapped.
        submitButton.setOnClickListener(v -> viewModel.submitComplaint(this, commentInput.getText().toString()));

        // Observers are attached last, after every view they touch has been found.
        observeViewModel();
    }

    private void observeViewModel() {
        viewModel.getReasonMissing().observe(this, missing ->
                reasonError.setVisibility(missing ? View.VISIBLE : View.GONE));

        viewModel.getCommentError().observe(this, error -> {
            commentError.setVisibility(error ? View.VISIBLE : View.GONE);
            // setSelected mirrors the error flag on the field, so a selector background can style
            // it.
            commentInput.setSelected(error);
        });

        viewModel.getErrorMessage().observe(this, event -> {
            // Only content returned by getContentIfNotHandled is shown, as a string resource id.
            Integer message = event.getContentIfNotHandled();
            if (message != null) {
                Snackbar.make(submitButton, message, Snackbar.LENGTH_LONG).show();
            }
        });

        viewModel.getSubmitted().observe(this, event -> {
            Boolean submitted = event.getContentIfNotHandled();
            // Null and false both leave the screen open; only true shows the toast and closes it.
            if (submitted != null && submitted) {
                Toast.makeText(this, R.string.complaint_submitted, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    @Override
    protected String getScreenName() {
        return "TelemarketerComplaint";
    }
}
