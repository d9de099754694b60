package dalvovia.com.spokeomobile.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.RestClient;
import dalvovia.com.spokeomobile.contacts.DeviceProviders;

/**
 * State the search, page and telemarketer tests start from: a signed-in user (an account made on
 * the web service stand-in, kept by the app as its sign-in keeps it), pages the user's browser
 * fetched, and the device's call log.
 */
public final class SearchFixtures {

  private static final String HOST = "http://localhost:8765";

  private SearchFixtures() {
  }

  /** Signs up a new account on the stand-in and stores its e-mail and session as sign-in does. */
  public static String signIn(Context app) throws Exception {
    String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    JSONObject answer = new JSONObject(request("POST", "/api/signup", null,
        new JSONObject().put("email", email).put("password", "secret1").toString()));
    String session = answer.getString("session_id");
    new SettingsManager(app).saveCredentials(email, "secret1");
    RestClient.getInstanceDefault(app).setSessionId(session);
    return session;
  }

  /** The search page as the user's browser fetches it with the session: the service records it. */
  public static void searchPage(String session, String query) throws Exception {
    request("GET", "/search?q=" + java.net.URLEncoder.encode(query, "UTF-8"), session, null);
  }

  /** The stand-in's answer to a GET with the session. */
  public static String get(String path, String session) throws Exception {
    return request("GET", path, session, null);
  }

  private static String request(String method, String path, String session, String body)
      throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(HOST + path).openConnection();
    connection.setRequestMethod(method);
    connection.setRequestProperty("device-id", UUID.randomUUID().toString());
    if (session != null) {
      connection.setRequestProperty("Cookie", "dalvovia_sessions_rails4=" + session);
    }
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = connection.getResponseCode() < 400
        ? connection.getInputStream() : connection.getErrorStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The device's call log: rows of number, type (CallLog.Calls codes) and date. */
  public static class CallLogProvider extends DeviceProviders.RowsProvider {
    public static final List<Object[]> ROWS = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
      MatrixCursor cursor = new MatrixCursor(new String[] {CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
          CallLog.Calls.DATE, CallLog.Calls.CACHED_NUMBER_TYPE});
      for (Object[] row : ROWS) {
        cursor.addRow(new Object[] {row[0], row[1], row[2], null});
      }
      return cursor;
    }
  }
}
