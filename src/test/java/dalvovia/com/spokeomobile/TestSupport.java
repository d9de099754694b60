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

  /** Starts the stand-in once for the test JVM. */
  public static synchronized WebServiceStandIn server() {
    if (server == null) {
      try {
        server = WebServiceStandIn.start(WebServiceStandIn.DEFAULT_PORT);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return server;
  }

  /**
   * The app keeps singletons and caches in static fields, which outlive a test under Robolectric
   * (one class loader serves every test). Puts them back as a fresh process has them.
   */
  public static void resetApp() {
    String p = "dalvovia.com.spokeomobile.";
    String[][] fields = {
        {"api.RestClient", "instance", "sessionId"},
        {"api.SfmcApi", "instance"},
        {"api.NetworkApi", "contactsImported"},
        {"api.ApiEndpoints", "upgradeRequiredCode", "host"},
        {"play.BillingManager", "instance"},
        {"play.InstallReferrerFetcher", "instance"},
        {"data.model.ModelManager", "instance", "syncTask", "phoneCache"},
        {"activity.contacts.ContactsActivity", "instance", "selectedTabIndex", "pendingFlagO",
            "pendingCallLogRefresh", "pendingContactsSync", "telemarketerNumbers"},
        {"activity.contacts.CallLogAdapter", "cache"},
        {"activity.contacts.UpdatesFragment", "showAll"},
        {"activity.signup.FcraListAdapter", "keys", "selectedIds"},
        {"util.ContactsUtils", "flag"},
        {"util.CallLogUtils", "callLogLoaded", "totalCalls", "outboundCalls", "incomingCalls", "missedCalls"},
        // The library's factory keeps the first test's Application and hands it to every ViewModel.
        {"androidx.lifecycle.ViewModelProvider$AndroidViewModelFactory", "sInstance"},
    };
    try {
      for (String[] entry : fields) {
        Class<?> type = Class.forName(entry[0].startsWith("androidx.") ? entry[0] : p + entry[0]);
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
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper until the condition holds (answers from the stand-in come on other threads). */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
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
