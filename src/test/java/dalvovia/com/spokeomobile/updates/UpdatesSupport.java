package dalvovia.com.spokeomobile.updates;

import android.app.Application;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;


import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.play.PlayStoreShadow;
import dalvovia.com.spokeomobile.activity.profile.BillingActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.data.model.DailyUsage;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.data.model.UserStatsDao;

/** Shared by the updates tests: a paid user, and time passing for the weekly update check. */
public final class UpdatesSupport {

  private UpdatesSupport() {
  }

  /**
   * The signed-in user buys a subscription on the purchase screen: the store (no store here, so the
   * test speaks for it through PlayStoreShadow, which the test class names in its @Config) sells
   * the plan, the receipt goes to the stand-in, which the test tells to accept it for this one
   * purchase.
   */
  public static void buySubscription() throws JSONException {
    Application app = RuntimeEnvironment.getApplication();
    PlayStoreShadow.reset();
    PlayStoreShadow.offered.add(PlayStoreShadow.subscription("spk_month1_base_app_1", "P1M", "$9.99"));
    PlayStoreShadow.offered.add(PlayStoreShadow.subscription("spk_month3_base_app_1", "P3M", "$24.99"));
    PlayStoreShadow.sold = PlayStoreShadow.purchase("spk_month3_base_app_1", "token-" + System.nanoTime());
    ActivityController<BillingActivity> screen = Robolectric.buildActivity(BillingActivity.class).setup();
    TestSupport.waitFor(() -> true);
    TestSupport.server().setAcceptReceipts(true);
    try {
      screen.get().findViewById(R.id.billing_see_now).performClick();
      // The store's purchase screen covers the upgrade screen, which then comes back.
      screen.pause().resume();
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
      stats.setLastReset(new Date(stats.getLastReset().getTime() - days * DateUtils.DAY_IN_MILLIS));
      r.insertOrUpdate(stats);
    });
  }
}
