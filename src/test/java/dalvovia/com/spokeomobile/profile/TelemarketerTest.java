/*
 * Robolectric tests of a telemarketer's profile screen and the complaint form, run against the
 * test server started in setUp with a signed-in user. Each test builds activities from an intent
 * carrying a "phone_number" extra. The profile helper waits until the company line appears,
 * because the screen loads its data asynchronously. Complaints filed here stay on the server for
 * the rest of the run, so counts and existing complaints can depend on test order. The tests read
 * views directly or gather every text in a view tree through texts().
 */
package dalvovia.com.spokeomobile.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.profile.TelemarketerComplaintActivity;
import dalvovia.com.spokeomobile.activity.profile.TelemarketerViewActivity;
import dalvovia.com.spokeomobile.search.SearchFixtures;

/** A telemarketer's profile (info, comments, similar numbers) and the complaint form. */
@RunWith(RobolectricTestRunner.class)
public class TelemarketerTest {

  private Application app;

  @Before
  public void setUp() throws Exception {
    // Runs in this order: the app is reset, the server is started, and only then does the user
    // sign in through the application.
    TestSupport.resetApp();
    TestSupport.server();
    app = RuntimeEnvironment.getApplication();
    SearchFixtures.signIn(app);
  }

  @Test
  public void profileShowsInfoCommentsAndSimilarNumbers() {
    TelemarketerViewActivity profile = profile("8005550199");

    assertEquals("Company: Sunrise Vacation Offers", text(profile, R.id.telemarketer_view_company));
    assertEquals("Caller type: Telemarketer", text(profile, R.id.telemarketer_view_type));
    // Dates and comment bodies arrive as separate texts, so each is checked as its own list entry.
    List<String> comments = texts(profile.findViewById(R.id.telemarketer_view_comments));
    assertTrue(comments.toString(), comments.containsAll(Arrays.asList("11/02/2026",
        "Calls every morning about a free cruise.", "10/20/2026", "Hung up when asked to stop calling.")));
    RecyclerView similar = profile.findViewById(R.id.telemarketer_view_similar);
    // The other numbers, each with its count of complaints (other tests may have added some).
    assertTrue(texts(similar).toString().matches(
        "\\[Similar numbers, 800-555-0177, \\d+ complaints, 888-555-0133, \\d+ complaints]"));

    // Child 0 is the "Similar numbers" header, so child 1 is the first number, 800-555-0177, as
    // the pattern above orders them.
    similar.getChildAt(1).performClick();
    Intent next = shadowOf(profile).getNextStartedActivity();
    assertEquals("800-555-0177", next.getStringExtra("phone_number"));
    // Robolectric only records the started intent, so the test builds the next screen itself from
    // that intent.
    TelemarketerViewActivity other = Robolectric.buildActivity(TelemarketerViewActivity.class, next).setup().get();
    TestSupport.waitFor(() -> text(other, R.id.telemarketer_view_company).equals("Company: Auto Warranty Desk"));
  }

  @Test
  public void complaintIsFiledAndShownOnTheProfile() {
    TelemarketerComplaintActivity complaint = complaint("8885550133");

    // The complaint is filed on 8885550133 and is then expected on that number's profile.
    chooseReason(complaint, "Robocall");
    ((EditText) complaint.findViewById(R.id.complaint_comment)).setText("Offers lower rates, then hangs up.");
    complaint.findViewById(R.id.complaint_submit).performClick();
    // The form finishes only when the server accepts the complaint, so this wait also confirms the
    // filing succeeded.
    TestSupport.waitFor(complaint::isFinishing);
    assertEquals(complaint.getString(R.string.complaint_submitted), ShadowToast.getTextOfLatestToast());

    // This profile is fetched after the filing, so the new comment must come from the server and
    // not from any earlier screen.
    TelemarketerViewActivity profile = profile("8885550133");
    TestSupport.waitFor(() -> texts(profile.findViewById(R.id.telemarketer_view_comments))
        .contains("Offers lower rates, then hangs up."));
  }

