/*
 * Shows the account-terminated screen and logs the user out as soon as it is created; back presses
 * are swallowed, so the back button cannot leave this screen.
 */
package dalvovia.com.spokeomobile.activity.signup;

import android.os.Bundle;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.base.BaseActivity;
import dalvovia.com.spokeomobile.util.AppUtils;

public class AccountTerminatedActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        //intentionally empty.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_terminated);

        AppUtils.logOut(getApplicationContext());
    }

    @Override
    protected String getScreenName() {
        return "AccountTerminated";
    }
}
