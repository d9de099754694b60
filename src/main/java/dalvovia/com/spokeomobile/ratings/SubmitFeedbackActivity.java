/*
 * Collects negative feedback: picking any radio option enables the submit view and reveals the
 * reason field. onSubmit sends the chosen option's text and the typed reason to FeedbackViewModel,
 * then returns RESULT_OK and finishes. ButterKnife binds the views in onCreate before any listener
 * is attached.
 */
package dalvovia.com.spokeomobile.ratings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.lifecycle.ViewModelProviders;

import butterknife.ButterKnife;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.FeedbackViewModel;

/**
 * Feedback form opened by the rating dialog; an OK result makes that dialog call dismiss().
 */
public class SubmitFeedbackActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

  RadioGroup optionsView;
  EditText reasonView;
  View submitView;

  private FeedbackViewModel viewModel;

  public SubmitFeedbackActivity() {
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_submit_feedback);
    ButterKnife.bind(this);

    // Must follow ButterKnife.bind, since optionsView is null until the binding assigns it.
    optionsView.setOnCheckedChangeListener(this);

    viewModel = ViewModelProviders.of(this).get(FeedbackViewModel.class);
    setupActionBar();
  }

  private void setupActionBar() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
    }
  }

  @Override protected String getScreenName() {
    return "SubmitFeedback";
  }


  @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
    // Called on every check change, so submit becomes usable as soon as any option is picked.
    submitView.setEnabled(true);
    reasonView.setVisibility(View.VISIBLE);
  }

  protected void onSubmit() {
    RadioButton selectedOption = optionsView.findViewById(optionsView.getCheckedRadioButtonId());
    // With nothing checked the id is -1, no view matches, and nothing is sent or returned, so the
    // dialog stays open.
    if (selectedOption != null) {
      // The reason may be an empty string, because the text field is never checked.
      viewModel.submitFeedback(selectedOption.getText().toString(), reasonView.getText().toString());
      setResult(RESULT_OK);
      finish();
    }
  }
}