  @Test
  public void complaintErrors() {
    // This number also gets the duplicate-complaint check at the end, so it must have no complaint
    // from this user beforehand.
    TelemarketerComplaintActivity complaint = complaint("8005550177");
    EditText comment = complaint.findViewById(R.id.complaint_comment);
    View submit = complaint.findViewById(R.id.complaint_submit);

    // No reason: nothing is sent.
    comment.setText("Robot voice again.");
    submit.performClick();
    // Checked right after the click with no wait, so the missing-reason check must run before
    // anything is sent.
    assertEquals(View.VISIBLE, complaint.findViewById(R.id.complaint_reason_error).getVisibility());

    // The service refuses an empty comment; focusing the comment clears the mark.
    chooseReason(complaint, "Scam");
    assertEquals(View.GONE, complaint.findViewById(R.id.complaint_reason_error).getVisibility());
    comment.setText("");
    submit.performClick();
    // The empty-comment error comes back from the server, so the test waits for it rather than
    // checking at once.
    TestSupport.waitFor(() -> complaint.findViewById(R.id.complaint_comment_error).getVisibility() == View.VISIBLE);
    comment.requestFocus();
    assertEquals(View.GONE, complaint.findViewById(R.id.complaint_comment_error).getVisibility());

    // A comment the service cannot keep (412) gives the general error.
    comment.setText(new String(new char[1001]).replace('\0', 'x'));
    submit.performClick();
    waitForMessage(complaint, R.string.web_view_error_text_one);

    // One complaint per user and number.
    comment.setText("Robot voice again.");
    // The same form is still open after the 412 error, so the same fields are reused for a valid
    // filing.
    submit.performClick();
    TestSupport.waitFor(complaint::isFinishing);
    // A second form for the same number and user must be turned down and must stay open.
    TelemarketerComplaintActivity again = complaint("8005550177");
    chooseReason(again, "Scam");
    ((EditText) again.findViewById(R.id.complaint_comment)).setText("And again.");
    again.findViewById(R.id.complaint_submit).performClick();
    waitForMessage(again, R.string.telemarketer_complaint_resubmit_error);
    assertFalse(again.isFinishing());
  }

  private TelemarketerViewActivity profile(String number) {
    TelemarketerViewActivity profile = Robolectric.buildActivity(TelemarketerViewActivity.class,
        new Intent(app, TelemarketerViewActivity.class).putExtra("phone_number", number)).setup().get();
    TestSupport.waitFor(() -> profile.findViewById(R.id.telemarketer_view_company).getVisibility() == View.VISIBLE);
    return profile;
  }

  private TelemarketerComplaintActivity complaint(String number) {
    return Robolectric.buildActivity(TelemarketerComplaintActivity.class,
        new Intent(app, TelemarketerComplaintActivity.class).putExtra("phone_number", number)).setup().get();
  }

  private static void chooseReason(TelemarketerComplaintActivity complaint, String reason) {
    Spinner spinner = complaint.findViewById(R.id.complaint_reason);
    // There is no break, so if several items match, the last one is selected.
    for (int i = 0; i < spinner.getCount(); i++) {
      if (reason.equals(spinner.getItemAtPosition(i).toString())) {
        spinner.setSelection(i);
      }
    }
    // If no item matches, the selection never changes and this wait does not succeed.
    TestSupport.waitFor(() -> reason.equals(spinner.getSelectedItem().toString()));
    // Idling runs whatever the selection posted to the main looper, such as the spinner's
    // item-selected callback, so the form's state is current before the next step.
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  private static void waitForMessage(Activity activity, int message) {
    String expected = activity.getString(message);
    // Only the activity's own window is searched, so the message must be shown inside the screen's
    // views.
    TestSupport.waitFor(() -> texts(activity.getWindow().getDecorView()).contains(expected));
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static List<String> texts(View view) {
    if (view instanceof RecyclerView) {
      // Unmeasured RecyclerViews bind no rows. Measuring with an unspecified spec and laying out
      // in a 1000 by 4000 box gives enough room for all rows to be bound before their texts are
      // collected.
      view.measure(0, 0);
      view.layout(0, 0, 1000, 4000);
    }
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(view, texts);
    return texts;
  }
}
