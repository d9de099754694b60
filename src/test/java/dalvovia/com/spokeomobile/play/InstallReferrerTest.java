/*
 * Robolectric tests check that the install referrer is fetched once when onboarding starts, kept
 * by DeviceIdUtils, and sent with both sign-up and login. storeKnowsReferrer makes the store
 * package and its referrer service resolvable on the shadow package manager. It binds the service
 * intent to a Stub whose a(Bundle) returns the referrer and counts calls in referrerRequests. That
 * counter is what shows a stored referrer is not asked for again. Without that setup no service
 * resolves, and the app stores "not supported".
 */
package dalvovia.com.spokeomobile.play;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;
import dalvovia.com.spokeomobile.activity.onboarding.OnboardingActivity;
import dalvovia.com.spokeomobile.activity.signup.SigninActivity;
import dalvovia.com.spokeomobile.activity.signup.SignupActivity;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import server.WebServiceStandIn;

/** The install referrer is fetched at the start, stored, and sent with sign-up and login. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

  private static final String STORE = "com.android.vending";
  private static final String REFERRER = "utm_source=partner&utm_medium=banner";

  private final Application app = RuntimeEnvironment.getApplication();
  private WebServiceStandIn server;
  /**
   * This counts answers given by the service Stub. Each test has its own instance, so it starts at
   * 0.
   */
  private int referrerRequests;

  @Before
  public void setUp() {
    TestSupport.resetApp();
    server = TestSupport.server();
  }

  /** The Play Store's referrer service, a host on the device, answered by this test. */
  private void storeKnowsReferrer(String referrer) {
    PackageInfo store = new PackageInfo();
    store.packageName = STORE;
    store.versionCode = 80837300;
    // Installing the package makes the store appear present on the device.
    shadowOf(app.getPackageManager()).installPackage(store);
    Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE")
        .setComponent(new ComponentName(STORE,
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
    // The service component and its intent filter are registered so that resolving the bind intent
    // finds them. The next call connects that intent to the Stub.
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(bind.getComponent());
    shadowOf(app.getPackageManager()).addIntentFilterForService(bind.getComponent(),
        new IntentFilter(bind.getAction()));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
        new IGetInstallReferrerService.Stub() {
          @Override
          public Bundle a(Bundle request) {
            referrerRequests++;
            Bundle answer = new Bundle();
            answer.putString("install_referrer", referrer);
            return answer;
          }
        });
  }

  /**
   * Each input is a layout holding an EditText with the id connect_input, so the outer layout id
   * picks the field.
   */
  private static void type(Activity activity, int inputLayout, String text) {
    ((EditText) activity.findViewById(inputLayout).findViewById(R.id.connect_input)).setText(text);
  }

  @Test
  public void referrerIsSentWithSignUpAndLogin() {
    storeKnowsReferrer(REFERRER);
    OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    // The referrer is fetched in the background, and the stored value is empty until it arrives.
    TestSupport.waitFor(() -> !DeviceIdUtils.getInstallReferrer(app).isEmpty());
    assertEquals(REFERRER, DeviceIdUtils.getInstallReferrer(app));

    String email = "referred" + System.nanoTime() + "@example.org";
    onboarding.findViewById(R.id.getStartedButton).performClick();
    // SignupActivity is built from the intent onboarding started, as the app itself would open it.
    SignupActivity signup = Robolectric.buildActivity(SignupActivity.class,
        shadowOf(onboarding).getNextStartedActivity()).setup().get();
    type(signup, R.id.emailAddress, email);
    type(signup, R.id.password, "secret12");
    ((CheckBox) signup.findViewById(R.id.termsCheckBox)).setChecked(true);
    signup.findViewById(R.id.create).performClick();
    // installReferrers(email) lists the referrer the service received with each request for that
    // email.
    TestSupport.waitFor(() -> server.installReferrers(email).size() == 1);

    SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
    type(signin, R.id.emailAddressInput, email);
    type(signin, R.id.passwordInput, "secret12");
    signin.findViewById(R.id.log_in).performClick();
    TestSupport.waitFor(() -> server.installReferrers(email).size() == 2);
    // Sign-up and login both sent the stored value.
    assertEquals(List.of(REFERRER, REFERRER), server.installReferrers(email));
  }

  @Test
  public void aStoredReferrerIsNotAskedForAgain() {
    storeKnowsReferrer(REFERRER);
    Robolectric.buildActivity(OnboardingActivity.class).setup();
    TestSupport.waitFor(() -> referrerRequests == 1);
    // The second onboarding start finds the referrer stored, so the count must stay at 1.
    Robolectric.buildActivity(OnboardingActivity.class).setup();
    TestSupport.waitFor(() -> true);
    assertEquals(1, referrerRequests);
  }

  @Test
  public void withoutAStoreTheReferrerIsNotSupported() {
    Robolectric.buildActivity(OnboardingActivity.class).setup();
    TestSupport.waitFor(() -> true);
    // With no store package installed, the stored value is the literal "not supported".
    assertEquals("not supported", DeviceIdUtils.getInstallReferrer(app));
  }
}
