/*
 * Exercises telemarketer handling under Robolectric: the settings screen with its block-all toggle
 * and number count, the user's telemarketer list, and the screen that marks numbers from the call
 * log. Setup signs up a user and imports two incoming calls, from 2125550100 and 3125550111. The
 * first test follows one number from marking through the list to removal, checking
 * BlockListHelper's stored set and the settings summary after each resume. The second marks one
 * number and blocks the other, then checks that each add screen leaves out only the number handled
 * through its own action.
 */
package dalvovia.com.spokeomobile.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.AddUnwantedCallsActivity;
import dalvovia.com.spokeomobile.activity.profile.TelemarketerComplaintActivity;
import dalvovia.com.spokeomobile.activity.settings.AddTelemarketersActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.activity.settings.TelemarketerListActivity;
import dalvovia.com.spokeomobile.activity.settings.TelemarketerSettingsActivity;
import dalvovia.com.spokeomobile.data.model.BlockListHelper;
import dalvovia.com.spokeomobile.util.Constants;

/** Telemarketer settings, the telemarketer list and marking numbers from the call log. */
@RunWith(RobolectricTestRunner.class)
public class TelemarketersTest {

  @Before
  public void setUp() throws Exception {
    TestSupport.resetApp();
    TestSupport.server();
    SettingsFixtures.signUp(RuntimeEnvironment.getApplication(), "tm", "secret123");
    SettingsFixtures.importCallLog(RuntimeEnvironment.getApplication(), "2125550100", "3125550111");
  }

  @Test
  public void blockAllMarkFromCallLogListAndRemove() {
    ActivityController<TelemarketerSettingsActivity> settingsScreen =
        Screens.openFromTab("Telemarketers", TelemarketerSettingsActivity.class);
    ListView settingsList = settingsScreen.get().findViewById(R.id.listView);
    // Tapping the row opens a toggle dialog; settings_toggle_on sets BlockAllTelemarketers, and
    // the row summary must then read "Block all telemarketers".
    Screens.row(settingsList, "Telemarketer calls").performClick();
    ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.settings_toggle_on)).performClick();
    assertTrue(new SettingsManager(settingsScreen.get()).getFlag(Constants.PrefKey.BlockAllTelemarketers));
    assertTrue(Screens.texts(settingsList).contains("Block all telemarketers"));

    Screens.click(settingsList, "My telemarketer list");
    // Each screen is built from the intent its parent started, so it receives exactly the extras
    // the app sent.
    ActivityController<TelemarketerListActivity> listScreen = Robolectric.buildActivity(
        TelemarketerListActivity.class, shadowOf(settingsScreen.get()).getNextStartedActivity()).setup();
    listScreen.get().findViewById(R.id.add_button).performClick();
    AddTelemarketersActivity add = Robolectric.buildActivity(AddTelemarketersActivity.class,
        shadowOf(listScreen.get()).getNextStartedActivity()).setup().get();

    // Marking a call: the row leaves the list and a prompt offers a complaint.
    ViewGroup calls = add.findViewById(R.id.call_log_list);
    // The call-log rows show numbers as (212) 555-0100, while the stored set and the complaint
    // extra use the bare digits 2125550100, and the telemarketer list shows 212-555-0100.
    Screens.row(calls, "(212) 555-0100").performClick();
    AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(shadowOf(prompt).getMessage().toString().startsWith("(212) 555-0100 was marked"));
    // The positive button accepts the complaint offer; idling the main looper lets the queued
    // start of TelemarketerComplaintActivity run before the started intent is read.
    prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent complaint = shadowOf(add).getNextStartedActivity();
    assertEquals(TelemarketerComplaintActivity.class.getName(), complaint.getComponent().getClassName());
    assertEquals("2125550100", complaint.getStringExtra("phone_number"));
    assertFalse(Screens.texts(calls).contains("(212) 555-0100"));
    // Marking stores the digits-only number, and it is the only entry in the set.
    assertEquals(Set.of("2125550100"), BlockListHelper.getTelemarketerPhoneNumbers(add));

    // Back on the list and on the settings screen.
    listScreen.pause().resume();
    // Both screens reload their data only on resume, so the list gets the pause and resume above
    // and the settings screen gets its own below.
    ViewGroup list = listScreen.get().findViewById(R.id.blocked_list);
    assertTrue(Screens.texts(list).contains("212-555-0100"));
    settingsScreen.pause().resume();
    // "1 numbers" is the exact summary text built from a count of one; there is no singular form.
    assertTrue(Screens.texts(settingsList).contains("1 numbers"));

    View row = Screens.row(list, "212-555-0100");
    row.findViewById(R.id.remove_telemarketer_button).performClick();
    // A second tap while the removal is still running must not open anything, which the null
    // next-started activity after idling checks.
    row.performClick();  // a second tap while the row is being removed
    // Idling the main looper for one second lets delayed main-thread work from the removal finish
    // before the checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(null, shadowOf(listScreen.get()).getNextStartedActivity());
    assertFalse(Screens.texts(list).contains("212-555-0100"));
    // The confirmation message is not a row of the list, so the whole window's view tree is
    // searched for it.
    assertTrue(Screens.texts(listScreen.get().getWindow().getDecorView())
        .contains("212-555-0100 is no longer marked as a telemarketer."));
    assertEquals(Set.of(), BlockListHelper.getTelemarketerPhoneNumbers(add));
    settingsScreen.pause().resume();
    assertTrue(Screens.texts(settingsList).contains("0 numbers"));
  }

  @Test
  public void addListsLeaveOutNumbersAlreadyMarkedOrBlocked() {
    // Built without an intent, this mark screen lists the imported call log directly.
    AddTelemarketersActivity markScreen = Robolectric.buildActivity(AddTelemarketersActivity.class).setup().get();
    Screens.row(markScreen.findViewById(R.id.call_log_list), "(212) 555-0100").performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AddUnwantedCallsActivity blockScreen = Robolectric.buildActivity(AddUnwantedCallsActivity.class).setup().get();
    ViewGroup blockList = blockScreen.findViewById(R.id.call_log_list);
    Screens.row(blockList, "(312) 555-0111").performClick();
    // Blocking finishes asynchronously through the web service, so the test waits until the row
    // leaves the list.
    TestSupport.waitFor(() -> !Screens.texts(blockList).contains("(312) 555-0111"));

    // New screens are built so their lists come from the stored state, not from the rows removed
    // above.
    List<String> markable = Screens.texts(Robolectric.buildActivity(AddTelemarketersActivity.class).setup().get()
        .findViewById(R.id.call_log_list));
    assertFalse(markable.contains("(212) 555-0100"));
    assertTrue(markable.contains("(312) 555-0111"));
    List<String> blockable = Screens.texts(Robolectric.buildActivity(AddUnwantedCallsActivity.class).setup().get()
        .findViewById(R.id.call_log_list));
    assertTrue(blockable.contains("(212) 555-0100"));
    assertFalse(blockable.contains("(312) 555-0111"));
  }
}
