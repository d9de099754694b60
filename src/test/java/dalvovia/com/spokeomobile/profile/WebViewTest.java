/*
 * Robolectric tests of WebViewActivity: which URL its WebView loads for a given set of launch
 * extras, how its WebViewClient routes tel, sms, mailto, purchase and opt-out links, and how the
 * screen shows progress and errors, goes back, closes and copes with a device that has no WebView.
 * Every test finds the WebView as the first child of web_view_container. It reads the last loaded
 * URL and the installed clients through Robolectric's WebView shadow. Link handling is checked by
 * calling shouldOverrideUrlLoading directly and then reading the next intent the activity started.
 * The URLs all use the localhost base that the app points at in these tests.
 */
package dalvovia.com.spokeomobile.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import java.lang.reflect.Proxy;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.SearchHistoryActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.search.SearchFixtures;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.views.WebViewLoader;

/** The page a WebViewActivity asks its WebView for, and where the page's links go. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
    app = RuntimeEnvironment.getApplication();
    // Turned on for each test, because the activity opens a WebView only when this feature is
    // reported; the no-WebView test turns it back off.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true);
  }

  @Test
  public void personPageLoadsAndRoutesItsLinks() throws Exception {
    // Signing in gives the account an e-mail address, which the purchase link below carries in its
    // login URL.
    SearchFixtures.signIn(app);
    WebViewActivity page = open(new Intent(app, WebViewActivity.class).putExtra("personId", "1001")
        .putExtra("phone_number", "5035550142").putExtra("search_param", "Avery Quinn"));
    WebView web = webView(page);
    // With only personId, phone_number and search_param given, the page URL comes from personId
    // alone.
    assertEquals("http://localhost:8765/people/profile/1001", shadowOf(web).getLastLoadedUrl());
    WebViewClient client = shadowOf(web).getWebViewClient();

    // True means the WebView will not load the link; the activity starts a dial intent instead.
    assertTrue(client.shouldOverrideUrlLoading(web, "tel:5035550142"));
    Intent dial = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:5035550142", dial.getDataString());

    // The activity claims an in-site profile link too, but loads it into the same WebView itself.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/people/profile/1002"));
    assertEquals("http://localhost:8765/people/profile/1002", shadowOf(web).getLastLoadedUrl());

    // A free user without an in-app store buys on the site, signed in with the account's e-mail.
    assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/purchase?product_upgrade=1"));
    // Instead of an in-app purchase, a site login page is opened with the account's e-mail as the
    // "email" query parameter.
    Uri login = shadowOf(page).getNextStartedActivity().getData();
    assertEquals("localhost", login.getHost());
    assertEquals("/login", login.getPath());
    assertEquals(new dalvovia.com.spokeomobile.activity.settings.SettingsManager(app)
        .getString(Constants.PrefKey.Username), login.getQueryParameter("email"));
  }

  @Test
  public void pageUrlFollowsTheLaunchExtras() {
    // A stored search's own URL comes first, then a person's profile, then a number, then a query.
    assertEquals("http://localhost:8765/search?q=Casey+Brooks", loadedUrl(new Intent()
        .putExtra("search_url", "/search?q=Casey+Brooks").putExtra("personId", "1004")));
    // When the source is the third-party label, the number's page wins even though a personId is
    // also given.
    assertEquals("http://localhost:8765/3035550124", loadedUrl(new Intent().putExtra("personId", "1004")
        .putExtra("source", Constants.thirdPartyLabel).putExtra("phone_number", "3035550124")));
    // The query is trimmed and its spaces become '+': "  Casey Brooks Denver " turns into
    // q=Casey+Brooks+Denver, followed by an empty suggestion parameter.
    assertEquals("http://localhost:8765/search?q=Casey+Brooks+Denver&suggestion=",
        loadedUrl(new Intent().putExtra("search_param", "  Casey Brooks Denver ")));
    // A direct link is loaded as given.
    assertEquals("http://localhost:8765/terms", loadedUrl(new Intent()
        .putExtra("direct_url", "http://localhost:8765/terms").putExtra("title_text", "Terms of Use")));
  }

  @Test
  public void messageAndSendLinksOpenTheirApps() {
    // No user is signed in here; message and mail links do not depend on an account.
    WebViewActivity page = open(new Intent().putExtra("personId", "1002"));
    WebView web = webView(page);
    WebViewClient client = shadowOf(web).getWebViewClient();

    assertTrue(client.shouldOverrideUrlLoading(web, "sms:2065550117"));
    Intent sms = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("sms:2065550117", sms.getDataString());
    assertTrue(client.shouldOverrideUrlLoading(web, "mailto:jordan.ellis@example.com"));
    assertEquals("mailto:jordan.ellis@example.com", shadowOf(page).getNextStartedActivity().getDataString());

    // Opt-out pages open in the browser, with the app's analytics query.
    ComponentName browser = new ComponentName("browser", "browser.Browser");
    IntentFilter httpLinks = new IntentFilter(Intent.ACTION_VIEW);
    httpLinks.addCategory(Intent.CATEGORY_DEFAULT);
    httpLinks.addDataScheme("http");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, httpLinks);
    assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8765/optout"));
    Intent optOut = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, optOut.getAction());
    // The app's analytics query is appended to the link as g=...; the exact value is pinned here.
    assertEquals("http://localhost:8765/optout?g=name_android_2.4.10", optOut.getDataString());
  }

  @Test
  public void purchaseLinksGoToTheSitePurchaseOfTheirKind() {
    WebViewActivity page = open(new Intent().putExtra("personId", "1003"));
    WebView web = webView(page);
    WebViewClient client = shadowOf(web).getWebViewClient();

    // The return value is ignored; only the intent the activity starts is checked.
    client.shouldOverrideUrlLoading(web, "http://localhost:8765/purchase?product_upgrade=1&type=court");
    // The site purchase address is carried inside the "url" query parameter of the started
    // intent's data, so that inner URL is unpacked first.
    String court = Uri.parse(shadowOf(page).getNextStartedActivity().getDataString()).getQueryParameter("url");
    assertTrue(court, court.contains("type=court&upgrade_without_search_criteria=1"));

    // A report in PDF is bought at its own address.
    client.shouldOverrideUrlLoading(web, "http://localhost:8765/pdf_purchase?pid=1003");
    // The expected string is pinned exactly, including the "&?g=" joint between the link's own
    // query and the analytics query.
    assertEquals("http://localhost:8765/pdf_purchase?pid=1003&?g=name_android_2.4.10",
        shadowOf(page).getNextStartedActivity().getDataString());
  }

  @Test
  public void pageProgressErrorsAndClosing() {
    WebViewActivity page = open(new Intent().putExtra("personId", "1001"));
    WebView web = webView(page);
    View progress = page.findViewById(R.id.web_view_progress);
    // The spinner shows as soon as the page starts, before any progress is reported.
    assertEquals(View.VISIBLE, progress.getVisibility());

    // Reaching 100 percent is what hides the progress view.
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
    assertEquals(View.GONE, progress.getVisibility());

    // A failed picture or tracker leaves the page as it is.
    WebResourceError refused = new WebResourceError() {
      @Override public int getErrorCode() {
        return WebViewClient.ERROR_CONNECT;
      }

      @Override public CharSequence getDescription() {
        return "net::ERR_CONNECTION_REFUSED";
      }
    };
    // Both failures come from requests that are not for the main frame, so neither one may show
    // the error view.
    shadowOf(web).getWebViewClient().onReceivedError(web, request(false), refused);
    shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(false),
        new WebResourceResponse("image/png", "utf-8", 500, "Server Error", null, null));
    assertEquals(View.GONE, page.findViewById(R.id.web_view_error).getVisibility());

    // A server error on the page shows the message; the page closing itself ends the screen.
    shadowOf(web).getWebViewClient().onReceivedHttpError(web, request(true),
        new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
    assertEquals(page.getString(R.string.web_view_error_text_one),
        ((TextView) page.findViewById(R.id.web_view_error)).getText().toString());
    // When the page asks to close its window, the activity finishes.
    shadowOf(web).getWebChromeClient().onCloseWindow(web);
    assertTrue(page.isFinishing());
  }

  @Test
  public void theLoaderStopsWithTheScreen() throws Exception {
    // The controller is kept so the test can drive the screen through pause, stop and destroy
    // later.
    ActivityController<WebViewActivity> screen = Robolectric.buildActivity(WebViewActivity.class,
        new Intent(app, WebViewActivity.class).putExtra("personId", "1001")).setup();
    WebViewLoader loader = screen.get().findViewById(R.id.web_view_loader);
    loader.setLoading(true);  // as the screen does when a page starts loading
    // The animator is private, so it is read by reflection; renaming the field breaks this test.
    Field field = WebViewLoader.class.getDeclaredField("animator");
    field.setAccessible(true);
    ValueAnimator animator = (ValueAnimator) field.get(loader);
    assertTrue(animator.isRunning());
    // Going through the full shutdown must leave the animator stopped, not still running.
    screen.pause().stop().destroy();
    assertFalse(animator.isRunning());
  }

  @Test
  public void backStepsThroughThePageAndLeavesTheNextLinkToIt() {
    WebViewActivity page = open(new Intent().putExtra("personId", "1001"));
    WebView web = webView(page);
    // With a back history reported, a back press should step the WebView back rather than close
    // the screen.
    shadowOf(web).setCanGoBack(true);

    page.onBackPressed();

    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(page.isFinishing());
    // Right after going back, the next link is left to the WebView (false); a later link is
    // handled by the activity again (true).
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        "http://localhost:8765/people/profile/1001?redirect=1"));
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
        "http://localhost:8765/people/profile/1005"));
  }

  @Test
  public void withoutAWebViewAMessageShows() throws Exception {
    // Set before any screen is built, so both the launching screen and the page see no WebView.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WEBVIEW, false);
    // Any screen opening a page marks the intent when the device has no WebView.
    SearchHistoryActivity from = Robolectric.buildActivity(SearchHistoryActivity.class).setup().get();
    // The page intent comes from a real caller, so any mark it adds when there is no WebView is
    // included.
    from.openSearch("Avery Quinn", "");
    Intent intent = shadowOf(from).getNextStartedActivity();

    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

    ViewGroup container = page.findViewById(R.id.web_view_container);
    // The container's first child is something other than a WebView, so the webView() helper
    // cannot be used in this test.
    assertFalse(container.getChildAt(0) instanceof WebView);
    TextView error = page.findViewById(R.id.web_view_error);
    assertEquals(View.VISIBLE, error.getVisibility());
    assertEquals(page.getString(R.string.web_view_unavailable), error.getText().toString());
  }

  /** A request of the page itself or of one of its parts, as the WebView reports it. */
  private static WebResourceRequest request(boolean mainFrame) {
    // Every method except isForMainFrame returns null, so the code under test may call only that
    // method; a call to another method with a primitive return type would fail when null is
    // unboxed.
    return (WebResourceRequest) Proxy.newProxyInstance(WebViewTest.class.getClassLoader(),
        new Class<?>[] {WebResourceRequest.class},
        (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
  }

  private WebViewActivity open(Intent intent) {
    // Lets tests pass a bare new Intent() holding just the extras.
    intent.setClass(app, WebViewActivity.class);
    return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
  }

  private static WebView webView(WebViewActivity page) {
    ViewGroup container = page.findViewById(R.id.web_view_container);
    // The cast assumes the first child is a WebView, which holds only while the WebView feature is
    // on.
    return (WebView) container.getChildAt(0);
  }

  private String loadedUrl(Intent intent) {
    // Opens a new screen on each call, so several URLs can be checked one after another in the
    // same test.
    return shadowOf(webView(open(intent))).getLastLoadedUrl();
  }
}
