/*
 * Parses a password change reply from JSON into a success flag, a message and the name of the
 * field at fault. A missing or mistyped key stops parsing and marks the reply failed, leaving the
 * fields not yet read null. The two error checks match error_at only when the reply failed.
 */
package dalvovia.com.spokeomobile.data.account;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordResponse {
    private boolean success;
    private String message;
    private String errorAt;

    public ChangePasswordResponse(JSONObject json) {
        try {
            message = json.getString("message");
            success = json.getBoolean("is_success");
            // error_at is read last and is required, so a reply without it ends up unsuccessful
            // even when is_success was true.
            errorAt = json.getString("error_at");
        } catch (JSONException e) {
            success = false;
            Log.w("ChangePasswordResponse", e);
        }
    }

    public String getMessage() {
        return message;
    }

    public boolean isCurrentPasswordError() {
        return  !isSuccess() && "current_password".equals(errorAt);
    }

    public boolean isNewPasswordError() {
        return  !isSuccess() && "new_password".equals(errorAt);
    }

    public boolean isSuccess() {
        return success;
    }
}
