package dalvovia.com.spokeomobile.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.contacts.ContactsActivity;
import dalvovia.com.spokeomobile.activity.contacts.service.ContactSyncService;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;

/**
 * The main screen as the app opens it after sign-in, with the stand-in as its web service: an
 * account signed up on the stand-in, the state sign-in leaves behind, and the system's part of
 * running the services the screen starts.
 */
final class MainScreen {

  static final String PASSWORD = "secret123";

  private MainScreen() {
  }

  /** Signs up on the stand-in and keeps the session, e-mail and user id as sign-in does; returns the session. */
  static String signIn(String email) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    JSONObject answer = call("POST", "/api/signup", null,
        new JSONObject().put("email", email).put("password", PASSWORD));
    SettingsManager settings = new SettingsManager(app);
    settings.saveCredentials(email, PASSWORD);
    settings.setUserId(answer.getString("user_id"));
    RestClient.getInstanceDefault(app).setSessionId(answer.getString("session_id"));
    return answer.getString("session_id");
  }

  /** A request straight to the stand-in (test set-up and checks), with the session cookie when given. */
  static JSONObject call(String method, String path, String session, JSONObject body) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    HttpURLConnection http = (HttpURLConnection) new URL("http://" + app.getString(R.string.api_host) + path)
        .openConnection();
    http.setRequestMethod(method);
    http.setRequestProperty("Content-Type", "application/json");
    if (session != null) {
      http.setRequestProperty("Cookie", "dalvovia_sessions_rails4=" + session);
    }
    // each test plays a device of its own (the stand-in limits sign-ups per device)
    http.setRequestProperty("device-id", "test-" + app.hashCode());
    if (body != null) {
      http.setDoOutput(true);
      try (OutputStream out = http.getOutputStream()) {
        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = http.getInputStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** Opens the main screen with the intent sign-in starts it with. */
  static ContactsActivity open() {
    return start().get();
  }

  static ActivityController<ContactsActivity> start() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(app, ContactsActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
        .putExtra("new_sign_up", false);
    return Robolectric.buildActivity(ContactsActivity.class, intent).setup();
  }

  /** Runs the contacts sync the screen started, as the system would (Robolectric starts no services). */
  static void runContactsSync() {
    Application app = RuntimeEnvironment.getApplication();
    Intent started;
    while ((started = shadowOf(app).getNextStartedService()) != null) {
      if (ContactSyncService.class.getName().equals(started.getComponent().getClassName())) {
        Robolectric.buildIntentService(ContactSyncService.class, started).create().handleIntent();
      }
    }
  }
}
