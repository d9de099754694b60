/*
 * Robolectric tests cover the upgrade purchase, the web upgrade when the store is not used, the
 * terms links that follow the chosen plan, and the retry of a refused receipt. Tests that name
 * PlayStoreShadow get a replaced billing client. Its static offered, owned and sold values and its
 * launch count decide what the store reports, so setUp resets them. tearDown restores the
 * service's receipt acceptance and the remote-config flag. A typical test signs in, fills the
 * plans, opens BillingActivity and then reads its texts, preferences or WorkManager state.
 */
package dalvovia.com.spokeomobile.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.profile.BillingActivity;
import dalvovia.com.spokeomobile.activity.profile.WebViewActivity;
import dalvovia.com.spokeomobile.activity.settings.AccountActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import server.WebServiceStandIn;

/** The upgrade purchase and the billing retry. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.billingclient.api.BillingClient$Builder")
public class BillingTest {

  /**
   * These product ids are the plan codes; THREE_MONTHS also appears in the plans link checked
   * below.
   */
  private static final String ONE_MONTH = "spk_month1_base_app_1";
  private static final String THREE_MONTHS = "spk_month3_base_app_1";

  private final Application app = RuntimeEnvironment.getApplication();
  private WebServiceStandIn server;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    // The shadow's state is static, so it is reset to keep one test's offers and purchases out of
    // the next.
    PlayStoreShadow.reset();
    server = TestSupport.server();
    // WorkManager must be initialised before anything enqueues the billing retry.
    startWorkManager();
    ApiEndpoints.init(app);
  }

  @After
  public void tearDown() {
    server.setAcceptReceipts(false);
    FirebaseRemoteConfig.getInstance().setBoolean("play_store_billing", false);
  }

  /** Robolectric starts no library providers: WorkManager is set up as its provider would. */
  private void startWorkManager() {
    WorkManager.initialize(app, new Configuration.Builder().build());
  }

  /** A new account on the service, signed in on this device. */
  private void signedIn() {
    // The one-slot array lets the callbacks write a result. It stays null until an answer arrives
    // and becomes "" on error, so the wait ends either way.
    String[] session = new String[1];
    RestClient.signUp("buyer" + System.nanoTime() + "@example.org", "secret1", null, app,
        response -> session[0] = response.optString("session_id"), error -> session[0] = "");
    TestSupport.waitFor(() -> session[0] != null);
    // The session goes to the default client, so later requests act for the new account.
    RestClient.getInstanceDefault(app).setSessionId(session[0]);
  }

  private void storeOffersPlans() throws Exception {
    // The periods are ISO 8601 durations, P1M for one month and P3M for three. The screen renders
    // them as "per month" and "every 3 months".
    PlayStoreShadow.offered.add(PlayStoreShadow.subscription(ONE_MONTH, "P1M", "$9.99"));
    PlayStoreShadow.offered.add(PlayStoreShadow.subscription(THREE_MONTHS, "P3M", "$24.99"));
  }

  private static List<String> texts(android.app.Activity activity) {
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  private static ActivityController<BillingActivity> openBilling(Context context) {
    ActivityController<BillingActivity> controller =
        Robolectric.buildActivity(BillingActivity.class, new Intent(context, BillingActivity.class)).setup();
    TestSupport.waitFor(() -> true);
    return controller;
  }

  private List<WorkInfo> retries() throws Exception {
    // The retry is queued as unique work under the name BillingManager, and this reads every
    // WorkInfo for that name.
    return WorkManager.getInstance(app).getWorkInfosForUniqueWork("BillingManager").get();
  }

  @Test
  @Config(shadows = PlayStoreShadow.class)
  public void upgradePurchaseMakesTheAccountPaid() throws Exception {
    signedIn();
    storeOffersPlans();
    // sold is what the launched purchase flow reports as bought.
    PlayStoreShadow.sold = PlayStoreShadow.purchase(THREE_MONTHS, "token-3m");
    server.setAcceptReceipts(true);
    int[] paidEvents = new int[1];
    // Each free_to_paid_event broadcast is counted, and exactly one is expected after the
    // purchase.
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        paidEvents[0]++;
      }
    }, new IntentFilter("free_to_paid_event"));

    ActivityController<BillingActivity> controller = openBilling(app);
    BillingActivity billing = controller.get();
    List<String> shown = texts(billing);
    assertTrue(shown.toString(), shown.containsAll(List.of(
        app.getResources().getStringArray(R.array.billing_results_default))));
    assertTrue(shown.toString(), shown.containsAll(List.of("$9.99 per month", "$24.99 every 3 months")));

    billing.findViewById(R.id.billing_see_now).performClick();
    // Tapping the button launches the store's purchase flow once.
    assertEquals(1, PlayStoreShadow.launches);
    // The store's purchase screen covers the upgrade screen, which then comes back.
    controller.pause().resume();
    // After a verified purchase the activity finishes itself.
    TestSupport.waitFor(billing::isFinishing);

    assertFalse(SettingsManager.isFreeUser(app));
    assertEquals(1, paidEvents[0]);
    AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    // A freshly built AccountActivity reads the paid state and shows the premium label.
    assertTrue(texts(account).contains(app.getString(R.string.premium_label)));
  }

  @Test
  public void withoutAStoreTheUserStaysUnpaidAndUpgradesOnTheWeb() {
    signedIn();
    // A browser activity with an https VIEW filter lets the web upgrade intent resolve to
    // something.
    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
    web.addCategory(Intent.CATEGORY_DEFAULT);
    web.addDataScheme("https");
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
    // Store billing is switched on in remote config, but this test installs no store shadow.
    FirebaseRemoteConfig.getInstance().setBoolean("play_store_billing", true);

    AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
    ListView list = account.findViewById(R.id.listView);
    // The upgrade row is the list's last item. performItemClick needs a view, which the adapter's
    // getView supplies.
    int upgradeRow = list.getCount() - 1;
    list.performItemClick(list.getAdapter().getView(upgradeRow, null, list), upgradeRow, upgradeRow);
    TestSupport.waitFor(() -> true);

    Intent page = shadowOf(account).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, page.getAction());
    // The page goes through the service's login URL, carrying a purchase path.
    assertTrue(page.getDataString(), page.getDataString().startsWith("https://localhost:8765/login?url="));
    assertTrue(page.getDataString(), page.getDataString().contains("purchase"));
    assertTrue(SettingsManager.isFreeUser(app));
  }

  @Test
  @Config(shadows = PlayStoreShadow.class)
  public void termsLinksFollowTheSelectedPlan() throws Exception {
    storeOffersPlans();
    BillingActivity billing = openBilling(app).get();
    TextView terms = billing.findViewById(R.id.billing_terms);
    assertTrue(terms.getText().toString().contains("$24.99"));

    Spanned text = (Spanned) terms.getText();
    ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
    // The terms text has three links: the first opens the terms page and the third the plans page.
    assertEquals(3, links.length);
    links[2].onClick(terms);
    Intent plans = shadowOf(billing).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), plans.getComponent().getClassName());
    // The plans link carries the selected plan's code. Three months is selected at first, as the
    // $24.99 in the terms shows.
    assertEquals(
        app.getString(R.string.plans_link) + "?premium=true&code=" + THREE_MONTHS + "&g=name_android2.4.10",
        plans.getStringExtra("direct_url"));

    // Picking one month rewrites the terms text, and its links are read again.
    billing.findViewById(R.id.billing_one_month).performClick();
    assertTrue(terms.getText().toString().contains("$9.99"));
    text = (Spanned) terms.getText();
    text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(terms);
    Intent termsPage = shadowOf(billing).getNextStartedActivity();
    assertEquals(app.getString(R.string.terms_text), termsPage.getStringExtra("title_text"));
    assertTrue(termsPage.getStringExtra("direct_url").startsWith(app.getString(R.string.terms_link)));
  }

  @Test
  @Config(shadows = PlayStoreShadow.class)
  public void aRefusedReceiptIsRetriedOnceLater() throws Exception {
    signedIn();
    storeOffersPlans();
    // The purchase is already owned, so the screen handles it without a launch. The service does
    // not accept receipts until later in this test.
    PlayStoreShadow.owned.add(PlayStoreShadow.purchase(THREE_MONTHS, "token-retry"));
    int[] refusals = new int[1];
    // Each refusal posts one message, so the counter tracks how often the receipt was refused.
    BillingManager.getInstance(app).getMessages().observeForever(message -> refusals[0]++);

    ActivityController<BillingActivity> controller = openBilling(app);
    TestSupport.waitFor(() -> refusals[0] == 1);
    assertTrue(texts(controller.get()).contains("The purchase could not be verified."));
    // Resuming checks purchases again and gets a second refusal. Only one retry must be queued,
    // and the user stays free.
    controller.pause().resume();
    TestSupport.waitFor(() -> refusals[0] == 2);
    assertTrue(SettingsManager.isFreeUser(app));
    List<WorkInfo> retries = retries();
    assertEquals(1, retries.size());
    assertEquals(WorkInfo.State.ENQUEUED, retries.get(0).getState());
    // The activity is fully destroyed before the later steps run.
    controller.pause().stop().destroy();

    // A day later, usually in a new process, the retry runs and the service now takes the receipt.
    server.setAcceptReceipts(true);
    TestSupport.resetApp();
    startWorkManager();
    // startWork runs the queued retry by its id at once instead of after its delay.
    WorkManagerImpl.getInstance(app).startWork(retries.get(0).getId().toString());
    TestSupport.waitFor(() -> {
      try {
        return retries().get(0).getState() == WorkInfo.State.SUCCEEDED;
      } catch (Exception e) {
        // The Future's checked exceptions become a test failure inside the lambda.
        throw new AssertionError(e);
      }
    });
    // The retried receipt was accepted, so the billing manager now reports a subscription.
    assertTrue(BillingManager.getInstance(app).isSubscribed());
  }
}
