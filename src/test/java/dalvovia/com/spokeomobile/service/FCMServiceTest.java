/*
 * Hands FCMService RemoteMessages built from bundles and checks what the app does with each. A
 * "message" type carrying notification keys posts a notification. A "url" type starts
 * FCMUrlActivity, which asks with a dialog and opens the link in a browser once confirmed. A fresh
 * service is built for each message, and results are read from Robolectric's shadow notification
 * manager and the application's queue of started activities. The second test sends incomplete
 * messages and an intent with no message, and expects nothing to be shown.
 */
package dalvovia.com.spokeomobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.fcm.FCMUrlActivity;
import dalvovia.com.spokeomobile.activity.onboarding.OnboardingActivity;

/** A push message becomes a notification, or a prompt that opens its link. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
  }

  /** The message as the messaging service hands it over: data keys plus "gcm.n." notification keys. */
  private static RemoteMessage message(String... keyValues) {
    // keyValues alternates key and value, so ("type", "url") yields {type=url}; an odd count
    // throws at keyValues[i + 1].
    Bundle bundle = new Bundle();
    for (int i = 0; i < keyValues.length; i += 2) {
      bundle.putString(keyValues[i], keyValues[i + 1]);
    }
    return new RemoteMessage(bundle);
  }

  /** A browser on the device that can show the link. */
  private void browserFor(String url) {
    // The resolve info is registered for ACTION_VIEW with exactly this URI, so only that link
    // finds the browser.
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.example.browser";
    browser.activityInfo.name = "org.example.browser.Browser";
    shadowOf(context.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
  }

  private FCMService service() {
    // create() runs the service's onCreate before onMessageReceived is called on it.
    return Robolectric.buildService(FCMService.class).create().get();
  }

  @Test
  public void pushMessagesBecomeANotificationOrALinkPrompt() {
    // The "gcm.n." keys form the notification part, from which the title and body shown below are
    // taken.
    service().onMessageReceived(message("type", "message", "gcm.n.e", "1",
        "gcm.n.title", "New features", "gcm.n.body", "Caller ID got faster."));
    NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> shown = shadowOf(notifications).getAllNotifications();
    assertEquals(1, shown.size());
    // The notification's channel must already exist in the manager, or it would not be shown on
    // current Android versions.
    assertNotNull(notifications.getNotificationChannel(shown.get(0).getChannelId()));
    assertEquals("New features", shadowOf(shown.get(0)).getContentTitle().toString());
    assertEquals("Caller ID got faster.", shadowOf(shown.get(0)).getContentText().toString());
    // A tap opens the app, through a pending intent no other app can fill in.
    assertTrue(shadowOf(shown.get(0).contentIntent).isImmutable());
    assertEquals(OnboardingActivity.class.getName(),
        shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

    service().onMessageReceived(message("type", "url", "message", "Read our privacy update?",
        "url", "https://example.org/privacy"));
    // The service starts the prompt from the application context, so the application's shadow
    // holds the intent.
    Intent prompt = shadowOf((Application) context).getNextStartedActivity();
    assertEquals(FCMUrlActivity.class.getName(), prompt.getComponent().getClassName());

    // The browser is registered before the prompt activity is built, so the view intent it starts
    // later can resolve.
    browserFor("https://example.org/privacy");
    FCMUrlActivity activity = Robolectric.buildActivity(FCMUrlActivity.class, prompt).setup().get();
    // Runs the main looper's pending tasks so a dialog posted during setup is shown before it is
    // read.
    ShadowLooper.idleMainLooper();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
    assertEquals("Read our privacy update?", shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("https://example.org/privacy"), opened.getData());
    // After opening the link, the prompt activity finishes.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void incompletePushesShowNothing() {
    // A "message" type without "gcm.n." keys posts no notification.
    service().onMessageReceived(message("type", "message", "message", "No notification part"));
    assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().isEmpty());
    // A "url" type without a "url" key starts no activity.
    service().onMessageReceived(message("type", "url", "message", "A link without its address"));
    assertNull(shadowOf((Application) context).getNextStartedActivity());

    // The intent carries a link but no message; the activity then finishes without showing a
    // dialog.
    Intent noMessage = new Intent(context, FCMUrlActivity.class).putExtra("url", "https://example.org");
    FCMUrlActivity activity = Robolectric.buildActivity(FCMUrlActivity.class, noMessage).setup().get();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());
    assertNull(ShadowAlertDialog.getLatestDialog());
  }
}
