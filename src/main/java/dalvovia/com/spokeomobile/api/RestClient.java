/*
 * Builds and sends the app's REST and GraphQL calls over Volley. Each public static method builds
 * a URL and, where needed, a parameter map, then hands off to one of five private senders:
 * getJson, getJsonArray, putJson, deleteRequest or post. Each sender wraps the call in a Volley
 * request and queues it on the request queue of a lazily created singleton. The singleton also
 * holds the Context, the header map and the session id, and getInstance refreshes the session
 * cookie and the method-override header on every call. Connections do not follow redirects, so
 * each sender's error listener reissues its request to the Location of a 301.
 */
package dalvovia.com.spokeomobile.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import dalvovia.com.spokeomobile.R;
import dalvovia.com.spokeomobile.activity.settings.SettingsManager;
import dalvovia.com.spokeomobile.api.ApiEndpoints.ApiPath;
import dalvovia.com.spokeomobile.data.model.RecentSearch;
import dalvovia.com.spokeomobile.util.AppUtils;
import dalvovia.com.spokeomobile.util.Constants;
import dalvovia.com.spokeomobile.util.DeviceIdUtils;
import dalvovia.com.spokeomobile.util.PhoneFormatUtils;

public class RestClient {

  private static final String TAG = "RESTful API";

  /**
   * Shared by every static call. getInstance creates it, processAndroidReceipt replaces it, and
   * only reset (reached through logout) sets it back to null.
   */
  @SuppressLint("StaticFieldLeak")
  private static RestClient instance = null;
  /**
   * The Context given to whichever call created the instance; later calls that pass a different
   * Context do not replace it.
   */
  private Context context;
  private RequestQueue requestQueue;

  /**
   * Built once per instance by getInstance and then changed in place (Cookie,
   * X-HTTP-Method-Override). getJsonArray returns this same map as its request headers.
   */
  HashMap<String, String> headers = null;
  /**
   * Static, so it survives when processAndroidReceipt swaps in a new instance; setSessionId writes
   * it through the instance and reset clears it.
   */
  private static String sessionId;
  private String userEmail;

  /**
   * Socket timeout for the retry policies set in getJson, getJsonArray and post: one retry with
   * backoff 1.0, so the attempts allow 60000 ms and then 120000 ms.
   */
  private static int timeoutMs = 60000;

  /**
   * Builds the request queue at once, so the Context must be non-null here.
   */
  private RestClient(Context context){
    this.context = context;
    this.requestQueue = getRequestQueue();
  }

  /**
   * Reuses the singleton and refreshes its headers on each call. The fixed headers use the first
   * caller's Context, the Cookie comes from the session id in memory or settings, and the method
   * override is set or cleared from isPostCall.
   */
  public static synchronized RestClient getInstance(Context context, boolean isPostCall) {
    if (instance == null) {
      instance = new RestClient(context);
    }

    // The map is built only while it is null, so device and app values are read once until reset
    // or a new instance drops it.
    if (instance.headers == null) {
      instance.headers = new HashMap<>();
      instance.headers.put("Content-Type", "application/json");
      instance.headers.put("charset", "utf-8");
      instance.headers.put("app-version", "2.4.10");
      instance.headers.put("X-Android-Package", context.getPackageName());
      instance.headers.put("X-Android-Cert", AppUtils.getAppSignature(context));
      instance.headers.put("User-Agent", "android");
      instance.headers.put("device-id", DeviceIdUtils.getGuid(context));
      instance.headers.put("android-version", DeviceIdUtils.getOsVersion());
    }

    // Falls back to the stored session when the static value is empty; getSessionId returns "" if
    // neither exists.
    if (TextUtils.isEmpty(sessionId)) {
      sessionId = instance.getSessionId();
    }

    // Once a Cookie header is present it is left as is, so a later setSessionId does not change it
    // until the map is rebuilt.
    if (!TextUtils.isEmpty(sessionId) && !(instance.headers.containsKey("Cookie"))){
      instance.headers.put("Cookie", "dalvovia_sessions_rails4=" + sessionId);
    }

    // Every sender calls getInstanceDefault, which passes false, so a PATCH override set here
    // lasts only until the next request is queued.
    if(isPostCall) {
      instance.headers.put("X-HTTP-Method-Override", "PATCH");
    }else{
      instance.headers.remove("X-HTTP-Method-Override");
    }

    // Calls TrustAllCertificates.trustAllCertificates on every call while ApiEndpoints reports a
    // local host.
    if (ApiEndpoints.isLocalHost()) {
      TrustAllCertificates.trustAllCertificates();
    }

    return instance;
  }

