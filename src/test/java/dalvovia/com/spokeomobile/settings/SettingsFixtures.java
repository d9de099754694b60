package dalvovia.com.spokeomobile.settings;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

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
    CallLogProvider.rows.clear();
    long now = System.currentTimeMillis();
    for (int i = 0; i < numbers.length; i++) {
      CallLogProvider.rows.add(new String[] {numbers[i], "1", String.valueOf(now - 60000L * (i + 1))});
    }
    Robolectric.buildContentProvider(CallLogProvider.class).create(CallLog.AUTHORITY);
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

  /** The device's call log provider, with the rows a test gives it. */
  public static class CallLogProvider extends ContentProvider {
    static final List<String[]> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER,
          CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NAME});
      int id = 1;
      for (String[] row : rows) {
        cursor.addRow(new Object[] {id++, row[0], row[1], row[2], null, null});
      }
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
