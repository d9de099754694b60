package dalvovia.com.spokeomobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.WebServiceStandIn;

/** Shared by the tests: the web-service stand-in on the port R.string.api_host names, and waiting. */
public final class TestSupport {

  private static WebServiceStandIn server;

  private TestSupport() {
  }

  /**
   * Starts the stand-in once for the test JVM. Robolectric loads the test classes anew for each
   * test configuration (a sandbox per set of shadows and instrumented packages): a stand-in that
   * another sandbox of this JVM left on the port is stopped and this sandbox starts its own. While
   * another test JVM on this machine holds the port, waits for it (up to 10 minutes), so that runs
   * side by side take turns.
   */
  public static synchronized WebServiceStandIn server() {
    Object running = System.getProperties().get(WebServiceStandIn.class.getName());
    if (running != server) {
      server = null;
      try {
        if (running != null) {
          running.getClass().getMethod("stop").invoke(running);
        }
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    long end = System.currentTimeMillis() + 600000;
    while (server == null) {
      try {
        server = WebServiceStandIn.start(WebServiceStandIn.DEFAULT_PORT);
      } catch (java.net.BindException e) {
        if (System.currentTimeMillis() > end) {
          throw new IllegalStateException(e);
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException interrupted) {
          throw new IllegalStateException(interrupted);
        }
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    System.getProperties().put(WebServiceStandIn.class.getName(), server);
    return server;
  }

  /**
   * The app keeps singletons and caches in static fields, which outlive a test under Robolectric
   * (one class loader serves every test). Puts them back as a fresh process has them.
   */
  public static void resetApp() {
    String appPackage = "dalvovia.com.spokeomobile.";
    String[][] fields = {
        {"api.RestClient", "instance", "sessionId"},
        {"api.SfmcApi", "instance"},
        {"api.NetworkApi", "contactsImported"},
        {"api.ApiEndpoints", "upgradeRequiredCode", "host"},
        {"play.BillingManager", "instance"},
        {"play.InstallReferrerFetcher", "instance"},
        {"data.model.ModelManager", "instance", "syncTask", "phoneCache", "hiddenCount"},
        {"activity.contacts.ContactsActivity", "instance", "selectedTabIndex", "initialSyncStarted",
            "pendingCallLogRefresh", "pendingContactsSync", "telemarketerNumbers"},
        {"activity.contacts.CallLogAdapter", "cache"},
        {"util.StringPool", "entries"},
        // Keeps the receivers of earlier tests' screens, which would get this test's broadcasts.
        {"androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance"},
        {"activity.contacts.UpdatesFragment", "showAll"},
        {"activity.signup.FcraListAdapter", "keys", "selectedIds"},
        {"util.ContactsUtils", "lookupKeysLoaded"},
        {"util.CallLogUtils", "callLogLoaded", "totalCalls", "outboundCalls", "incomingCalls", "missedCalls"},
        {"service.incomingcall.IncomingBroadcastReceiver", "phoneListener"},
        {"service.incomingcall.IncomingCallJobService", "overlayEnabled"},
        // ViewModelProviders.of keeps the first test's Application here for every later view model.
        {"androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory", "sInstance"},
        // Library singletons that keep the previous test's Application.
        {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", "sDefaultInstance"},
        {"androidx.core.app.JobIntentService", "sClassWorkEnqueuer"},
        {"service.outgoingcall.OutgoingBroadcastReceiver", "phoneStateListener"},
        {"service.notifications.IntervalUpdatesBroadcastReceiver", "phoneStateListener", "notifying"},
    };
    try {
      // Answers to an earlier test's requests must not reach this test's app.
      java.lang.reflect.Field client = Class.forName(appPackage + "api.RestClient").getDeclaredField("instance");
      client.setAccessible(true);
      if (client.get(null) != null) {
        java.lang.reflect.Field queue = client.getType().getDeclaredField("requestQueue");
        queue.setAccessible(true);
        ((com.android.volley.RequestQueue) queue.get(client.get(null))).cancelAll(request -> true);
      }
      for (String[] entry : fields) {
        Class<?> type = Class.forName(entry[0].startsWith("androidx.") ? entry[0] : appPackage + entry[0]);
        for (int i = 1; i < entry.length; i++) {
          java.lang.reflect.Field field = type.getDeclaredField(entry[i]);
          field.setAccessible(true);
          Object value = field.get(null);
          if (value instanceof java.util.Map) {
            ((java.util.Map<?, ?>) value).clear();
          } else if (value instanceof java.util.Collection) {
            ((java.util.Collection<?>) value).clear();
          } else if (field.getType() == boolean.class) {
            field.setBoolean(null, false);
          } else if (field.getType() == int.class) {
            field.setInt(null, 0);
          } else if (!field.getType().isPrimitive()) {
            field.set(null, null);
          }
        }
      }
      // ButterKnife ignores clicks until a runnable on the previous test's looper enables them again.
      java.lang.reflect.Field clicks = Class.forName("butterknife.internal.DebouncingOnClickListener")
          .getDeclaredField("enabled");
      clicks.setAccessible(true);
      clicks.setBoolean(null, true);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper until the condition holds (answers from the stand-in come on other threads). */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 60000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("condition not met in time");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /**
   * Runs the main looper until the stand-in has had no request for half a second: the requests the
   * app chains on earlier answers have all been made.
   */
  public static void waitForQuiet() {
    int[] count = {-1};
    long[] since = {0};
    waitFor(() -> {
      int now = server().requests().size();
      if (now != count[0]) {
        count[0] = now;
        since[0] = System.currentTimeMillis();
      }
      return System.currentTimeMillis() - since[0] > 500;
    });
  }

  /** The texts of the shown TextViews under a view, in layout order. */
  public static void collectTexts(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), texts);
      }
    }
  }
}