  /**
   * Used by every sender. It initialises ApiEndpoints before getInstance so the URLs built
   * afterwards see that setup.
   */
  public static synchronized RestClient getInstanceDefault(Context context) {
    ApiEndpoints.init(context);
    return getInstance(context, false);
  }

  /**
   * Clears the static instance and session as well as this object's fields. The next getInstance
   * builds a fresh client, a new header map and queue, and re-reads the session from
   * SettingsManager.
   */
  private void reset() {
    instance = null;
    requestQueue = null;
    context = null;
    headers = null;
    sessionId = null;
    userEmail = null;
  }

  /**
   * Created lazily, so addToQueue rebuilds the queue if reset has cleared it.
   */
  private RequestQueue getRequestQueue() {
    if (requestQueue == null) {
      // Redirects are not followed automatically; 301 responses are handled by the error listeners.
      HurlStack stack = new HurlStack()
      {
        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
          HttpURLConnection connection = super.createConnection(url);
          connection.setInstanceFollowRedirects(false);
          return connection;
        }
      };
      // Gives Volley the application context, so the queue does not hold on to the Context that
      // was passed in.
      requestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
    }

    return requestQueue;
  }

  /**
   * An empty query sends nothing, and neither listener is called. Spaces become "+", so
   * "john smith" becomes "?q=john+smith". Other characters are percent-encoded.
   */
  public static void getSearchSuggestions(String query, Context context, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.get_search_suggestions);

    if (!query.isEmpty()) {
      url += "?q=" + Uri.encode(query, " ").replaceAll(" ", "+");
      getJsonArray(url, context, listener, errorListener);
    }
  }

  /**
   * The query, encoded as above, and the key are appended to the autocomplete URL. An empty query sends
   * nothing and calls neither listener.
   */
  public static void searchPlaces(String query, Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getPlacesAutocompleteUrl();

    if (!query.isEmpty()) {
      url += Uri.encode(query, " ").replaceAll(" ", "+") + "&key=" + context.getString(R.string.google_maps_key);
      getJson(url, context, listener, errorListener);
    }
  }

  /**
   * ids is appended without encoding, so "12,34" gives "?connection_ids[]=12,34".
   */
  public static void getContactsByIds(String ids, Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.get_contacts) + "?connection_ids[]=" + ids;

    getJson(url, context, listener, errorListener);
  }

  /**
   * Plain GET through getJson with no parameters.
   */
  public static void getUserUpdates(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    getJson(ApiEndpoints.getUrl(ApiPath.user_updates), context, listener, errorListener);
  }

  /**
   * Returns silently, calling neither listener, when the number is null or shorter than 10
   * characters; the raw length counts symbols and spaces too. Otherwise it posts a GraphQL
   * caller_id query for the last ten digits.
   */
  public static void getTelemarketer(String phoneNumber, final Context context,
                                     final Response.Listener<JSONObject> listener,
                                     final Response.ErrorListener errorListener) {
    if(phoneNumber == null || phoneNumber.length() < 10) {
      logDebug("getTelemarketer: Not valid phone number - please ensure it's at least 10 numbers in length.");
      return;
    }

    phoneNumber = PhoneFormatUtils.lastTenDigits(phoneNumber);

    StringBuilder sb = new StringBuilder();
    sb.append("query {");
    // The number goes between the quotes of the caller_id argument as it is, without the escaping
    // that escapeGraphqlString gives ids.
    sb.append(" caller_id(phone_number: \"" + phoneNumber + "\")");
    sb.append(" { is_telemarketer");
    sb.append(" person { display_name");
    sb.append(" location");
    sb.append(" profile_pic");
    sb.append(" }}}");

    Map<String, Object> params = new HashMap<>();
    params.put("query", sb.toString());

    String url = ApiEndpoints.getGraphqlUrl();
    post(url, params, context, listener, errorListener);
  }

  /**
   * Sends one GET for up to 23 distinct numbers, joined by commas, in first-seen order; an empty
   * or null list logs and sends nothing.
   */
  public static void getTelemarketers(List<String> phoneNumbers, final Context context,
                                 final Response.Listener<JSONObject> listener,
                                 final Response.ErrorListener errorListener) {
    if(phoneNumbers == null || phoneNumbers.size() == 0) {
      Log.e(TAG, "getTelemarketers called with empty phone number list...");
      return;
    }

    StringBuilder queryBuilder = new StringBuilder();
    // Used as a set: only its keys are read, to skip repeated numbers.
    Map<String, String> phoneNumberLookupMap = new HashMap<>();
    int maxNumPhones = 24;
    int numAddedPhones = 0;
    for(String phoneNumber : phoneNumbers) {
      if(phoneNumberLookupMap.containsKey(phoneNumber) == false) {
        phoneNumberLookupMap.put(phoneNumber, phoneNumber);
        // Trace with maxNumPhones 24. The comma test uses the count before incrementing and the
        // append uses it after, so numbers 1–23 are appended and the 24th onward are dropped
        // without a stray comma. Example: ["a","b","a","c"] gives "a,b,c".
        if (queryBuilder.length() > 0 && numAddedPhones < maxNumPhones - 1) {
          queryBuilder.append(",");
        }
        if(++numAddedPhones < maxNumPhones) {
          queryBuilder.append(phoneNumber);
        }
      }
    }

    // The joined list is added straight after the path, with no separator or encoding.
    String url = ApiEndpoints.getUrl(ApiPath.get_telemarketer) + queryBuilder;
    getJson(url, context, listener, errorListener);
  }

  /**
   * Has the same 10-character guard as getTelemarketer. It builds the URL with buildUrl on the raw
   * path plus the last ten digits, rather than with getUrl.
   */
  public static void getTelemarketerInfo(String phoneNumber, final Context context,
                                         final Response.Listener<JSONObject> listener,
                                         final Response.ErrorListener errorListener) {
    if(phoneNumber == null || phoneNumber.length() < 10) {
      logDebug("getTelemarketerInfo: Not valid phone number - please ensure it's at least 10 numbers in length.");
      return;
    }

    phoneNumber = PhoneFormatUtils.lastTenDigits(phoneNumber);

    String url = ApiEndpoints.buildUrl(ApiPath.get_telemarketer_info.getPath() + phoneNumber);
    getJson(url, context, listener, errorListener);
  }

  /**
   * Unlike the telemarketer lookups, this one has no length check before trimming the number to
   * its last ten digits.
   */
  public static void submitTelemarketerComment(String phoneNumber, String callerType,
                                               String comment, Context context, Response.Listener<JSONObject> listener,
                                               Response.ErrorListener errorListener) {

    Map<String, Object> params = new HashMap<>();
    params.put("comment", comment);
    params.put("caller_type", callerType);
    params.put("phone_number", PhoneFormatUtils.lastTenDigits(phoneNumber));

    String url = ApiEndpoints.getUrl(ApiPath.submit_telemarketer_comment);
    post(url, params, context, listener, errorListener);
  }

  /**
   * The same path serves both the read here and the PUT in setSearchHistoryState.
   */
  public static void getSearchHistoryState(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.search_history_state);

    getJson(url, context, listener, errorListener);

  }

  /**
   * Goes through putJson, which sends a PUT.
   */
  public static void setSearchHistoryState(Boolean status, Context context, Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.search_history_state);

    Map<String, Object> params = new HashMap<>();
    params.put("preference_value", status);

    putJson(url, params, context, listener, errorListener);
  }

  /**
   * product is "phone" when isPhone is true, otherwise "name". The id is escaped before it goes
   * inside the GraphQL string literal.
   */
  public static void createBlockedEntity(Context context, String id, boolean isPhone,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener)
  {
    String product = "name";
    if (isPhone) {
      product = "phone";
    }
    StringBuilder sb = new StringBuilder();
    sb.append("mutation { createBlockedEntity(product: \"" + product + "\", id: \"" + escapeGraphqlString(id) + "\") {");
    sb.append(" id product");
    sb.append(" }}");

    HashMap<String, Object> params = new HashMap<>();
    params.put("query", sb.toString());

    String url = ApiEndpoints.getGraphqlUrl();
    post(url, params, context, listener, errorListener);
  }

  /**
   * Builds the same shape as createBlockedEntity but calls the deleteBlockedEntity mutation.
   */
  public static void deleteBlockedEntity(Context context,
                                          String id, boolean isPhone,
                                          Response.Listener<JSONObject> listener,
                                          Response.ErrorListener errorListener)
  {
    String product = "name";
    if (isPhone) {
      product = "phone";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("mutation { deleteBlockedEntity(product: \"" + product +
       "\", id: \"" + escapeGraphqlString(id) + "\") {");
    sb.append(" id product");
    sb.append(" }}");

    HashMap<String, Object> params = new HashMap<>();
    params.put("query", sb.toString());
    String url = ApiEndpoints.getGraphqlUrl();
    post(url, params, context, listener, errorListener);
  }

  // Escapes backslashes and quotes so the value stays inside a GraphQL string literal.
  private static String escapeGraphqlString(String value) {
    // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
    // not doubled again; for example ab"c becomes ab\"c. String.valueOf turns null into "null".
    return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
  }

  /**
   * Sends the query in GraphQL shorthand form, without the "query" keyword, as the POST body.
   */
  public static void getBlockedEntities(final Context context,
                                        final Response.Listener<JSONObject> listener,
                                        final Response.ErrorListener errorListener)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("{blocked_entities{");
    sb.append("id product");
    sb.append(" display_name");
    sb.append(" blocked_phone_numbers");
    sb.append("}}");

    HashMap<String, Object> params = new HashMap<>();
    params.put("query", sb.toString());
    String url = ApiEndpoints.getGraphqlUrl();

    post(url, params, context, listener, errorListener);
  }

  /**
   * An id of 0 logs and returns without calling either listener; any other id is appended straight
   * after the path.
   */
  public static void getConnectionInfo(long connectionId, final Context context,
                                       final Response.Listener<JSONObject> listener,
                                       final Response.ErrorListener errorListener) {
    if(connectionId == 0) {
      logDebug("pickPerson: userId or personpickedId cant be 0");
      return;
    }

    String url = ApiEndpoints.getUrl(ApiPath.get_connection_info);
    StringBuilder sb = new StringBuilder();
    sb.append(url);
    sb.append( connectionId);

    getJson(sb.toString(), context, listener, errorListener);

  }

  /**
   * userId is appended to the path, and "&unread_only=true" follows it when asked, so 42 gives
   * <updates path>42&unread_only=true. A userId of 0 sends nothing.
   */
  public static void getUpdates(long userId, boolean unreadOnly, Context context, Response.Listener<JSONObject>
      listener, Response.ErrorListener errorListener) {
    if (userId == 0) {
      logDebug("pickPerson: userId or personpickedId cant be 0");
      return;
    }


    String url = ApiEndpoints.getUrl(ApiPath.updates) + String.valueOf(userId);

    if (unreadOnly) {
      url += "&unread_only=true";
    }

    getJson(url, context, listener, errorListener);

  }

  /**
   * Unlike most path-plus-id calls here, this one puts a "/" between the path and the id.
   */
  public static void deleteUpdate(long updateId, Context context, Response.Listener<JSONObject>
      listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.delete_update) + "/"+ updateId;


    deleteRequest(url, context, listener, errorListener);

  }

  /**
   * Only -1 is skipped; 0 and other values are sent, with the id in both the URL and the PUT body.
   */
  public static void markActivityAsRead(long eventId, Context context,
                                        Response.Listener<JSONObject> listener,
                                        Response.ErrorListener errorListener) {
    if(eventId == -1) {
      logDebug("markActivitiesAsRead: Not valid connection id: " + eventId);
      return;
    }

    String url = ApiEndpoints.getUrl(ApiPath.mark_as_read) + eventId;

    Map<String, Object> params = new HashMap<>();
    params.put("id", eventId);

    putJson(url, params, context, listener, errorListener);
  }

  /**
   * The email is the only body field and is sent as given.
   */
  public static void resetPassword(String email, final Context context,
                                   final Response.Listener<JSONObject> listener,
                                   final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.reset_password);

    Map<String, Object> params = new HashMap<>();
    params.put("email", email);

    post(url, params, context, listener, errorListener);
  }

  /**
   * Clears the in-memory email before the request. The singleton is reset on success or error
   * alike, so later calls start from a new instance.
   */
  public static void logout(final Context context) {
    String url;

    if (instance != null) {
      instance.setUserEmail(null);
    }
    url = ApiEndpoints.getUrl(ApiPath.logout);
    try {
      // getJson itself calls getInstanceDefault, so an instance exists when its callbacks run.
      getJson(url, context,
              response -> {
                if (instance != null) {
                  instance.reset();
                }
              },
          error -> {
            if (instance != null) {
              instance.reset();
            }
          });

    } catch (Exception e) {
      // If we couldn't log out, lets at least stop this instance.
      instance.reset();
    }


  }

  /**
   * The number is only trimmed, not encoded, before it is appended to the path.
   */
  public static void getCallerId(final String phoneNum, final Context context,
                                 final Response.Listener<JSONObject> listener, final Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.caller_id);

    String phone = phoneNum.trim();

    url = url + phone;

    getJson(url, context, listener, errorListener);
  }

  /**
   * install_referrer and device_id are added only when non-empty, so the server may receive just
   * email and password.
   */
  public static void signUp(String email, String password, String installReferrer, final Context context,
                            final Response.Listener<JSONObject> listener,
                            final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.signup);

    Map<String, Object> params = new HashMap<>();
    params.put("email", email);
    params.put("password", password);
    if (!TextUtils.isEmpty(installReferrer)) {
      params.put("install_referrer", installReferrer);
    }

    String deviceId = DeviceIdUtils.getGuid(context);
    if(!TextUtils.isEmpty(deviceId)) {
      params.put("device_id", deviceId);
    }

    post(url, params, context, listener, errorListener);
  }

  /**
   * Only the first SKU of the purchase is sent as playstore_product_id.
   */
  public static void processAndroidReceipt(Context context, Purchase purchase,
                                           String purchaseCriteria, String purchaseType, String purchaseUrl, Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
    // Without a session, the error listener gets a NoSessionError straight away and nothing is
    // sent.
    if (!hasSession(context)) {
      errorListener.onErrorResponse(new NoSessionError());
      return;
    }
    // The new instance starts with null headers, so the getInstanceDefault inside post rebuilds
    // them from this Context. The Cookie is taken from the static session id, which survives the
    // swap.
    instance = new RestClient(context);
    String url = ApiEndpoints.getUrl(ApiPath.process_android_receipt);
    Map<String, Object> params = new HashMap<>();
    params.put("playstore_product_id", purchase.getSkus().get(0));
    params.put("playstore_order_id", purchase.getOrderId());
    params.put("purchase_token", purchase.getPurchaseToken());
    params.put("package_name", context.getPackageName());
    params.put("campaign", "app_android");
    params.put("purchase_criteria", purchaseCriteria);
    params.put("purchase_type", purchaseType);
    params.put("purchase_url", purchaseUrl);

    post(url, params, context, listener, errorListener);
  }

  /**
   * Calling getInstanceDefault here also initialises ApiEndpoints and creates the singleton if
   * needed.
   */
  private static boolean hasSession(Context context) {
    return !TextUtils.isEmpty(getInstanceDefault(context).getSessionId());
  }

  /**
   * Plain GET through getJson with no parameters.
   */
  public static void getSearchHistory(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener
      errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.get_search_history);
    getJson(url, context, listener, errorListener);
  }

  /**
   * idValue() is appended straight to the delete path, with no separator.
   */
  public static void deleteSearchHistoryEntry(RecentSearch search, Context context, Response.Listener<JSONObject>
      listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.delete_search_history) + search.idValue();
    deleteRequest(url, context, listener, errorListener);

  }


  /**
   * Sends a DELETE to the same path as deleteSearchHistoryEntry, with no id appended.
   */
  public static void deleteSearchHistory(Context context, Response.Listener<JSONObject>
      listener, Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.delete_search_history);
    deleteRequest(url, context, listener, errorListener);

  }

  /**
   * Plain GET through getJson with no parameters.
   */
  public static void getFcraOptions(final Context context,
                                 final Response.Listener<JSONObject> listener,
                                 final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.get_fcra_options);
    getJson(url, context, listener, errorListener);
  }

  /**
   * The selected option numbers go out as an array under "options"; other_text is added only when
   * non-null and non-empty.
   */
  public static void submitFcraSurvey(final ArrayList<Integer> numbers, final String otherText, final Context context, final Response.Listener<JSONObject> listener,
                                      final Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.submit_fcra_survey);
    Map<String, Object> params = new HashMap<>();

    params.put("options", Objects.requireNonNull(numbers.toArray()));
    if (otherText != null && !TextUtils.isEmpty(otherText)) {
      params.put("other_text", otherText);
    }
    post(url, params, context, listener, errorListener);
  }


  /**
   * Runs the SafetyNet reCAPTCHA check first and posts the login only from its success callback.
   * When the token is empty, or the check fails, nothing is sent and neither of the caller's
   * listeners is called; a failure is only logged.
   */
  public static void loginWithCaptcha(final String email, final String password,
                                      final String deviceID, final String installReferrer, // optional params
                                      final Context context,
                                      final Response.Listener<JSONObject> listener,
                                      final Response.ErrorListener errorListener) {
    String captchaApiKey = context.getResources().getString(R.string.captcha_key);

    Task<SafetyNetApi.RecaptchaTokenResponse> captcha = SafetyNet
        .getClient(context)
        .verifyWithRecaptcha(captchaApiKey);

    captcha.addOnSuccessListener(response-> {
      String userResponseToken = response.getTokenResult();
      if (!userResponseToken.isEmpty()) {
        String url = ApiEndpoints.getUrl(ApiPath.login);
        Map<String, Object> params = new HashMap<>();
        params.put("captcha", userResponseToken);
        params.put("email", email);
        params.put("password", password);

        Log.d(TAG, "Device ID: " + deviceID);
        if(!TextUtils.isEmpty(deviceID)) {
          params.put("device_id", deviceID);
        }

        if (!TextUtils.isEmpty(installReferrer)) {
          params.put("install_referrer", installReferrer);
        }

        post(url, params, context, listener, errorListener);
      }
    });

    captcha.addOnFailureListener(e -> {
      if (e instanceof ApiException) {
        ApiException apiException = (ApiException) e;
        // For ApiException, logs the readable status code name instead of the message.
        Log.e(TAG,"Error: "+ CommonStatusCodes.getStatusCodeString(apiException.getStatusCode()));
      } else {
        Log.e(TAG,"Error: " + e.getMessage());
      }
    });
  }

  /**
   * Sends an empty JSON object as the body and keeps the request's default retry policy rather
   * than the 60 s one. Each 301 queues a new DELETE to the Location header, with no limit on
   * chained redirects.
   */
  private static void deleteRequest(String url, final Context context, Response.Listener<JSONObject> listener,
                                    Response.ErrorListener errorListener) {
    Request<JSONObject> jsonRequest = new DalvoviaJsonObjectRequest(context, Request.Method.DELETE, url, new JSONObject(),
        listener,
        error -> {
          String newUrl;
          if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
            newUrl = error.networkResponse.headers.get("Location");
            Log.d(TAG, "Redirection for status code 301");
            deleteRequest(newUrl, context, listener, errorListener);
          }else {
            errorListener.onErrorResponse(error);
          }
        });

    RestClient.getInstanceDefault(context).addToQueue(jsonRequest);
  }

  /**
   * GET with an empty JSON object body. A 301 sends the GET again to the Location header; any
   * other error goes to errorListener.
   */
  private static void getJson(String url, final Context context, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
    Request<JSONObject> jsonRequest = new DalvoviaJsonObjectRequest(context, Request.Method.GET, url, new JSONObject(),
        listener,
        error -> {
          String newUrl;
          if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
            newUrl = error.networkResponse.headers.get("Location");
            Log.d(TAG, "Redirection for status code 301");
            getJson(newUrl, context, listener, errorListener);
          }else {
            errorListener.onErrorResponse(error);
          }
        });

    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0F));

    RestClient.getInstanceDefault(context).addToQueue(jsonRequest);
  }

  /**
   * Sends a PUT with the params as the JSON body. A 301 repeats the PUT with the same params.
   */
  private static void putJson(String url, Map<String, Object> params, Context context, Response.Listener<JSONObject>
      listener, Response.ErrorListener errorListener) {
    // Unlike getJson and post, no retry policy is set here, so the request's default applies.
    Request<JSONObject> jsonRequest = new DalvoviaJsonObjectRequest(context, Request.Method.PUT, url,
        new JSONObject(params), listener,
        error -> {
          String newUrl;
          if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
            newUrl = error.networkResponse.headers.get("Location");
            Log.d(TAG, "Redirection for status code 301");
            putJson(newUrl, params, context, listener, errorListener);
          }else {
            errorListener.onErrorResponse(error);
          }
        });


    RestClient.getInstanceDefault(context).addToQueue(jsonRequest);
  }


  /**
   * Uses a plain JsonArrayRequest, so headers come from the getHeaders override below rather than
   * from the request class. A 301 is followed as in getJson.
   */
  private static void getJsonArray(String url, final Context context, Response.Listener<JSONArray> listener,
                                   Response.ErrorListener errorListener) {
    Request<JSONArray> jsonRequest = new JsonArrayRequest(
        Request.Method.GET, url, new JSONArray(),
        listener,
        error -> {
          String newUrl;
          if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
            newUrl = error.networkResponse.headers.get("Location");
            Log.d(TAG, "Redirection for status code 301");
            getJsonArray(newUrl, context, listener, errorListener);
          }else {
            errorListener.onErrorResponse(error);
          }
        }) {
      @Override
      public Map<String, String> getHeaders() {
        // Each call goes through getInstanceDefault, which also clears any X-HTTP-Method-Override
        // before the map is returned.
        return RestClient.getInstanceDefault(context).headers;
      }
    };
    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0F));

    RestClient.getInstanceDefault(context).addToQueue(jsonRequest);
  }

  /**
   * Updates the static session and persists it under PrefKey.SessionID when a Context is held. A
   * Cookie header that is already set keeps its old value.
   */
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
    if (this.context != null) {
      new SettingsManager(context).setString(Constants.PrefKey.SessionID, sessionId);
    }
  }

  /**
   * Package-private; logout uses it to clear the email before the session is reset.
   */
  void setUserEmail(String userEmail) {
    this.userEmail = userEmail;
  }

  /**
   * Never returns null. Memory first, then the signed-in user's stored email; none comes back as "".
   */
  public String getUserEmail() {
    if (userEmail == null || TextUtils.isEmpty(userEmail)) {
      return context != null ? new SettingsManager(context).getString(Constants.PrefKey.Username) : "";
    }
    return userEmail;
  }

  /**
   * Memory first, then the stored value; it returns "" only when no Context is held.
   */
  public String getSessionId(){
    if (!TextUtils.isEmpty(sessionId)) {
      return sessionId;
    }

    if (context != null) {
      return new SettingsManager(context).getString(Constants.PrefKey.SessionID);
    }

    return "";
  }

  private static void handleSettings(final Context context, final int what, final SettingsManager
      settings, final SyncCallback callback) {

  }

  /**
   * Returns at once when SettingsManager reports no logged-in user; otherwise passes the settings
   * and callback to handleSettings with 0.
   */
  public static void refreshSession(final Context context, final SyncCallback callback) {
    SettingsManager settings = new SettingsManager(context);
    if (!settings.isLoggedIn()) {
      return;
    }
    handleSettings(context, 0, settings, callback);
  }

  /**
   * A 401 calls AppUtils.logOutAndShowSignin and returns without calling errorListener. A 301
   * posts the same params to the Location header, and other errors are forwarded.
   */
  private static void post(String url, Map<String,Object> params, final Context context, Response.Listener<JSONObject> listener,
                           Response.ErrorListener errorListener) {
    Request<JSONObject> jsonRequest = new DalvoviaJsonObjectRequest(context, Request.Method.POST, url,
        new JSONObject(params),
        listener,
        error -> {
          if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            AppUtils.logOutAndShowSignin(context);
            return;
          }

          String newUrl;
          if(error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
            newUrl = error.networkResponse.headers.get("Location");
            Log.d(TAG, "Redirection for status code 301");
            post(newUrl, params, context, listener, errorListener);
          }else {
            errorListener.onErrorResponse(error);
          }
        });

    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 1, 1.0F));

    RestClient.getInstanceDefault(context).addToQueue(jsonRequest);

  }

  /**
   * getRequestQueue recreates the queue if it was cleared, so queuing works on a fresh instance
   * too.
   */
  private <T> void addToQueue(Request<T> request) {
    getRequestQueue().add(request);
  }

  /**
   * profileId is appended straight after the path.
   */
  public static void getTeaserProfile(String profileId, final Context context,
                                        final Response.Listener<JSONObject> listener,
                                        final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.teaser_profile) + profileId;

    getJson(url, context, listener, errorListener);
  }

  /**
   * The encrypted value is appended to the path unencoded.
   */
  public static void decryptEmail(String encryptedEmail, final Context context,
                                  final Response.Listener<JSONObject> listener,
                                  final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.email_decrypt);

    url = url + encryptedEmail;

    getJson(url, context, listener, errorListener);

  }


  /**
   * The contacts array is put into the map directly, so it becomes the nested "contacts" field of
   * the JSON body.
   */
  public static void importContacts(JSONArray contacts, final Context context,
                                    final Response.Listener<JSONObject> listener,
                                    final Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.import_contacts);

    Map<String, Object> params = new HashMap<>();
    params.put("import_type", "phone_book");
    params.put("contacts", contacts);


    post(url, params, context, listener, errorListener);
  }

  /**
   * Same body shape as importContacts, with import_type "call_log", the is_initial flag and
   * device_id when one is available.
   */
  public static void importCallLog(JSONArray contacts, Boolean isInit, Context context,
                                   final Response.Listener<JSONObject> listener,
                                   final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.import_call_log);

    Map<String, Object> params = new HashMap<>();
    params.put("import_type", "call_log");
    params.put("contacts", contacts);
    params.put("is_initial", isInit);
    String deviceId = DeviceIdUtils.getGuid(context);
    if(!TextUtils.isEmpty(deviceId)) {
      params.put("device_id", deviceId);
    }

    post(url, params, context, listener, errorListener);

  }

  /**
   * Asks for a marketing access token: {accessToken, expiresIn} (see SfmcToken).
   */
  public static void getSfmcToken(String userId, Context context,
                                  final Response.Listener<JSONObject> listener,
                                  final Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.sfmc_token);

    Map<String, Object> params = new HashMap<>();
    params.put("user_id", userId);

    post(url, params, context, listener, errorListener);
  }

  /**
   * Posts the access token, email and user id as one JSON body.
   */
  public static void sfmcOptIn(String accessToken, String email, String userId, Context context,
                               final Response.Listener<JSONObject> listener,
                               final Response.ErrorListener errorListener) {
    String url = ApiEndpoints.getUrl(ApiPath.sfmc_opt_in);

    Map<String, Object> params = new HashMap<>();
    params.put("access_token", accessToken);
    params.put("email", email);
    params.put("user_id", userId);

    post(url, params, context, listener, errorListener);
  }

  /**
   * Runs two requests in turn: an empty POST, then a GET of the update log. Only the GET's result
   * reaches listener.
   */
  public static void generateUpdateLog(Context context, Response.Listener<JSONObject> listener, Response.ErrorListener
      errorListener) {

    Map<String, Object> params = new HashMap<>();

    String url = ApiEndpoints.getUrl(ApiPath.generate_update_log);

    post(url,params, context,
        response -> {
          Log.d(TAG, "onResponse generate_update_log");

          ApiPath updateLogPath;

          SettingsManager settingsManager = new SettingsManager(context);
          // The flag is read when the POST succeeds, not when this method is called, and decides
          // between the filtered and full log path.
          if(settingsManager.getFlag(Constants.PrefKey.ContactsUpdatesOnly)) {
            updateLogPath = ApiPath.update_log_filtered;
          }else{
            updateLogPath = ApiPath.update_log;
          }

          String updateLogUrl = ApiEndpoints.getUrl(updateLogPath);
          getJson(updateLogUrl, context, listener, errorListener);
        },
        error -> {
          Log.e(TAG, "generate_update_log error: " + error.toString());
          errorListener.onErrorResponse(error);
        });
  }

  /**
   * Plain GET of the contacts path; getContactsByAccount adds account and limit parameters to the
   * same path.
   */
  public static void getContacts(final Context context, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.get_contacts);

    getJson(url, context, listener, errorListener);
  }

  public static void getContactsByAccount(int id, int limit, final Context context, Response.Listener<JSONObject>
      listener,
                                 Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.get_contacts);
    // Builds the query from the two ints, so id 7 and limit 20 give
    // "?account_id=7&connections_limit=20".
    url += "?account_id="+id+"&connections_limit="+limit;

    getJson(url, context, listener, errorListener);
  }

  public static void deleteContact(String connectionId, Context context,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {

    //If it's 0, then we're referencing to a non-existing connection.
    if (connectionId.equals("0")) {
      // The test compares strings, so only exactly "0" is skipped; "00" would still be sent.
      Log.d("Delete Contact", "connectionID was 0");
      return;
    }

    String url = ApiEndpoints.getUrl(ApiPath.delete_contact) + connectionId;

    deleteRequest(url, context, listener, errorListener);

  }

  /**
   * All three passwords are sent as given; this method does not check that the new one and its
   * confirmation match.
   */
  public static void changePassword(final String oldPassword,
                                    final String newPassword,
                                    final String confirmPassword,
                                    final Context context,
                                    final Response.Listener<JSONObject> listener,
                                    final Response.ErrorListener errorListener) {

    String url = ApiEndpoints.getUrl(ApiPath.change_password);

    Map<String, Object> params = new HashMap<>();
    params.put("password_new", newPassword);
    params.put("password_old", oldPassword);
    params.put("password_confirm", confirmPassword);

    post(url, params, context, listener, errorListener);
  }

  private static void logDebug(String msg) {
    // Logs only when Constants.debugLogging is set.
    if(Constants.debugLogging) {
      Log.d("RestfulAPI", msg);
    }
  }

  /**
   * Returns the value for key, or null when the text is not a JSON object or the key is missing.
   * getString turns non-string values into text, so {"a":5} with key "a" gives "5".
   */
  public static String getJsonValue(String json, String key) {
    try {
      JSONObject jsonObject = new JSONObject(json);
      return jsonObject.getString(key);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return null;
  }
}
