/*
 * Drives the caller-ID path under Robolectric: a simulated ringing state plus a phone-state
 * broadcast make the app queue an IncomingCallJobService work item, which the DeviceTelephony
 * shadows record in jobWork. The test then runs that item on a thread of its own and reads the
 * card view the job adds to the service's window manager. Each test starts from a reset app and
 * shadow state and a session from a fresh sign-up. Ended calls are counted in
 * DeviceTelephony.callsEnded. The tests expect the job thread to stay alive until hangsUp reports
 * the end of the call, so a test that leaves it running relies on tearDown's bounded join.
 */
package dalvovia.com.spokeomobile.service.incomingcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import org.json.JSONArray;

import io.realm.RealmList;
import io.realm.RealmObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.data.model.Contact;
import dalvovia.com.spokeomobile.data.model.LabeledValue;
import dalvovia.com.spokeomobile.data.model.ModelManager;
import dalvovia.com.spokeomobile.util.Constants;

/** An incoming call reaches the caller-ID job, which shows the caller, or ends the call. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceTelephony.JobScheduler.class, DeviceTelephony.Telecom.class})
public class IncomingCallTest {

  private final Application app = RuntimeEnvironment.getApplication();
  // Thread running the current job's onHandleWork; null until runJob is called, so tearDown joins
  // only when a job was started.
  private Thread job;
  // Counter that gives every stored contact a distinct local id: the first call to stored yields
  // "101", the second "102".
  private int storedContacts;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    // Clears the recorded work items and ended-call count, so counts such as callsEnded == 1 refer
    // to this test alone.
    DeviceTelephony.reset();
    TestSupport.server();
    ApiEndpoints.init(app);
    // Overlay permission, so the job can add its card as a window.
    ShadowSettings.setCanDrawOverlays(true);
    // The platform requires this permission for ending calls through the telecom service, which
    // the blocking tests count.
    shadowOf(app).grantPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
    // A one-slot array so the lambdas can write the result; null means the answer is pending, and
    // the error path stores "" so the wait below also ends on failure.
    String[] session = new String[1];
    // The nanoTime suffix gives every run a distinct address, so repeated sign-ups don't collide.
    RestClient.signUp("callee" + System.nanoTime() + "@example.org", "secret1", null, app,
        response -> session[0] = response.optString("session_id"), error -> session[0] = "");
    TestSupport.waitFor(() -> session[0] != null);
    RestClient.getInstanceDefault(app).setSessionId(session[0]);
  }

  @After
  public void tearDown() throws InterruptedException {
    // Turns off the overlay before the join below.
    IncomingCallJobService.setOverlayEnabled(false);
    if (job != null) {
      // The join is capped at five seconds, so a job still waiting for a call to end can't hang
      // the run.
      job.join(5000);
    }
  }

  private TelephonyManager telephony() {
    return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /** The phone rings as the system reports it: to the call-state listeners, then by broadcast. */
  private void rings(String number) {
    // The shadow passes the number to registered call-state listeners, because the state is
    // ringing.
    shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    TestSupport.waitFor(() -> true);
  }

  /**
   * The call ends. The platform's telecom service reports the idle state with the number of the
   * call that ended; Robolectric's setCallState drops numbers outside ringing, so the caller-ID
   * receiver's listener is also told as the platform tells it.
   */
  private void hangsUp(String number) {
    // No number is passed here, since the shadow keeps numbers only for ringing.
    shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
    app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE)
        .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    // The receiver keeps its listener in a static field named phoneListener; it is read by
    // reflection so it can be given the idle state together with the number.
    PhoneStateListener listener =
        ReflectionHelpers.getStaticField(IncomingBroadcastReceiver.class, "phoneListener");
    listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
    TestSupport.waitFor(() -> true);
  }

  /** Runs the job's work item as the job scheduler would, on a thread of its own. */
  private IncomingCallJobService runJob() {
    assertFalse(DeviceTelephony.jobWork.isEmpty());
    // The last item is taken, so after a second ring the newest call's work is run.
    Intent work = DeviceTelephony.jobWork.get(DeviceTelephony.jobWork.size() - 1);
    // The service is created through its lifecycle, but onHandleWork runs on a separate thread,
    // because the job keeps running until the call ends and would otherwise block the test.
    IncomingCallJobService service =
        Robolectric.buildService(IncomingCallJobService.class, work).create().get();
    job = new Thread(() -> service.onHandleWork(work));
    job.start();
    return service;
  }

  private static List<View> overlays(IncomingCallJobService service) {
    // The shadow of the service's window manager lists every view added to it; the caller-ID card
    // is one of these.
    ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
    return windows.getViews();
  }

  private static String text(View card, int id) {
    return ((TextView) card.findViewById(id)).getText().toString();
  }

  private static View shownCard(IncomingCallJobService service) {
    // Blocks until the job has added at least one view, then returns the first.
    TestSupport.waitFor(() -> !overlays(service).isEmpty());
    return overlays(service).get(0);
  }

  @Test
  public void unknownCallerIsLookedUpAndShown() {
    rings("5035550142");
    JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // The job is scheduled under id 99, and its service must be the caller-ID job.
    assertEquals(IncomingCallJobService.class.getName(),
        scheduler.getPendingJob(99).getService().getClassName());
    assertEquals("5035550142", DeviceTelephony.jobWork.get(0).getStringExtra("telephonenumber"));

    View card = shownCard(runJob());
    assertEquals("Avery Quinn", text(card, R.id.name));
    // The number may be shown formatted, so only its digits are compared; "(503) 555-0142" reduces
    // to "5035550142".
    assertTrue(text(card, R.id.number), text(card, R.id.number).replaceAll("\\D", "").equals("5035550142"));
    assertEquals("Portland, OR", text(card, R.id.location));
    // The block footer stays hidden for an ordinary caller.
    assertEquals(View.GONE, card.findViewById(R.id.block_footer).getVisibility());
    hangsUp("5035550142");
    TestSupport.waitFor(() -> !job.isAlive());
  }

  @Test
  public void aCallEndReportedWithoutItsNumberEndsTheCallerIdToo() {
    rings("5035550142");
    shownCard(runJob());
    // Newer platforms give listeners without call log access no number.
    hangsUp("");
    TestSupport.waitFor(() -> !job.isAlive());
    rings("5035550142");
    // A second work item for the same number shows that the first caller-ID ended although the
    // idle report carried an empty number.
    assertEquals(2, DeviceTelephony.jobWork.size());
  }

  @Test
  public void telemarketerIsShownAndBlockedFromTheCard() {
    rings("8005550199");
    IncomingCallJobService service = runJob();
    View card = shownCard(service);
    assertEquals(app.getString(R.string.badge_telemarketer), text(card, R.id.name));
    assertEquals(View.VISIBLE, card.findViewById(R.id.block_footer).getVisibility());

    card.findViewById(R.id.blockTelemarketerButton).performClick();
    // Tapping block ends the ringing call exactly once and stores the number in both the block
    // list and the model.
    assertEquals(1, DeviceTelephony.callsEnded);
    assertTrue(BlockListHelper.getBlockedPhoneNumbers(app).contains("8005550199"));
    assertTrue(ModelManager.isNumberBlocked("8005550199", app));

    // After blocking, a second card asks whether to block all telemarketers; button3 accepts,
    // which sets the flag and removes the card.
    View question = shownCard(service);
    assertEquals(app.getString(R.string.badge_block_all), text(question, R.id.message));
    question.findViewById(R.id.button3).performClick();
    assertTrue(overlays(service).isEmpty());
    assertTrue(new SettingsManager(app).getFlag(Constants.PrefKey.BlockAllTelemarketers));
  }

  /**
   * A contact stored on the device for the number, with an id of its own (ids taken from the
   * clock collide when two contacts are made within a millisecond).
   */
  private Contact stored(String number, String externalId, boolean hidden) {
    RealmList<LabeledValue> numbers = new RealmList<>();
    numbers.add(LabeledValue.createPrimary(number, "1", false));
    // The externalId argument is passed through unchanged; callers use the number itself, "42" or
    // "-1".
    return Contact.create(String.valueOf(100 + ++storedContacts), externalId, hidden, numbers);
  }

  private void save(Contact contact) {
    ModelManager.addRealmObjects(List.<RealmObject>of(contact), app, null);
  }

  private void storedTelemarketer(String number) {
    Contact telemarketer = stored(number, number, false);
    telemarketer.setTelemarketer(true);
    save(telemarketer);
  }

  @Test
  public void blockedNumberIsEnded() {
    // A hidden contact with external id "-1", flagged as blocked, stands for a number the user
    // blocked.
    Contact blocked = stored("3035550124", "-1", true);
    blocked.setBlocked(true);
    save(blocked);

    rings("3035550124");
    View card = shownCard(runJob());
    assertEquals(app.getString(R.string.badge_blocked_call), text(card, R.id.name));
    // The blocked call is both announced on the card and ended.
    assertEquals(1, DeviceTelephony.callsEnded);
  }

  @Test
  public void addressBookCallerIsShownFromStoredDataOnlyWithNewUpdates() throws Exception {
    Contact friend = stored("5035550142", "42", false);
    friend.setName("Avery at work");
    // -1 marks a pending answer; the error path stores 0 so the wait still ends.
    long[] connection = {-1};
    RestClient.importContacts(new JSONArray().put(Contact.toJson(friend)), app,
        response -> connection[0] = response.optJSONObject("external_id_to_connection_ids").optLong("42"),
        error -> connection[0] = 0);
    TestSupport.waitFor(() -> connection[0] != -1);
    // The connection id the service maps to external id "42" links the stored contact to the
    // service's data for it.
    friend.setConnectionId(connection[0]);
    save(friend);

    rings("5035550142");
    TestSupport.waitFor(() -> DeviceTelephony.jobWork.size() == 1);
    View card = shownCard(runJob());
    assertEquals("Avery at work", text(card, R.id.name));
    // The job counts two unread updates on the stored contact.
    assertEquals(2, ModelManager.getPrimaryContact("5035550142", app, null).getUnreadCount());
    hangsUp("5035550142");
    TestSupport.waitFor(() -> !job.isAlive());

    rings("5035550142");
    // After a second ring the test waits a full second, then expects no new work item, because the
    // contact has no updates beyond those already shown.
    Thread.sleep(1000);
    TestSupport.waitFor(() -> true);
    assertEquals(1, DeviceTelephony.jobWork.size());
  }

  @Test
  public void noCallerIdWhenTurnedOff() {
    // With the UnknownCalls flag off, ringing queues no job at all.
    new SettingsManager(app).setFlag(Constants.PrefKey.UnknownCalls, false);
    rings("5035550142");
    assertTrue(DeviceTelephony.jobWork.isEmpty());
  }

  @Test
  public void storedTelemarketerIsEndedWhenAllAreBlocked() {
    storedTelemarketer("8005550177");
    // With block-all set, a stored telemarketer is ended without any tap.
    new SettingsManager(app).setFlag(Constants.PrefKey.BlockAllTelemarketers, true);
    rings("8005550177");
    View card = shownCard(runJob());
    assertEquals(app.getString(R.string.badge_blocked_telemarketer), text(card, R.id.name));
    assertEquals(1, DeviceTelephony.callsEnded);
  }

  @Test
  public void blockAllQuestionIsAskedOnce() {
    storedTelemarketer("8005550177");
    storedTelemarketer("8885550133");
    rings("8005550177");
    IncomingCallJobService service = runJob();
    View card = shownCard(service);
    // A stored telemarketer is labelled a possible telemarketer while block-all is off.
    assertEquals(app.getString(R.string.badge_possible_telemarketer), text(card, R.id.name));
    card.findViewById(R.id.blockTelemarketerButton).performClick();
    // button2 declines the block-all question, so the flag stays false.
    shownCard(service).findViewById(R.id.button2).performClick();
    assertFalse(new SettingsManager(app).getFlag(Constants.PrefKey.BlockAllTelemarketers));
    hangsUp("8005550177");
    TestSupport.waitFor(() -> !job.isAlive());

    rings("8885550133");
    service = runJob();
    card = shownCard(service);
    // The second block asks nothing further: no card remains, and two calls have been ended in
    // total.
    card.findViewById(R.id.blockTelemarketerButton).performClick();
    TestSupport.waitFor(() -> true);
    assertTrue(overlays(service).isEmpty());
    assertEquals(2, DeviceTelephony.callsEnded);
  }
}
