package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.util.AnalyticsUtils;

public abstract class BaseViewModel extends AndroidViewModel {

    private final AnalyticsUtils preferences;
    private final SettingsManager settingsHelper;

    public BaseViewModel(Application app) {
        super(app);
        preferences = new AnalyticsUtils(app);
        settingsHelper = new SettingsManager(app);
    }

    protected final String getFormattedString(int messageId, Object... formatArgs) {
        return getApplication().getString(messageId, formatArgs);
    }

    protected final String getString2(int stringId) {
        return getApplication().getString(stringId);
    }

    protected final AnalyticsUtils getPurchaseResults() {
        return preferences;
    }

    protected final SettingsManager getSkuDetails() {
        return settingsHelper;
    }
}
