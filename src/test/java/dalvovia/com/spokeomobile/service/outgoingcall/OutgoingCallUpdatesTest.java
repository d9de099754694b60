/*
 * Checks the notifications that follow an outgoing call to a synced contact. A test syncs the
 * device contacts (optionally after buying a subscription), simulates the outgoing-call broadcast
 * and the off-hook and idle states, and takes the call-state listener the app registered. When the
 * receiver has prepared a work intent, the test runs OutgoingCallsJobService on it directly and
 * reads the posted notifications. The tests also cover dropping social updates, not re-notifying a
 * count already notified, and free users making no update request.
 */
package dalvovia.com.spokeomobile.service.outgoingcall;

import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.deviceContacts;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.openMainScreen;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.runContactSync;
import static dalvovia.com.spokeomobile.addressbook.AddressBookSupport.signUp;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.buySubscription;
import static dalvovia.com.spokeomobile.updates.UpdatesSupport.callStateChanges;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.play.PlayStoreShadow;

/** After an outgoing call to a contact, the contact's new updates are notified. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayStoreShadow.class)
public class OutgoingCallUpdatesTest {

  private Application app;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    PlayStoreShadow.reset();
    app = RuntimeEnvironment.getApplication();
  }

  /** A user whose address book (synced to the service) holds the given contacts. */
  private void syncedContacts(boolean paying, String[]... contacts) throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    deviceContacts(contacts);
    signUp();
    // Only paying users get the subscription; the free-user test relies on skipping it.
    if (paying) {
      buySubscription();
    }
    openMainScreen();
    runContactSync();
  }

  /**
   * The user dials the number: the system announces the outgoing call, the call goes off hook and
   * ends. Returns the listener the app registered for the call states.
   */
  private OutgoingBroadcastReceiver.OutgoingCallStateListener call(String number) {
    // The system's outgoing-call broadcast comes first; the state changes below are then reported
    // to the listener it causes to register.
    app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    TestSupport.waitFor(() -> true);
    callStateChanges(TelephonyManager.CALL_STATE_OFFHOOK, number);
    callStateChanges(TelephonyManager.CALL_STATE_IDLE, number);
    // The telephony shadow's registered listener is expected to be the one the outgoing receiver
    // created.
    return (OutgoingBroadcastReceiver.OutgoingCallStateListener)
        shadowOf(app.getSystemService(TelephonyManager.class)).getListener();
  }

  /** Runs the notification job the app enqueued, as the job scheduler would, and returns what it posted. */
  private List<Notification> runNotificationJob(Intent work) {
    // The notification job is scheduled under id 100.
    assertEquals(OutgoingCallsJobService.class.getName(),
        app.getSystemService(JobScheduler.class).getPendingJob(100).getService().getClassName());
    // The service is created through its lifecycle, but the work is handled here on the test
    // thread, as the job scheduler would hand it over.
    Robolectric.buildService(OutgoingCallsJobService.class).create().get().onHandleWork(work);
    TestSupport.waitFor(() -> true);
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  private static String text(Notification notification, String key) {
    return String.valueOf(notification.extras.getCharSequence(key));
  }

  @Test
  public void afterACallToAContactItsNewUpdatesAreNotified() throws Exception {
    syncedContacts(true, new String[] {"11", "Avery Quinn", "(503) 555-0142"});

    OutgoingBroadcastReceiver.OutgoingCallStateListener listener = call("5035550142");
    // The receiver sets outgoingIntent once the updates have arrived and the job's work is ready.
    TestSupport.waitFor(() -> listener.receiver.outgoingIntent != null);

    List<Notification> posted = runNotificationJob(listener.receiver.outgoingIntent);
    assertEquals(1, posted.size());
    assertEquals("Avery Quinn", text(posted.get(0), Notification.EXTRA_TITLE));
    assertEquals("Has 2 contact info updates", text(posted.get(0), Notification.EXTRA_TEXT));
  }

  @Test
  public void socialUpdatesAreDroppedAndACountAlreadyNotifiedIsNotNotifiedAgain() throws Exception {
    // Jordan's two updates: a social profile and a new employer.
    syncedContacts(true, new String[] {"12", "Jordan Ellis", "(206) 555-0117"});

    OutgoingBroadcastReceiver.OutgoingCallStateListener listener = call("2065550117");
    TestSupport.waitFor(() -> listener.receiver.outgoingIntent != null);
    List<Notification> posted = runNotificationJob(listener.receiver.outgoingIntent);
    // Of the two updates only the employer change is notified; the social profile is dropped.
    assertEquals("Has an updated job New employer listed", text(posted.get(0), Notification.EXTRA_TEXT));

    // Clearing the intent and counting the requests first lets the test tell whether the second
    // call prepares a new work item.
    listener.receiver.outgoingIntent = null;
    int requests = TestSupport.server().requests().size();
    call("2065550117");
    // Waiting for a new request makes sure the updates were asked for again before checking that
    // no work was prepared for the unchanged count.
    TestSupport.waitFor(() -> TestSupport.server().requests().size() > requests);
    TestSupport.waitFor(() -> true);
    assertNull(listener.receiver.outgoingIntent);
  }

  @Test
  public void callsOfFreeUsersAskForNoUpdates() throws Exception {
    syncedContacts(false, new String[] {"11", "Avery Quinn", "(503) 555-0142"});
    int requests = TestSupport.server().requests().size();

    OutgoingBroadcastReceiver.OutgoingCallStateListener listener = call("5035550142");
    TestSupport.waitFor(() -> true);

    // Only the requests made after the sync are checked, and none of them may ask for updates.
    assertTrue(TestSupport.server().requests().subList(requests, TestSupport.server().requests().size())
        .stream().noneMatch(request -> request.startsWith("GET /api/updates")));
    assertNull(listener.receiver.outgoingIntent);
  }
}
