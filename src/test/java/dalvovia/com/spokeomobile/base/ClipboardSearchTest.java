/*
 * Checks the clipboard search prompt in Robolectric. Each case puts text on the system clipboard,
 * takes the history screen through a full leave-and-return cycle in comeBackWith, and reads back
 * the latest dialog. Cases check the prompt wording, the texts that get no prompt, and the extras
 * of the page started when the prompt is accepted. The view model is also checked on its own with
 * an empty clipboard.
 */
package dalvovia.com.spokeomobile.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.SearchHistoryActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.search.SearchFixtures;
import dalvovia.com.spokeomobile.viewmodel.ClipboardSearchViewModel;

/** Text copied elsewhere is offered as a search when a signed-in user comes back. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardSearchTest {

  private Application app;
  private ActivityController<SearchHistoryActivity> screen;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
    app = RuntimeEnvironment.getApplication();
    // The WebView feature is switched on in the shadow package manager because accepting the
    // prompt is expected to start WebViewActivity.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
  }

  @Test
  public void copiedNumberIsOfferedAndSearched() throws Exception {
    SearchFixtures.signIn(app);
    // The screen is built after sign-in because the next case shows that a signed-out user gets no
    // prompt.
    screen = Robolectric.buildActivity(SearchHistoryActivity.class).setup();

    // Ten plain digits are expected to show as a formatted number in the prompt, while the raw
    // digits go into the search extra.
    AlertDialog prompt = comeBackWith("5035550142");
    assertEquals("Would you like to look up the phone number (503) 555-0142?", message(prompt));
    prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // The condition is true at once, so this only gives work queued by the click a turn before the
    // started activity is read.
    TestSupport.waitFor(() -> true);

    Intent page = shadowOf(screen.get()).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
    assertEquals("5035550142", page.getStringExtra("search_param"));
    // The suggest extra is expected to be an empty string, not absent.
    assertEquals("", page.getStringExtra("suggest_param"));
  }

  @Test
  public void onlyShortNewTextOfASignedInUserIsOffered() throws Exception {
    screen = Robolectric.buildActivity(SearchHistoryActivity.class).setup();
    // The user is not signed in yet, so even short, new text gets no prompt.
    assertNull(comeBackWith("Avery Quinn"));

    SearchFixtures.signIn(app);
    assertEquals("Would you like to search for Avery Quinn?", message(comeBackWith("Avery Quinn")));
    // The same text is offered once.
    assertNull(comeBackWith("Avery Quinn"));
    assertEquals("Would you like to look up the email address jordan.ellis@example.com?",
        message(comeBackWith("jordan.ellis@example.com")));
    // Web addresses, longer texts, short digits and very short or long texts are not.
    assertNull(comeBackWith("www.example.com"));
    assertNull(comeBackWith("the caller left a message"));
    // Five digits are rejected even though the text is short.
    assertNull(comeBackWith("12345"));
    assertNull(comeBackWith("Lee"));
    // A single word this long is over the length limit.
    assertNull(comeBackWith("Averyquinnportlandoregonsalemwashingtonseattle"));
  }

  @Test
  public void anEmptyClipboardOffersNothing() {
    ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    clipboard.clearPrimaryClip();
    // The view model is built with no screen so checkClipboard can be called directly. With no
    // primary clip, the search event holds no value.
    ClipboardSearchViewModel model = new ClipboardSearchViewModel(app);
    model.checkClipboard(clipboard);
    assertNull(model.getSearchEvent().getValue());
  }

  /** Puts text on the clipboard, leaves the screen and comes back: the prompt shown, if any. */
  private AlertDialog comeBackWith(String text) {
    // Clearing the shadow's last-dialog record makes a null result mean that this return showed no
    // prompt, rather than handing back an earlier dialog.
    ShadowDialog.reset();
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("copied", text));
    // The whole pause, stop, restart, start and resume cycle stands for leaving the app and coming
    // back, which is when the prompt is expected.
    screen.pause().stop().restart().start().resume();
    TestSupport.waitFor(() -> true);
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String message(AlertDialog prompt) {
    // android.R.id.message is the framework's message view inside an AlertDialog, so this reads
    // the prompt text as shown.
    return ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
  }
}
