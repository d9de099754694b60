package dalvovia.com.spokeomobile.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.account.SfmcToken;
import dalvovia.com.spokeomobile.util.Constants;

/**
 * Opts the signed-in user in to marketing messages once: asks the service for an access token
 * (kept while valid, for that user), sends the opt-in with it, and records SFMCOptedIn on success.
 */
public class SfmcApi {

  private static final String TAG = "SfmcApi";

  @SuppressLint("StaticFieldLeak")
  private static SfmcApi instance;
  private final Context context;
  private SfmcToken token;
  /** The user the token was fetched for: another user signed in later asks for a token of their own. */
  private String tokenUserId;

  private SfmcApi(Context context) {
    this.context = context.getApplicationContext();
  }

  public static SfmcApi getInstance(Context context) {
    if (instance == null) {
      // Called from a screen's onCreate, before RestClient may have handed ApiEndpoints a Context.
      ApiEndpoints.init(context);
      instance = new SfmcApi(context);
    }
    return instance;
  }

  public void optInToSfmc(final SettingsManager settings) {
    if (settings.getFlag(Constants.PrefKey.SFMCOptedIn)) {
      return;
    }

    final String userId = settings.getEncodedUserId();
    if (token != null && token.isValid() && userId.equals(tokenUserId)) {
      sendOptIn(settings);
    } else {
      RestClient.getSfmcToken(userId, context,
          response -> {
            token = new SfmcToken(response);
            tokenUserId = userId;
            if (token.isValid()) {
              sendOptIn(settings);
            }
          },
          error -> Log.e(TAG, "token error: " + error));
    }
  }

  private void sendOptIn(final SettingsManager settings) {
    RestClient.sfmcOptIn(token.getAccessToken(), settings.getString(Constants.PrefKey.Username),
        settings.getEncodedUserId(), context,
        response -> settings.setFlag(Constants.PrefKey.SFMCOptedIn, true),
        error -> Log.e(TAG, "opt-in error: " + error));
  }
}
