package dalvovia.com.spokeomobile.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.android.volley.NetworkResponse;

import dalvovia.com.spokeomobile.R;

/**
 * The web service's addresses. The host is the string resource api_host; RestClient.getInstanceDefault
 * hands over a Context through init before it builds requests. A local host is reached over http.
 */
public class ApiEndpoints {

  private static final int HTTP_UPGRADE_REQUIRED = 426;
  private static final int HTTP_TOO_MANY_REQUESTS = 429;

  private static String host;
  private static boolean debuggable;
  private static int upgradeRequiredCode;

  public enum ApiPath {
    login("/api/login"),
    signup("/api/signup"),
    logout("/api/logout"),
    reset_password("/api/reset_password"),
    change_password("/api/change_password"),
    get_fcra_options("/api/fcra_options"),
    submit_fcra_survey("/api/fcra_survey"),
    process_android_receipt("/api/android_receipts"),
    get_search_suggestions("/api/search_suggestions"),
    get_contacts("/api/connections"),
    user_updates("/api/user_updates"),
    generate_update_log("/api/update_log/generate"),
    update_log("/api/update_log"),
    update_log_filtered("/api/update_log/contacts_only"),
    updates("/api/updates?connection_id="),
    get_connection_info("/api/connection_info/"),
    delete_update("/api/update_entries"),
    mark_as_read("/api/mark_as_read/"),
    delete_contact("/api/delete_connection/"),
    caller_id("/api/caller_id/"),
    get_telemarketer("/api/phone_lookups?phone_numbers="),
    get_telemarketer_info("/api/telemarketer_info/"),
    submit_telemarketer_comment("/api/telemarketer_comments"),
    search_history_state("/api/search_history_state"),
    get_search_history("/api/search_history"),
    delete_search_history("/api/search_history/"),
    teaser_profile("/api/teaser_profile/"),
    email_decrypt("/api/email_decrypt?q="),
    import_contacts("/api/import_contacts"),
    import_call_log("/api/import_call_log"),
    sfmc_token("/api/marketing/token"),
    sfmc_opt_in("/api/marketing/opt_in"),
    wild_card("/");

    private final String path;

    ApiPath(String path) {
      this.path = path;
    }

    public String getPath() {
      return path;
    }
  }

  public static void init(Context context) {
    if (host == null) {
      host = context.getString(R.string.api_host);
      debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
  }

  public static String getHost() {
    return host;
  }

  public static boolean isLocalHost() {
    String name = host.split(":")[0];
    return name.equals("localhost") || name.equals("127.0.0.1");
  }

  public static String buildUrl(String path) {
    return (isLocalHost() ? "http://" : "https://") + host + path;
  }

  public static String getUrl(ApiPath apiPath) {
    return buildUrl(apiPath.getPath());
  }

  public static String getGraphqlUrl() {
    return buildUrl("/graphql");
  }

  public static String getPlacesAutocompleteUrl() {
    return buildUrl("/maps/api/place/autocomplete/json?input=");
  }

  public static boolean isRateLimited(int statusCode) {
    return statusCode == HTTP_TOO_MANY_REQUESTS;
  }

  /**
   * Login and sign-up take true as a throttled answer (UpgradeHelper has already taken a 426).
   */
  public static boolean isRateLimitedResponse(NetworkResponse response) {
    return response != null && isRateLimited(response.statusCode);
  }

  /**
   * Keeps the status code of the last answer UpgradeHelper was given.
   */
  public static void setUpgradeRequired(int statusCode) {
    upgradeRequiredCode = statusCode;
  }

  /**
   * True while the last code given to setUpgradeRequired asks for an upgrade.
   */
  public static boolean isDebugOverride() {
    return upgradeRequiredCode == HTTP_UPGRADE_REQUIRED;
  }

  /**
   * A debuggable build talks to its service as a QA environment.
   */
  public static boolean isQaEnvironment() {
    return debuggable;
  }
}
