/*
 * Robolectric tests of the rating prompt on the main contacts screen. Usage counters raised
 * through UsageCounters decide, through RatingPopupUtils, whether the prompt appears. A bad rating
 * leads to SubmitFeedbackActivity, started for a result. A good rating leads to the app's market
 * listing. Each time a prompt is counted, only the counter that qualified is reset, and a second
 * attempt stops further prompts. Each test first signs up a fresh account on the test server and
 * gives its session to the default RestClient, so the screens run as a signed-in user.
 */
package dalvovia.com.spokeomobile.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.data.model.UsageCounters;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.RatingPopupUtils;

/** The rating prompt on the main screen, and the feedback it leads to. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    TestSupport.resetApp();
    TestSupport.server();
    ApiEndpoints.init(app);
    // A one-element array so the callbacks can write to it. It stays null until either callback
    // runs. An error stores "", which ends the wait but leaves an empty session.
    String[] session = new String[1];
    // nanoTime makes the address new on each run, so sign-up is not refused as a repeat.
    RestClient.signUp("rater" + System.nanoTime() + "@example.org", "secret1", null, app,
        response -> session[0] = response.optString("session_id"), error -> session[0] = "");
    TestSupport.waitFor(() -> session[0] != null);
    RestClient.getInstanceDefault(app).setSessionId(session[0]);
  }

  private void callsIdentified(int count) {
    for (int i = 0; i < count; i++) {
      // Five calls are enough to bring up the prompt, as the tests below assert.
      UsageCounters.incrementBlockedTelemarketers(app, null);
    }
  }

  private static ContactsActivity mainScreen() {
    ContactsActivity main = Robolectric.buildActivity(ContactsActivity.class).setup().get();
    TestSupport.waitFor(() -> true);
    return main;
  }

  private static DialogFragment prompt(ContactsActivity main) {
    // The prompt is looked up by its fragment tag; null means the screen did not show it.
    return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ratings_pop_up");
  }

  @Test
  public void badRatingLeadsToFeedbackAndThePromptStops() {
    callsIdentified(5);
    ContactsActivity main = mainScreen();
    DialogFragment prompt = prompt(main);
    assertNotNull(prompt);
    assertTrue(prompt.getDialog().isShowing());

    prompt.getDialog().findViewById(R.id.ratings_bad).performClick();
    // The bad rating starts the feedback form for a result, which Robolectric only records.
    ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(SubmitFeedbackActivity.class.getName(), request.intent.getComponent().getClassName());

    ActivityController<SubmitFeedbackActivity> form =
        Robolectric.buildActivity(SubmitFeedbackActivity.class, request.intent).setup();
    SubmitFeedbackActivity feedback = form.get();
    View submit = feedback.findViewById(R.id.feedback_submit);
    // Submit stays disabled until an option is chosen.
    assertFalse(submit.isEnabled());
    RadioGroup options = feedback.findViewById(R.id.feedback_options);
    ((RadioButton) options.getChildAt(1)).setChecked(true);
    assertEquals(View.VISIBLE, feedback.findViewById(R.id.feedback_reason).getVisibility());
    submit.performClick();
    assertTrue(feedback.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(feedback).getResultCode());

    // The form's result is handed back to the main screen by hand, because Robolectric does not
    // deliver it.
    shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
    TestSupport.waitFor(() -> prompt.getDialog() == null || !prompt.getDialog().isShowing());
    // After a full bad-rating round, exactly one attempt has been counted.
    assertEquals(1, new SettingsManager(app).getLong(Constants.PrefKey.RatingPopupRequestAttempts));

    callsIdentified(5);
    // Five more identified calls are not enough to bring the prompt back on a new main screen.
    assertNull(prompt(mainScreen()));
  }

  @Test
  public void goodRatingOpensTheStoreListing() {
    callsIdentified(5);
    ContactsActivity main = mainScreen();
    DialogFragment prompt = prompt(main);
    prompt.getDialog().findViewById(R.id.ratings_good).performClick();
    // The good rating swaps the first panel for the one with the rate button inside the same
    // dialog.
    assertEquals(View.GONE, prompt.getDialog().findViewById(R.id.ratings_popup).getVisibility());
    assertEquals(View.VISIBLE, prompt.getDialog().findViewById(R.id.ratings_good_popup).getVisibility());

    TestSupport.waitFor(() -> true);
    prompt.getDialog().findViewById(R.id.ratings_rate).performClick();
    Intent store = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
    // After the user goes to the listing, the prompt may not show again.
    assertFalse(RatingPopupUtils.canShowRatingPopup(app));
  }

  @Test
  public void eachPromptCountsAndOnlyTheCounterThatQualifiedStartsOver() {
    // Both counters qualify here: 5 blocked telemarketers and 10 identified callers.
    callsIdentified(5);
    for (int i = 0; i < 10; i++) {
      UsageCounters.incrementIdentifiedCallers(app, null);
    }
    assertTrue(RatingPopupUtils.shouldShowRatingPopup(app));

    RatingPopupUtils.incrementRatingAttempts(app);
    // Only the blocked counter, 5, goes back to 0. The identified count stays at 10 and keeps
    // qualifying, so the prompt may still show.
    assertEquals(0, UsageCounters.getUsageCounter(app, null).getBlockedTelemarketersValue());
    assertEquals(10, UsageCounters.getUsageCounter(app, null).getIdentifiedCallersValue());
    assertTrue(RatingPopupUtils.canShowRatingPopup(app));
    assertTrue(RatingPopupUtils.shouldShowRatingPopup(app));

    // The second attempt reaches the cap, and from then on neither check allows the prompt.
    RatingPopupUtils.incrementRatingAttempts(app);
    assertFalse(RatingPopupUtils.canShowRatingPopup(app));
    assertFalse(RatingPopupUtils.shouldShowRatingPopup(app));
  }
}
