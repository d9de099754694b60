/*
 * Builds the terms screen rows: a terms link and a privacy link, each shown with an arrow and each
 * followed by a divider.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;
import dalvovia.com.spokeomobile.util.AppUtils;

public class TermsViewModel extends BaseViewModel {



    public TermsViewModel(Application application){
        super(application);
    }

    public List<SettingsItem> getTermsItems(){
        List<SettingsItem> list = new ArrayList<>();
        // Each link target is the string resource URL with AppUtils.getAnalyticsQuery() appended
        // to it.
        SettingsItem termsItem = new SettingsItem(getString(R.string.terms_text), getString(R.string.terms_link)+ AppUtils.getAnalyticsQuery(), SettingsItem.ItemType.link);
        termsItem.showArrow();
        list.add(termsItem);
        list.add(new SettingsItem(SettingsItem.ItemType.divider));
        SettingsItem privacyItem = new SettingsItem(getString(R.string.privacy_text), getString(R.string.privacy_link)+ AppUtils.getAnalyticsQuery(), SettingsItem.ItemType.link);
        privacyItem.showArrow();
        list.add(privacyItem);
        list.add(new SettingsItem(SettingsItem.ItemType.divider));
        return list;
    }

}
