package dalvovia.com.spokeomobile.data.model;

import android.text.SpannableString;

import dalvovia.com.spokeomobile.R;

/**
 * What the purchase screen shows for the search being bought: the avatar drawable, the title, the
 * name info, whether to show the name/owner/address rows, the updated notice and the string-array
 * of the results the search may include.
 */
public class SearchPage {

    public int avatarRes;
    public String title;
    public String nameInfo;
    public boolean showName;
    public boolean showOwner;
    public boolean showAddress;
    public SpannableString updatedNotice;
    public int resultsRes;

    public SearchPage() {
        this(R.drawable.billing_avatar, null, null, false, false, false, null, R.array.billing_results_default);
    }

    public SearchPage(int avatarRes, String title, boolean showName, boolean showOwner, boolean showAddress, SpannableString updatedNotice, int resultsRes) {
        this(avatarRes, title, null, showName, showOwner, showAddress, updatedNotice, resultsRes);
    }

    public SearchPage(int avatarRes, String title, String nameInfo, boolean showName, boolean showOwner, boolean showAddress, SpannableString updatedNotice, int resultsRes) {
        this.avatarRes = avatarRes;
        this.title = title;
        this.nameInfo = nameInfo;
        this.showName = showName;
        this.showOwner = showOwner;
        this.showAddress = showAddress;
        this.updatedNotice = updatedNotice;
        this.resultsRes = resultsRes;
    }
}
