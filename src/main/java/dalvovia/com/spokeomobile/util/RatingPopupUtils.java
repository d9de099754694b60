package dalvovia.com.spokeomobile.util;

import android.content.Context;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.UsageCounter;
import dalvovia.com.spokeomobile.data.model.UsageCounters;

/**
 * Decides when the app rating prompt may appear and resets the usage counters after a prompt.
 */
public class RatingPopupUtils {

    /**
     * Eligible while fewer than 2 attempts are recorded and any one counter reaches its threshold:
     * 5 blocked telemarketers, 10 identified callers, 7 app opens or 11 searches. For example, 4
     * blocked telemarketers with 10 identified callers qualifies.
     */
    public static boolean shouldShowRatingPopup(Context context) {
        UsageCounter usageCounter = UsageCounters.getUsageCounter(context, null);
        SettingsManager settingsManager = new SettingsManager(context);

        return settingsManager.getLong(Constants.PrefKey.RatingPopupRequestAttempts) < 2 &&
                (usageCounter.getBlockedTelemarketersValue() >= 5 ||
                        usageCounter.getIdentifiedCallersValue() >= 10 ||
                        usageCounter.getAppOpensValue() >= 7 ||
                        usageCounter.getSearchesValue() >= 11);
    }

    public static void incrementRatingAttempts(Context context) {

        // update prefs
        SettingsManager settingsManager = new SettingsManager(context);
        long requestAttemptsLong = settingsManager.getLong(Constants.PrefKey.RatingPopupRequestAttempts);
        settingsManager.setLong(Constants.PrefKey.RatingPopupRequestAttempts, requestAttemptsLong + 1);

        // reset usage counter.
        UsageCounter usageCounter = UsageCounters.getUsageCounter(context, null);
        // Only the first counter at its threshold is reset, checked in the order blocked
        // telemarketers, identified callers, app opens, searches. With 5 blocked telemarketers and
        // 12 identified callers, only the first resets, so identified callers still qualify on
        // the next check.
        if (usageCounter.getBlockedTelemarketersValue() >= 5) {
            UsageCounters.resetBlockedTelemarketers(context, null);
        } else if (usageCounter.getIdentifiedCallersValue() >= 10) {
            UsageCounters.resetIdentifiedCallers(context, null);
        } else if (usageCounter.getAppOpensValue() >= 7) {
            UsageCounters.resetAppOpens(context, null);
        } else if (usageCounter.getSearchesValue() >= 11) {
            UsageCounters.resetSearches(context, null);
        }
    }

    /**
     * Also requires both feedback and rating flags to be true, in addition to the attempts limit.
     */
    public static boolean canShowRatingPopup(Context context) {
        SettingsManager settingsManager = new SettingsManager(context);
        return settingsManager.getFlag(Constants.PrefKey.UserHasNotSubmittedFeedback) &&
                settingsManager.getFlag(Constants.PrefKey.UserHasNotRatedApp) &&
                settingsManager.getLong(Constants.PrefKey.RatingPopupRequestAttempts) < 2;
    }
}
