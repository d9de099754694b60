package dalvovia.com.spokeomobile.activity.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.Constants;

/**
 * Reads and writes the app's settings, keyed by the labels of Constants.PrefKey.
 */
public class SettingsManager {

    private static final String PREFS_NAME = "dalvovia.com.spokeomobile.settings";
    private static final String SORT_ORDER = "sortorder";

    private final SharedPreferences preferences;

    public SettingsManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isFreeUser(Context context) {
        return new SettingsManager(context).getFlag(Constants.PrefKey.FreeUser);
    }

    /**
     * Tells the user that updates are not fetched over mobile data while Wi-Fi only is set.
     */
    public static AlertDialog buildUpdateUnavailableDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(R.string.settings_update_unavailable_title)
                .setMessage(R.string.settings_update_unavailable_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }

    private static boolean defaultFlag(Constants.PrefKey key) {
        switch (key) {
            case FreeUser:
            case FirstTime:
            case UnknownCalls:
            case UserHasNotRatedApp:
            case UserHasNotSubmittedFeedback:
                return true;
            default:
                return false;
        }
    }

    public boolean getFlag(Constants.PrefKey key) {
        return preferences.getBoolean(key.toString(), defaultFlag(key));
    }

    public void setFlag(Constants.PrefKey key, boolean value) {
        preferences.edit().putBoolean(key.toString(), value).apply();
    }

    public boolean getBoolean(Constants.PrefKey key) {
        return getFlag(key);
    }

    public void setBoolean(Constants.PrefKey key, boolean value) {
        setFlag(key, value);
    }

    public boolean readFlag(Constants.PrefKey key) {
        return getFlag(key);
    }

    public void writeFlag(Constants.PrefKey key, boolean value) {
        setFlag(key, value);
    }

    public String getString(Constants.PrefKey key) {
        return preferences.getString(key.toString(), "");
    }

    public void setString(Constants.PrefKey key, String value) {
        preferences.edit().putString(key.toString(), value).apply();
    }

    public long getLong(Constants.PrefKey key) {
        return preferences.getLong(key.toString(), 0);
    }

    public void setLong(Constants.PrefKey key, long value) {
        preferences.edit().putLong(key.toString(), value).apply();
    }

    public Set<String> getStringSet(Constants.PrefKey key) {
        return preferences.getStringSet(key.toString(), new HashSet<>());
    }

    public void setStringSet(Constants.PrefKey key, Set<String> value) {
        preferences.edit().putStringSet(key.toString(), value).apply();
    }

    public long getLastUpdateTime() {
        return getLong(Constants.PrefKey.LastUpdateTime);
    }

    public void setLastUpdateTime(long time) {
        setLong(Constants.PrefKey.LastUpdateTime, time);
    }

    public CallLogUtils.CallType getSortOrder() {
        return CallLogUtils.CallType.valueOf(preferences.getString(SORT_ORDER, CallLogUtils.CallType.Recent.name()));
    }

    public void setSortOrder(CallLogUtils.CallType callType) {
        preferences.edit().putString(SORT_ORDER, callType.name()).apply();
    }

    public int getUpdatesLogCount() {
        return preferences.getInt(Constants.PrefKey.UpdatesLogCount.toString(), 0);
    }

    public void setUpdatesLogCount(int count) {
        preferences.edit().putInt(Constants.PrefKey.UpdatesLogCount.toString(), count).apply();
    }

    public void saveCredentials(String email, String password) {
        preferences.edit()
                .putString(Constants.PrefKey.Username.toString(), email)
                .putString(Constants.PrefKey.Password.toString(), password)
                .apply();
    }

    public void setUserId(String userId) {
        setString(Constants.PrefKey.UserId, userId);
    }

    public String getUserId() {
        return getString(Constants.PrefKey.UserId);
    }

    /**
     * The user id in Base64, as sent to analytics. Empty when no user id is stored.
     */
    public String getEncodedUserId() {
        return Base64.encodeToString(getUserId().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * True when an e-mail and password are stored.
     */
    public boolean isLoggedIn() {
        return !getString(Constants.PrefKey.Username).isEmpty() && !getString(Constants.PrefKey.Password).isEmpty();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
