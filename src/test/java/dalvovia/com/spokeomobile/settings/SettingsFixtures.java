package dalvovia.com.spokeomobile.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.contacts.DeviceProviders;
import dalvovia.com.spokeomobile.util.CallLogUtils;
import dalvovia.com.spokeomobile.util.Constants;

/** Shared set-up of the settings tests: a signed-up user and the device's call log. */
final class SettingsFixtures {

  private SettingsFixtures() {
  }

  private static int users;

  /**
   * Signs a new user up with the web-service stand-in (a direct call) and keeps what the app's
   * sign-up keeps: credentials, user id and session. Returns the new user's e-mail address.
   */
  static String signUp(Context context, String name, String password) throws Exception {
    String email = name + (++users) + "@example.com";
    HttpURLConnection connection =
        (HttpURLConnection) new URL("http://localhost:8765/api/signup").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(new JSONObject().put("email", email).put("password", password)
          .put("device_id", email).toString().getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      in.transferTo(body);
    }
    JSONObject answer = new JSONObject(body.toString("UTF-8"));
    SettingsManager settings = new SettingsManager(context);
    settings.saveCredentials(email, password);
    settings.setUserId(answer.getString("user_id"));
    lastSession = answer.getString("session_id");
    RestClient.getInstanceDefault(context).setSessionId(lastSession);
    return email;
  }

  /**
   * Gives the device's call log these numbers (one incoming call each, newest first) and lets the
   * app import it, as the main screen does on start.
   */
  static void importCallLog(Context context, String... numbers) {
    long now = System.currentTimeMillis();
    Object[][] calls = new Object[numbers.length][];
    for (int i = 0; i < numbers.length; i++) {
      calls[i] = new Object[] {numbers[i], "1", now - 60000L * (i + 1)};
    }
    DeviceProviders.callLog(calls);
    shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.READ_CALL_LOG);
    CallLogUtils.syncCallLog(context);
  }

  /** The session the last sign-up opened. */
  static String lastSession;

  /** The ids of the entities the web service blocks for the signed-in user. */
  static List<String> blockedOnServer(Context context) throws Exception {
    return blockedOnServer(new SettingsManager(context).getString(Constants.PrefKey.SessionID));
  }

  /** The same, in a given session; an IOException when the service refuses it. */
  static List<String> blockedOnServer(String session) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8765/graphql").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Cookie", "dalvovia_sessions_rails4=" + session);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(new JSONObject().put("query", "{blocked_entities{id product}}").toString()
          .getBytes(StandardCharsets.UTF_8));
    }
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = connection.getInputStream()) {
      in.transferTo(body);
    }
    JSONArray entities = new JSONObject(body.toString("UTF-8")).getJSONObject("data")
        .getJSONArray("blocked_entities");
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < entities.length(); i++) {
      ids.add(entities.getJSONObject(i).getString("id"));
    }
    return ids;
  }
}
