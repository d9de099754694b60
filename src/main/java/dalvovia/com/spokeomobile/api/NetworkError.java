package dalvovia.com.spokeomobile.api;

import com.android.volley.VolleyError;

/**
 * A failure of the app's own web-service call.
 */
public class NetworkError extends VolleyError {

  public NetworkError() {
    super();
  }
}
