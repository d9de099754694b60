/*
 * Records a feedback answer as a "feedback_submitted" analytics event, then stores false under
 * UserHasNotSubmittedFeedback.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import dalvovia.com.spokeomobile.util.Constants;

public class FeedbackViewModel extends BaseViewModel {

    public FeedbackViewModel(Application application) {
        super(application);
    }

    public void submitFeedback(String selection, String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("selection", selection);
        // A null or empty reason is left out, so only the selection is logged.
        if (!TextUtils.isEmpty(reason)) {
            bundle.putString("reason", reason);
        }
        getAnalytics().logEvent("feedback_submitted", bundle);
        getSettings().setBoolean(Constants.PrefKey.UserHasNotSubmittedFeedback, false);
    }
}
