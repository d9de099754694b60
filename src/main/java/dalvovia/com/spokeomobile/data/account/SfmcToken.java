/*
 * Holds an access token parsed from JSON together with the wall-clock time it expires, and reports
 * whether it is still usable.
 */
package dalvovia.com.spokeomobile.data.account;

import android.text.format.DateUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SfmcToken {

    private String accessToken;
    private long expiresAt;

    public SfmcToken(JSONObject json) {
        try {
            accessToken = json.getString("accessToken");
            int expiresIn = json.getInt("expiresIn");
            // Turns expiresIn seconds into an absolute deadline from the moment of parsing: 3600
            // gives now plus 3,600,000 ms. The long constant makes the product long, so it does
            // not overflow int.
            expiresAt = System.currentTimeMillis() + expiresIn * DateUtils.SECOND_IN_MILLIS;
        } catch (JSONException e) {
            Log.w("SFMCToken", e);
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isValid() {
        // A parse that fails before the token is read leaves it null, and one that fails
        // afterwards leaves expiresAt at 0; either way this returns false.
        return accessToken != null && System.currentTimeMillis() < expiresAt;
    }
}
