package dalvovia.com.spokeomobile.updates;

import android.app.Application;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.profile.BillingActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.DailyUsage;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.UserStatsDao;
import dalvovia.com.spokeomobile.play.BillingManager;

/** Shared by the updates tests: a paid user, and time passing for the weekly update check. */
public final class UpdatesSupport {

  private UpdatesSupport() {
  }

  /**
   * The signed-in user buys a subscription on the purchase screen: the store (no store here, so the
   * test speaks for it) reports the purchase, the receipt goes to the stand-in, which the test
   * tells to accept it for this one purchase.
   */
  public static void buySubscription() throws JSONException {
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<BillingActivity> screen = Robolectric.buildActivity(BillingActivity.class).setup();
    TestSupport.server().setAcceptReceipts(true);
    try {
      Purchase purchase = new Purchase("{\"orderId\":\"GPA.0001\",\"packageName\":\"" + app.getPackageName()
          + "\",\"productId\":\"spk_month1_base_app_1\",\"purchaseTime\":1,\"purchaseState\":0,"
          + "\"purchaseToken\":\"token-" + System.nanoTime() + "\",\"acknowledged\":false}", "signature");
      BillingManager.getInstance(app).onPurchasesUpdated(
          BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
          Collections.singletonList(purchase));
      TestSupport.waitFor(() -> screen.get().isFinishing());
    } finally {
      TestSupport.server().setAcceptReceipts(false);
    }
    if (SettingsManager.isFreeUser(app)) {
      throw new AssertionError("the purchase did not make the user a paying one");
    }
    screen.pause().stop().destroy();
  }

  /**
   * The phone reports a call state with the call's number to every listener the app registered
   * (Robolectric's own setCallState hands the number over only while ringing).
   */
  public static void callStateChanges(int state, String number) {
    TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
    Map<PhoneStateListener, Integer> listeners =
        ReflectionHelpers.getField(Shadow.extract(telephony), "phoneStateRegistrations");
    for (PhoneStateListener listener : new ArrayList<>(listeners.keySet())) {
      listener.onCallStateChanged(state, number);
    }
  }

  /** Moves the current usage stats' start back by the given days, as if that time had passed. */
  public static void daysPass(int days) {
    Application app = RuntimeEnvironment.getApplication();
    Realm realm = ModelManager.getInstance().realmFor(app);
    DailyUsage stats = UserStatsDao.getOrCreateStats(app, realm);
    realm.executeTransaction(r -> {
      stats.setLastReset(new Date(stats.getLastReset().getTime() - days * 86400000L));
      r.insertOrUpdate(stats);
    });
  }
}
