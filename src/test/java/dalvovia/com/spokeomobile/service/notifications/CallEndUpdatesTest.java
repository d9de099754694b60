/*
 * Checks the notifications posted when a call ends a week after the address book was synced. Each
 * test signs up with the given device contacts, syncs them, moves the clock seven days, and
 * reports an idle call state both by broadcast and to the registered listener. Notifications are
 * then collected from the notification manager shadow as sorted "title: text" strings. Up to three
 * updated contacts get one notification each; four give a single summary.
 */
package dalvovia.com.spokeomobile.service.notifications;

import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.deviceContacts;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.openMainScreen;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.runContactSync;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.signUp;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.callStateChanges;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.daysPass;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.TestSupport;

/** When a call ends, the updates of the user's contacts are notified (at most weekly). */
@RunWith(RobolectricTestRunner.class)
public class CallEndUpdatesTest {

  /**
   * Each contact is an id, a display name and a formatted phone number, in the order
   * deviceContacts takes them.
   */
  private static final String[] AVERY = {"11", "Avery Quinn", "(503) 555-0142"};
  private static final String[] JORDAN = {"12", "Jordan Ellis", "(206) 555-0117"};
  private static final String[] MORGAN = {"13", "Morgan Lee", "(512) 555-0163"};
  private static final String[] RILEY = {"14", "Riley Carter", "(305) 555-0190"};

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    app = RuntimeEnvironment.getApplication();
  }

  /**
   * A week after the address book went to the service, a call from 312-555-0111 ends; returns the
   * notifications posted, as title: text.
   */
  private List<String> aCallEndsAWeekAfterTheSync(String[]... contacts) {
    // Contact read permission must be granted before the sync, or no contacts reach the service.
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    deviceContacts(contacts);
    signUp();
    openMainScreen();
    runContactSync();
    // Seven days pass, so the at-most-weekly limit allows a notification.
    daysPass(7);

    // The idle broadcast carries no number; the number reaches the app only through the listener
    // call below.
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
    TestSupport.waitFor(() -> true);
    callStateChanges(TelephonyManager.CALL_STATE_IDLE, "3125550111");

    // The notifications go out five seconds after the service's answer.
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    TestSupport.waitFor(() -> {
      // Every check advances the main looper by 100 ms, so the five-second delayed post is reached
      // after about fifty checks.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return !shadowOf(notifications).getAllNotifications().isEmpty();
    });
    List<String> posted = new ArrayList<>();
    for (Notification notification : shadowOf(notifications).getAllNotifications()) {
      posted.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
          + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    // Sorting makes the comparison independent of the order of posting.
    posted.sort(null);
    return posted;
  }

  @Test
  public void whenACallEndsEachUpdatedContactIsNotified() {
    assertEquals(List.of("Avery Quinn: Has 2 contact info updates", "Jordan Ellis: Has 2 contact info updates"),
        aCallEndsAWeekAfterTheSync(AVERY, JORDAN));
  }

  @Test
  public void moreThanThreeUpdatedContactsGiveOneSummary() {
    // Four updated contacts exceed three, so the result is one summary counting all four contacts'
    // updates instead of one notification per contact.
    assertEquals(List.of("There are 4 updates! Check them out ASAP: Contact updates"),
        aCallEndsAWeekAfterTheSync(AVERY, JORDAN, MORGAN, RILEY));
  }
}
