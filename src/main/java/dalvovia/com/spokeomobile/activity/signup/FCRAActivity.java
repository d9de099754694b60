/*
 * Lets the user pick one or more options from a list that FCRAViewModel supplies, adds free text
 * when the extra entry is on, submits the choice, and then moves to whatever screen the view model
 * names. onCreate binds the views, passes the intent extras to the view model, registers it as a
 * lifecycle observer and subscribes to its LiveData. Option data reaches showOptions, which hands
 * the map to FcraListAdapter with this activity as its selection listener. The adapter's callbacks
 * keep selectedIds and otherSelected current. onClick checks both with isValidSelection before
 * submitting and shows an inline error if the check fails.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.TreeMap;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.viewmodel.FCRAViewModel;

public class FCRAActivity extends BaseActivity implements View.OnClickListener, FcraListAdapter.SelectionListener {

    /**
     * FCRAActivity_ViewBinding fills these view fields when ButterKnife.bind runs in onCreate, and
     * sets them back to null on unbind.
     */
    TextView errorView;
    TextView titleText;
    TextView helpText;
    Button submitButton;
    RecyclerView recyclerView;
    ScrollView mainScrollView;
    AppBarLayout toolBarLayout;
    EditText otherInput;

    private FCRAViewModel fcraViewModel;

    /**
     * Mirrors the adapter's all-selected flag; while it is true the free-text input is visible and
     * must hold text to pass validation.
     */
    private boolean otherSelected = false;
    /**
     * Holds the last list the adapter reported; it stays null until the first selection change,
     * and isValidSelection treats null as invalid.
     */
    private ArrayList<Integer> selectedIds;

    /**
     * The input's selected state is cleared only when it holds text, so an empty required field
     * keeps its mark.
     */
    private void hideError() {
        errorView.setVisibility(View.GONE);
        if(otherSelected && !TextUtils.isEmpty(otherInput.getText())) {
            otherInput.setSelected(false);
        }
    }

    private void observeViewModel() {
        fcraViewModel.getNewSignUp().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // A true value sets the create-account label on the button, and false sets the
                // update-account label.
                if(aBoolean) {
                    submitButton.setText(getResources().getString(R.string.fcra_create_account));
                }
                else {
                    submitButton.setText(getResources().getString(R.string.fcra_update_account));
                }
            }
        });

        fcraViewModel.getFcraOptions().observe(this, new Observer<TreeMap<String, String>>() {
            @Override
            public void onChanged(TreeMap<String, String> fcraOptions) {
                if (fcraOptions != null) {
                    showOptions(fcraOptions);
                }
            }
        });

        fcraViewModel.getLoadFailed().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loadFailed) {
                // A failed load shows the toolbar and a long snackbar.
                if (loadFailed) {
                    toolBarLayout.setVisibility(View.VISIBLE);
                    Snackbar.make(mainScrollView, R.string.web_view_error_text_one, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        fcraViewModel.getSubmitFailed().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean submitFailed) {
                if(submitFailed) {
                    // onClick disabled the button before submitting; re-enabling it here lets the
                    // user try again after a failure.
                    submitButton.setEnabled(true);
                    Snackbar.make(mainScrollView, R.string.web_view_error_text_one, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        fcraViewModel.getNextActivity().observe(this, new Observer<Class>() {
            @Override
            public void onChanged(Class nextActivity) {
                // The keyboard is hidden on every emission, including a null one, before any
                // navigation.
                toggleKeyboard(false);
                if (nextActivity != null) {
                    Intent intent = new Intent(getBaseContext(), nextActivity);
                    // NEW_TASK together with CLEAR_TASK empties the existing back stack, so
                    // pressing back on the next screen cannot return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void showError(int message) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setText(message);
        // Marks the free-text field as selected only when the extra entry is on and its text is
        // empty.
        if(otherSelected && TextUtils.isEmpty(otherInput.getText())) {
            otherInput.setSelected(true);
        }
    }

    @Override
    public void onClick(View view) {
        // Example: selectedIds [2] with otherSelected true and empty text gives fcra_other_error;
        // a null or empty selectedIds with the extra entry off gives fcra_selection_error.
        if (!isValidSelection(selectedIds, otherInput.getText().toString())) {
            if(otherSelected && TextUtils.isEmpty(otherInput.getText().toString())) {
                showError(R.string.fcra_other_error);
            }
            else {
                showError(R.string.fcra_selection_error);
            }
            return;
        }
        hideError();

        // The button stays disabled until the submit-failed observer re-enables it, so no second
        // submission can start while one is pending.
        submitButton.setEnabled(false);
        fcraViewModel.submitFcra(selectedIds, otherInput.getText().toString());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcra);
        ButterKnife.bind(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The view model receives the intent extras before it is registered as a lifecycle
        // observer and before any of its LiveData is observed.
        fcraViewModel = ViewModelProviders.of(this).get(FCRAViewModel.class);
        submitButton.setOnClickListener(this);

        fcraViewModel.readArguments(getIntent().getExtras());

        getLifecycle().addObserver(fcraViewModel);

        observeViewModel();
    }

    @Override
    protected boolean shouldCheckClipboard() {
        return false;
    }

    @Override
    protected String getScreenName() {
        return "FCRAA";
    }

    /**
     * The text watcher calls this on every change; the selected mark is cleared as soon as the
     * field holds text.
     */
    void otherInputChanged() {
        if(otherInput.isSelected() && !TextUtils.isEmpty(otherInput.getText())) {
            otherInput.setSelected(false);
        }
    }

    /**
     * The title, help text and submit button become visible only once options arrive; each
     * emission replaces the adapter with a new one.
     */
    private void showOptions(TreeMap<String, String> fcraOptions) {
        titleText.setVisibility(View.VISIBLE);
        helpText.setVisibility(View.VISIBLE);
        submitButton.setVisibility(View.VISIBLE);

        FcraListAdapter adapter = new FcraListAdapter(fcraOptions, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Showing the keyboard uses toggleSoftInput with SHOW_IMPLICIT, and hiding it uses the scroll
     * view's window token; nothing happens when the input service is unavailable.
     */
    private void toggleKeyboard(boolean shouldShow) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager != null) {
            if(shouldShow) {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
            else {
                inputManager.hideSoftInputFromWindow(mainScrollView.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onAllSelectedChanged(boolean allSelected) {
        otherSelected = allSelected;

        otherInput.setVisibility(allSelected ? View.VISIBLE : View.GONE);
        if(allSelected) {
            otherInput.requestFocus();
            toggleKeyboard(true);
            // After a 250 ms delay the scroll view jumps to its bottom, giving the field just made
            // visible time to appear.
            mainScrollView.postDelayed(() -> {
                mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }, 250);
        }
        else {
            // Turning the extra entry off also clears any error and its mark and hides the
            // keyboard, because the free text no longer counts.
            hideError();
            otherInput.setSelected(false);
            toggleKeyboard(false);
        }
    }

    @Override
    public void onSelectionChanged(ArrayList<Integer> selectedIds) {
        this.selectedIds = selectedIds;

        // A non-empty selection hides the error, while an empty one leaves any error that is
        // showing.
        if(this.selectedIds.size() > 0) {
            hideError();
        }
    }

    /**
     * Returns true only for a non-null, non-empty id list and, when the extra entry is on,
     * non-empty text.
     */
    private boolean isValidSelection(ArrayList<Integer> selectedIds, String otherInput) {
        return (selectedIds != null
                && selectedIds.size() != 0
                && !(otherSelected && TextUtils.isEmpty(otherInput)));
    }
}
