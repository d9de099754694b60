/*
 * Collects a complaint about a phone number, sends it through RestClient and exposes the outcome
 * as LiveData for a screen to observe. The screen sets the phone number and reports spinner
 * choices through onReasonSelected, which stores the reason. It then calls submitComplaint with
 * the comment text. Success posts a submitted event and clears both field flags; a failure becomes
 * either the comment flag or a string resource id on errorMessage.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Context;
import android.widget.AdapterView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.volley.NetworkResponse;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.api.RestClient;

public class ComplaintViewModel extends BaseViewModel {

    private final MutableLiveData<Event<Boolean>> submitted = new MutableLiveData<>();
    private final MutableLiveData<Event<Integer>> errorMessage = new MutableLiveData<>();
    /**
     * True while no reason is chosen; set from spinner selections and from a submit attempted
     * without a reason.
     */
    private final MutableLiveData<Boolean> reasonMissing = new MutableLiveData<>();
    private final MutableLiveData<Boolean> commentError = new MutableLiveData<>();
    private String phoneNumber;
    private String reason;

    public ComplaintViewModel(Application application) {
        super(application);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public LiveData<Boolean> getCommentError() {
        return commentError;
    }

    public LiveData<Event<Integer>> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Event<Boolean>> getSubmitted() {
        return submitted;
    }

    public LiveData<Boolean> getReasonMissing() {
        return reasonMissing;
    }

    /**
     * Position 0 counts as no reason: it raises reasonMissing and returns, leaving reason at
     * whatever an earlier selection stored. Any other position clears the flag, and the item's
     * text becomes the reason only when the adapter item is a CharSequence.
     */
    public void onReasonSelected(AdapterView<?> parent, int selectedItemPosition) {
        reasonMissing.setValue(selectedItemPosition == 0);

        if (selectedItemPosition == 0) {
            return;
        }

        Object selection = parent.getItemAtPosition(selectedItemPosition);
        if (selection instanceof CharSequence) {
            reason = selection.toString();
        }
    }

    /**
     * Only gaining focus clears the flag; losing focus leaves it as it is.
     */
    public void clearCommentError(boolean hasFocus) {
        if (hasFocus) {
            commentError.setValue(false);
        }
    }

    public void submitComplaint(Context context, String commentText) {
        // A reason must have been stored by onReasonSelected first, or no request is sent.
        if (reason == null) {
            reasonMissing.setValue(true);
            return;
        }

        RestClient.submitTelemarketerComment(phoneNumber, reason, commentText, context,
                response -> {
                    reasonMissing.setValue(false);
                    commentError.setValue(false);
                    submitted.setValue(new Event<>(true));
                },
                error -> {
                    NetworkResponse response = error.networkResponse;
                    // An error with no response or no body posts nothing, so the screen gets no
                    // message.
                    if (response != null && response.data != null) {
                        try {
                            // HTTP 412 takes the general error without reading the body.
                            if (response.statusCode == HttpURLConnection.HTTP_PRECON_FAILED) {
                                errorMessage.setValue(new Event<>(R.string.web_view_error_text_one));
                                return;
                            }

                            JSONObject json = new JSONObject(new String(response.data));
                            // getJSONObject throws when "errors" is missing or not an object. The
                            // catch then posts the general error.
                            json = json.getJSONObject("errors");

                            if (json != null) {
                                // Keys are checked in this order, so
                                // {"errors":{"user_id":[...],"comment":[...]}} shows the resubmit
                                // message and not the comment flag, while
                                // {"errors":{"comment":[...]}} alone only raises commentError.
                                if (json.has("user_id")) {
                                    errorMessage.setValue(new Event<>(R.string.telemarketer_complaint_resubmit_error));
                                } else if (json.has("comment")) {
                                    commentError.setValue(true);
                                } else if (json.has("phone_number")) {
                                    errorMessage.setValue(new Event<>(R.string.web_view_error_text_one));
                                } else {
                                    errorMessage.setValue(new Event<>(R.string.web_view_error_text_one));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorMessage.setValue(new Event<>(R.string.web_view_error_text_one));
                        }
                    }
                });
    }
}
