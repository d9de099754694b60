/*
 * Builds the list of rows shown on an About settings screen: an About Us link, a divider, the app
 * version, a divider and a terms paragraph. In the terms text, the words "categories" and "Do Not
 * Sell My Info" become styled, underlined spans whose onClick opens WebViewActivity on a matching
 * page. The second span is also bold.
 */
package dalvovia.com.spokeomobile.viewmodel;

import android.app.Application;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsItem;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.views.TypefaceColorSpan;

public class AboutViewModel extends BaseViewModel {
    public AboutViewModel(Application app) {
        super(app);
    }

    public List<SettingsItem> getAboutItems() {
        List<SettingsItem> aboutItems = new ArrayList<>();
        aboutItems.add(new SettingsItem(getString(R.string.about_us),
                getString(R.string.about_us_link) + AppUtils.getAnalyticsQuery(),
                SettingsItem.ItemType.link));
        aboutItems.add(new SettingsItem(SettingsItem.ItemType.divider));
        aboutItems.add(new SettingsItem(getString(R.string.about_version),
                AppUtils.getAppVersion(getApplication()),
                SettingsItem.ItemType.info));
        aboutItems.add(new SettingsItem(SettingsItem.ItemType.divider));
        String text = getString(R.string.about_terms);
        SpannableStringBuilder terms = new SpannableStringBuilder(text);
        // The about_terms string must contain "categories", or indexOf returns -1 and setSpan
        // rejects the negative start. For example, a match at index 20 styles characters 20 to 30.
        int start = text.indexOf("categories");
        int end = start + "categories".length();
        // The span is built with the Roboto regular font and a gray color. Its overridden onClick
        // passes WebViewActivity the title and URL under the same extra keys that
        // WebViewViewModel.readArguments reads.
        TypefaceColorSpan clickableSpan = new TypefaceColorSpan(ResourcesCompat.getFont(getApplication(), R.font.roboto_regular),
                ContextCompat.getColor(getApplication(), R.color.new_gray_500)) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                intent.putExtra("title_text", getString(R.string.categories_title));
                intent.putExtra("direct_url", getString(R.string.categories_link) + AppUtils.getAnalyticsQuery());
                // The activity is started from the Application context rather than an Activity,
                // and Android requires FLAG_ACTIVITY_NEW_TASK in that case. NEW_DOCUMENT opens the
                // web page as its own document task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                getApplication().startActivity(intent);
            }
        };
        // With SPAN_EXCLUSIVE_INCLUSIVE, text inserted right after the word takes on the span,
        // while text inserted right before it does not.
        terms.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        terms.setSpan(underlineSpan, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // This phrase is matched literally in the localized terms text, so that text must contain
        // it verbatim for the span range to be valid.
        final String controlText = "Do Not Sell My Info";
        int start2 = text.indexOf(controlText);
        int end2 = start2 + controlText.length();
        TypefaceColorSpan clickableSpan2 = new TypefaceColorSpan(ResourcesCompat.getFont(getApplication(), R.font.roboto_regular),
                ContextCompat.getColor(getApplication(), R.color.new_gray_500)) {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(getApplication(), WebViewActivity.class);
                intent.putExtra("title_text", getString(R.string.control_title));
                intent.putExtra("direct_url", getString(R.string.control_link) + AppUtils.getAnalyticsQuery());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                getApplication().startActivity(intent);
            }
        };
        terms.setSpan(clickableSpan2, start2, end2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        terms.setSpan(boldSpan, start2, end2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        UnderlineSpan underlineSpan2 = new UnderlineSpan();
        terms.setSpan(underlineSpan2, start2, end2, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        aboutItems.add(new SettingsItem(terms));
        return aboutItems;
    }
}
