/*
 * Test helpers that create accounts and survey answers by posting JSON straight to the local web
 * service over HttpURLConnection, bypassing the app's screens, plus two view-tree lookups. post is
 * the single network path: signUp and survey both build their bodies as raw strings and go through
 * it, each with a fresh random device id. The host comes from the app's api_host string resource,
 * so these calls reach the same server the app under test talks to, and each call first makes sure
 * that server is running.
 */
package dalvovia.com.spokeomobile.account;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.TestSupport;

/** Account state on the web service stand-in, set up by direct calls, and small view lookups. */
final class Accounts {

  private Accounts() {
  }

  static String newEmail() {
    // Eight hex characters of a random UUID give a new address per call, making it unlikely that
    // tests sharing one server reuse an account.
    return "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
  }

  /** Posts a JSON body to the stand-in at the host the app uses; returns the status and the answer. */
  static JSONObject post(String path, String json, String deviceId, String session) {
    TestSupport.server();
    String host = RuntimeEnvironment.getApplication().getString(R.string.api_host);
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + path).openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      connection.setRequestProperty("device-id", deviceId);
      if (session != null) {
        // The session goes as the value of this cookie; a null session sends no cookie, as for
        // sign-up.
        connection.setRequestProperty("Cookie", "dalvovia_sessions_rails4=" + session);
      }
      try (OutputStream out = connection.getOutputStream()) {
        out.write(json.getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      // A status of 400 or more has its body on the error stream; getInputStream would throw for
      // it instead.
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      in.transferTo(body);
      in.close();
      // The status is added to the parsed answer under "status" so callers read it alongside the
      // body's fields; a body that is not a JSON object throws JSONException, rethrown as
      // IllegalStateException.
      return new JSONObject(body.toString("UTF-8")).put("status", status);
    } catch (IOException | JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** An account created on the service as sign-up creates it; returns its session. */
  static String signUp(String email, String password) {
    JSONObject answer = post("/api/signup",
        "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", UUID.randomUUID().toString(), null);
    // optInt yields 0 when status is absent, which also counts as a failed sign-up.
    if (answer.optInt("status") != 200) {
      throw new IllegalStateException("sign-up answered " + answer);
    }
    return answer.optString("session_id");
  }

  /** The compliance survey answered for an account with the given option ids. */
  static void survey(String session, String options) {
    // options is placed inside the JSON array as given, so it is a comma-separated list of ids
    // such as "1"; the answer is not checked.
    post("/api/fcra_survey", "{\"options\":[" + options + "]}", UUID.randomUUID().toString(), session);
  }

  /**
   * Depth-first search returning the first EditText in child order, the view itself included, or
   * null when there is none.
   */
  static EditText editText(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        EditText found = editText(((ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(root, texts);
    return texts;
  }
}
