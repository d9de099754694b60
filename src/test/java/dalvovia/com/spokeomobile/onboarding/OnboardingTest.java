/*
 * A Robolectric test steps through the onboarding pager and checks auto-advance timing, the
 * selected dot, page titles, the Back key and both buttons. runFrames is the test's only clock.
 * Each 100 ms slice idles the main looper and draws the decor view onto an off-screen bitmap, so
 * work that advances on draw moves forward much as on a device.
 */
package dalvovia.com.spokeomobile.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.onboarding.OnboardingActivity;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.activity.signup.SignupActivity;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

  /**
   * Both arrays are indexed by page number, 0 to 4.
   */
  private static final int[] TITLES = {R.string.onboarding_title_0, R.string.onboarding_title_1,
      R.string.onboarding_title_2, R.string.onboarding_title_3, R.string.onboarding_title_4};
  private static final int[] DOTS = {R.id.one, R.id.two, R.id.three, R.id.four, R.id.five};

  /** Lets time pass as on a device: the looper runs and the screen draws a frame every 100 ms. */
  private static void runFrames(Activity activity, int millis) {
    View screen = activity.getWindow().getDecorView();
    // The bitmap matches the laid-out window, so this must run after setup(); a zero width or
    // height makes createBitmap throw.
    Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
    for (int t = 0; t < millis; t += 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      screen.draw(canvas);
    }
  }

  @Before
  public void setUp() {
    TestSupport.resetApp();
  }

  /** Five pages, dots follow, auto-advance every 4 s with wrap, Back steps back, both buttons. */
  @Test
  public void onboardingPagesAdvanceAndLeadToSignupAndSignin() {
    OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    ViewPager pager = activity.findViewById(R.id.viewpager);
    assertEquals(5, pager.getAdapter().getCount());

    for (int page = 1; page <= 5; page++) {
      // Page 1 counts from 0 ms. Later pages start at 2500 because the previous iteration already
      // ran 2500 ms after that page change began.
      int waited = page == 1 ? 0 : 2500;
      // The loop waits while the pager still shows (page - 1) % 5. For page 5 it waits on item 4
      // and expects the wrap to 0. The 10000 ms cap turns a stalled pager into a failed assertion
      // instead of an endless loop.
      while (pager.getCurrentItem() == (page - 1) % 5 && waited < 10000) {
        runFrames(activity, 100);
        waited += 100;
      }
      // Each page rests 4 s before the pager moves on (a page change itself takes up to 2 s).
      assertTrue("advanced after " + waited + " ms", waited >= 3900 && waited <= 6100);
      // This lets the page change finish before the current item and dots are read.
      runFrames(activity, 2500);
      // page % 5 gives 1, 2, 3, 4, then 0 for page 5, the wrap back to the first page.
      int expected = page % 5;
      assertEquals(expected, pager.getCurrentItem());
      for (int dot = 0; dot < 5; dot++) {
        assertEquals(dot == expected, activity.findViewById(DOTS[dot]).isSelected());
      }
      List<String> texts = new ArrayList<>();
      TestSupport.collectTexts(pager, texts);
      assertTrue(texts.contains(activity.getString(TITLES[expected])));
    }

    // After the wrap the pager sits on 0. Waiting out its rest moves it to 1, so Back has a page
    // to return to.
    while (pager.getCurrentItem() == 0) {
      runFrames(activity, 100);
    }
    runFrames(activity, 2500);
    assertEquals(1, pager.getCurrentItem());
    // true means the activity handled Back itself, stepping the pager back instead of closing.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    runFrames(activity, 2500);
    assertEquals(0, pager.getCurrentItem());
    assertTrue(activity.findViewById(DOTS[0]).isSelected());

    activity.findViewById(R.id.getStartedButton).performClick();
    assertEquals(SignupActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    runFrames(activity, 1000);
    activity.findViewById(R.id.login).performClick();
    assertEquals(SigninActivity.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
  }
}
