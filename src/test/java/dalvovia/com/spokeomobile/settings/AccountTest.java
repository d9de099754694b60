/*
 * Checks the Account screen reached from the Settings tab. A fresh sign-up gives the email it must
 * show, next to the password and subscription rows. The Change Password row must start
 * ChangePasswordActivity, and the Premium row, without Play billing, must open a browser page
 * carrying the encoded email and then finish the screen.
 */
package dalvovia.com.spokeomobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.AccountActivity;
import dalvovia.com.spokeomobile.activity.settings.ChangePasswordActivity;

/** The Account screen, opened from the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

  private String email;

  @Before
  public void setUp() throws Exception {
    TestSupport.resetApp();
    TestSupport.server();
    // The address returned by the sign-up is the one the screen must list.
    email = SettingsFixtures.signUp(RuntimeEnvironment.getApplication(), "account", "secret123");
  }

  @Test
  public void showsEmailPlanAndOpensPasswordAndUpgrade() {
    // A browser on the device, for the upgrade page.
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    // A made-up browser activity that accepts https view intents, so the upgrade intent resolves
    // to something.
    ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
    packages.addActivityIfNotPresent(browser);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    packages.addIntentFilterForActivity(browser, filter);

    AccountActivity account = Screens.openFromTab("Account", AccountActivity.class).get();
    ListView list = account.findViewById(R.id.listView);
    List<String> texts = Screens.texts(list);
    assertTrue(texts.toString(), texts.containsAll(List.of("Email", email,
        "Change Password", "Subscription", "Free", "Premium")));

    Screens.click(list, "Change Password");
    assertEquals(ChangePasswordActivity.class.getName(),
        shadowOf(account).getNextStartedActivity().getComponent().getClassName());

    // Without Play billing the upgrade row opens the upgrade page in the browser.
    Screens.click(list, "Premium");
    Intent page = shadowOf(account).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    // The email appears URL-encoded between "&" separators, so it is a whole query parameter of
    // the page address.
    assertTrue(page.getDataString(), page.getDataString().contains("&email=" + Uri.encode(email) + "&"));
    // After opening the browser, the account screen finishes itself.
    assertTrue(account.isFinishing());
  }
}
