/*
 * Shared base for the app's view models: each instance creates its own analytics helper and
 * settings manager from the application, and subclasses reach resources, analytics and preferences
 * only through the final accessors below.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;

public abstract class BaseViewModel extends AndroidViewModel {

    private final AnalyticsUtils analytics;
    private final SettingsManager settings;

    public BaseViewModel(Application app) {
        super(app);
        analytics = new AnalyticsUtils(app);
        settings = new SettingsManager(app);
    }

    /**
     * Formats a string resource with the given arguments through the application context, so no
     * activity reference is held.
     */
    protected final String getFormattedString(int messageId, Object... formatArgs) {
        return getApplication().getString(messageId, formatArgs);
    }

    protected final String getString(int stringId) {
        return getApplication().getString(stringId);
    }

    protected final AnalyticsUtils getAnalytics() {
        return analytics;
    }

    protected final SettingsManager getSettings() {
        return settings;
    }
}
