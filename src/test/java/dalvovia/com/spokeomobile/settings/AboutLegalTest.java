/*
 * Opens the About and Legal screens through the Settings tab and checks that their rows and the
 * two tappable phrases of the terms text start the web page activity with the expected title and
 * link. The WebView feature is switched on first, and assertPage also checks that the page was not
 * flagged as a failed web view.
 */
package dalvovia.com.spokeomobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.AboutActivity;
import dalvovia.com.spokeomobile.activity.settings.LegalActivity;

/** The About and Legal screens, opened from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class AboutLegalTest {

  @Before
  public void setUp() {
    TestSupport.resetApp();
    // Declares a WebView on the device, so the pages are opened in the app rather than marked as
    // failed.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
  }

  private static void assertPage(Intent intent, String title, int link) {
    assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(title, intent.getStringExtra("title_text"));
    assertTrue(intent.getStringExtra("direct_url"),
        intent.getStringExtra("direct_url").startsWith(RuntimeEnvironment.getApplication().getString(link) + "?"));
    assertFalse(intent.getBooleanExtra("failed_web_view", false));
  }

  @Test
  public void linksAndSpansOpenPages() {
    AboutActivity about = Screens.openFromTab("About", AboutActivity.class).get();
    ListView list = about.findViewById(R.id.listView);
    assertTrue(Screens.texts(list).contains("Version"));
    Screens.click(list, "About Us");
    assertPage(shadowOf(about).getNextStartedActivity(), "About Us", R.string.about_us_link);

    // The terms text: its two phrases are tappable.
    TextView terms = Screens.row(list, about.getString(R.string.about_terms)).findViewById(R.id.settings_row_text);
    // The terms row has exactly two clickable spans; the first opens the categories page, the
    // second the opt-out page.
    ClickableSpan[] spans = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
    assertEquals(2, spans.length);
    spans[0].onClick(terms);
    // Spans start activities from their view's context, so the next started activity is read from
    // the application shadow, not from the screen.
    assertPage(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
        "Categories of Information", R.string.categories_link);
    spans[1].onClick(terms);
    assertPage(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(),
        "Do Not Sell My Info", R.string.control_link);

    LegalActivity legal = Screens.openFromTab("Legal", LegalActivity.class).get();
    Screens.click(legal.findViewById(R.id.listView), "Privacy Policy");
    assertPage(shadowOf(legal).getNextStartedActivity(), "Privacy Policy", R.string.privacy_link);
  }
}
