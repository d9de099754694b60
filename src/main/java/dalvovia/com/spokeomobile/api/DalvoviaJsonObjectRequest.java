package dalvovia.com.spokeomobile.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON object request that sends RestClient's shared headers (content type, app and device
 * details, session cookie).
 */
public class DalvoviaJsonObjectRequest extends JsonObjectRequest {

  private final Context context;

  public DalvoviaJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener,
                                   Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
    this.context = context;
  }

  @Override
  public Map<String, String> getHeaders() {
    return RestClient.getInstanceDefault(context).headers;
  }
}
