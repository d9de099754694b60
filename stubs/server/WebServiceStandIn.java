/*
 * Stand-in for the app's own web service, which cannot be had here. A small HTTP server on this
 * machine (JDK com.sun.net.httpserver), state in memory, answering the endpoints the app calls
 * (api/ApiEndpoints, api/RestClient) from what earlier requests sent and from the plain data file
 * stubs/server/data.json (people, numbers, telemarketers, places, survey options). Runs on its own
 * (main) or in-process from tests (start/stop).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebServiceStandIn {

  public static final int DEFAULT_PORT = 8765;
  private static final int MAX_FAILED_LOGINS = 5;
  private static final int MAX_SIGNUPS_PER_DEVICE = 5;

  private final HttpServer http;
  private final Map<String, Object> data;

  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Account> sessions = new HashMap<>();
  private final Map<String, Integer> failedLogins = new HashMap<>();
  private final Map<String, Integer> signupsByDevice = new HashMap<>();
  private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
  private final List<String> requests = new ArrayList<>();
  private int nextId = 1;
  private boolean acceptReceipts;
  private String minimumAppVersion = "2.0.0";

  private static final class Account {
    long id;
    String email;
    String password;
    boolean surveyDone;
    boolean terminated;
    boolean paid;
    boolean historyEnabled = true;
    String marketingToken;
    boolean marketingOptIn;
    final List<String> installReferrers = new ArrayList<>();
    final Map<Long, Connection> connections = new LinkedHashMap<>();
    final List<Map<String, Object>> history = new ArrayList<>();
    final Map<String, Map<String, Object>> blocked = new LinkedHashMap<>();
  }

  private static final class Connection {
    long id;
    String externalId;
    String name;
    String importType;
    final List<String> phones = new ArrayList<>();
    Map<String, Object> person;
    boolean read;
    boolean deleted;
    boolean updateDeleted;
  }

  private WebServiceStandIn(int port, String dataFile) throws IOException {
    data = Json.object(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::handle);
  }

  /** Starts the stand-in on this machine's loopback address. */
  public static WebServiceStandIn start(int port) throws IOException {
    WebServiceStandIn server = new WebServiceStandIn(port,
        System.getProperty("standin.data", "stubs/server/data.json"));
    server.http.start();
    return server;
  }

  public void stop() {
    http.stop(0);
  }

  /** The requests answered so far, each as "METHOD /path?query", oldest first. */
  public synchronized List<String> requests() {
    return new ArrayList<>(requests);
  }

  /** Receipts are refused unless a test's own call allows them. */
  public synchronized void setAcceptReceipts(boolean accept) {
    acceptReceipts = accept;
  }

  /** Requests whose app-version header is below this get an upgrade-required answer. */
  public synchronized void setMinimumAppVersion(String version) {
    minimumAppVersion = version;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
    start(port);
    System.out.println("Web service stand-in listening on localhost:" + port);
  }

  private static final class Answer {
    final int status;
    final Object body;
    final String contentType;

    Answer(int status, Object body) {
      this(status, body, "application/json");
    }

    Answer(int status, Object body, String contentType) {
      this.status = status;
      this.body = body;
      this.contentType = contentType;
    }
  }

  private static Answer ok(Object body) {
    return new Answer(200, body);
  }

  private static Answer error(int status, Object errors) {
    return new Answer(status, Json.map("errors", errors));
  }

  private void handle(HttpExchange exchange) throws IOException {
    Answer answer;
    try {
      String body;
      try (InputStream in = exchange.getRequestBody()) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      synchronized (this) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        answer = route(exchange, body);
      }
    } catch (RuntimeException e) {
      answer = error(400, List.of("Bad request: " + e.getMessage()));
    }
    byte[] bytes = (answer.body instanceof String && !answer.contentType.equals("application/json")
        ? (String) answer.body : Json.write(answer.body)).getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=utf-8");
    exchange.sendResponseHeaders(answer.status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private Answer route(HttpExchange exchange, String body) {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getRawPath();
    Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
    String version = exchange.getRequestHeaders().getFirst("app-version");
    if (version != null && compareVersions(version, minimumAppVersion) < 0) {
      return error(426, List.of("Please update the app to keep using it."));
    }
    Account account = sessions.get(sessionOf(exchange.getRequestHeaders().getFirst("Cookie")));
    Map<String, Object> json = body.trim().startsWith("{") ? Json.object(body) : new HashMap<>();

    if (!path.startsWith("/api/") && !path.equals("/graphql") && !path.startsWith("/maps/")) {
      return page(path, query, account);
    }
    switch (method + " " + path) {
      case "POST /api/login": return login(json);
      case "POST /api/signup": return signup(json, exchange.getRequestHeaders().getFirst("device-id"));
      case "POST /api/reset_password": return ok(Json.map("success", true, "email", json.get("email")));
      case "GET /api/fcra_options": return fcraOptions();
      case "GET /api/search_suggestions": return ok(suggestions(query.getOrDefault("q", ""), account));
      case "GET /maps/api/place/autocomplete/json": return places(query.getOrDefault("input", ""));
      case "POST /graphql": return graphql(String.valueOf(json.get("query")), account);
      case "GET /api/phone_lookups": return phoneLookups(query.getOrDefault("phone_numbers", ""));
      default:
        break;
    }
    if (method.equals("GET") && path.startsWith("/api/caller_id/")) {
      return callerId(lastTen(path.substring("/api/caller_id/".length())));
    }
    if (method.equals("GET") && path.startsWith("/api/telemarketer_info/")) {
      return telemarketerInfo(lastTen(path.substring("/api/telemarketer_info/".length())));
    }
    if (method.equals("GET") && path.startsWith("/api/teaser_profile/")) {
      Map<String, Object> person = personById(path.substring("/api/teaser_profile/".length()));
      if (person == null) {
        return error(404, List.of("Profile not found"));
      }
      return ok(Json.map("full_name", person.get("full_name"), "age", person.get("age"),
          "locations", person.get("locations")));
    }
    if (method.equals("GET") && path.equals("/api/email_decrypt")) {
      // The page's e-mail links carry q=sw-<the e-mail in base64url>.
      return ok(Json.map("email", new String(Base64.getUrlDecoder().decode(
          query.getOrDefault("q", "").replaceFirst("^sw-", "")), StandardCharsets.UTF_8)));
    }

    if (account == null) {
      return error(401, List.of("Please sign in"));
    }
    switch (method + " " + path) {
      case "GET /api/logout":
        sessions.values().removeIf(a -> a == account);
        return ok(Json.map("success", true));
      case "POST /api/change_password": return changePassword(account, json);
      case "POST /api/fcra_survey": return fcraSurvey(account, json);
      case "POST /api/android_receipts": return receipt(account, json);
      case "GET /api/connections": return connections(account, query);
      case "POST /api/import_contacts":
      case "POST /api/import_call_log": return importConnections(account, json);
      case "GET /api/user_updates": return userUpdates(account);
      case "POST /api/update_log/generate": return ok(Json.map("success", true));
      case "GET /api/update_log": return ok(Json.map("updates", updateLog(account, false)));
      case "GET /api/update_log/contacts_only": return ok(Json.map("updates", updateLog(account, true)));
      case "GET /api/updates": return updates(account, query);
      case "POST /api/telemarketer_comments": return comment(account, json);
      case "POST /api/marketing/token":
        account.marketingToken = UUID.randomUUID().toString();
        return ok(Json.map("accessToken", account.marketingToken, "expiresIn", 3600));
      case "POST /api/marketing/opt_in":
        if (account.marketingToken == null || !account.marketingToken.equals(json.get("access_token"))) {
          return error(403, List.of("Invalid marketing token"));
        }
        account.marketingOptIn = true;
        return ok(Json.map("success", true));
      case "GET /api/search_history_state":
        return ok(Json.map("preference_value", account.historyEnabled));
      case "PUT /api/search_history_state":
        account.historyEnabled = Boolean.TRUE.equals(json.get("preference_value"));
        return ok(Json.map("success", true));
      case "GET /api/search_history":
        return ok(Json.map("search_histories", account.history));
      case "DELETE /api/search_history/":
        account.history.clear();
        return ok(Json.map("success", true));
      default:
        break;
    }
    if (method.equals("DELETE") && path.startsWith("/api/search_history/")) {
      String id = path.substring("/api/search_history/".length());
      boolean removed = account.history.removeIf(e -> String.valueOf(e.get("id")).equals(id));
      return removed ? ok(Json.map("success", true)) : error(404, List.of("No such entry"));
    }
    Connection connection = null;
    for (String prefix : new String[] {"/api/connection_info/", "/api/update_entries/",
        "/api/mark_as_read/", "/api/delete_connection/"}) {
      if (path.startsWith(prefix)) {
        connection = account.connections.get(Long.parseLong(path.substring(prefix.length())));
        if (connection == null) {
          return error(404, List.of("No such connection"));
        }
      }
    }
    if (method.equals("GET") && path.startsWith("/api/connection_info/")) {
      return ok(Json.map("unread_count", connection.read ? 0 : updateItems(connection).size()));
    }
    if (method.equals("DELETE") && path.startsWith("/api/update_entries/")) {
      connection.updateDeleted = true;
      return ok(Json.map("success", true));
    }
    if (method.equals("PUT") && path.startsWith("/api/mark_as_read/")) {
      connection.read = true;
      return ok(Json.map("success", true));
    }
    if (method.equals("DELETE") && path.startsWith("/api/delete_connection/")) {
      connection.deleted = true;
      return ok(Json.map("success", true));
    }
    return error(404, List.of("Unknown endpoint " + method + " " + path));
  }

  // Accounts

  private Answer login(Map<String, Object> json) {
    String email = String.valueOf(json.get("email")).trim().toLowerCase(Locale.US);
    if (json.get("captcha") == null || String.valueOf(json.get("captcha")).isEmpty()) {
      return loginError(422, "Please complete the captcha.");
    }
    if (failedLogins.getOrDefault(email, 0) >= MAX_FAILED_LOGINS) {
      return loginError(429, "Too many attempts. Please try again later.");
    }
    Account account = accounts.get(email);
    if (account == null || !account.password.equals(json.get("password"))) {
      failedLogins.merge(email, 1, Integer::sum);
      return loginError(422, "Invalid email or password.");
    }
    if (account.terminated) {
      return new Answer(403, Json.map("fcra_violated", true,
          "errors", List.of("This account was closed for a purpose our terms do not allow.")));
    }
    failedLogins.remove(email);
    noteInstallReferrer(account, json);
    return ok(Json.map("session_id", newSession(account), "user_id", String.valueOf(account.id),
        "fcra_required", !account.surveyDone));
  }

  private static Answer loginError(int status, String message) {
    return new Answer(status, Json.map("fcra_violated", false, "errors", List.of(message)));
  }

  private Answer signup(Map<String, Object> json, String deviceId) {
    String email = String.valueOf(json.get("email")).trim().toLowerCase(Locale.US);
    String password = String.valueOf(json.get("password"));
    String device = String.valueOf(deviceId == null ? json.get("device_id") : deviceId);
    if (signupsByDevice.getOrDefault(device, 0) >= MAX_SIGNUPS_PER_DEVICE) {
      return error(429, "Too many sign-ups from this device. Please try again later.");
    }
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
      return error(422, "Email is invalid");
    }
    if (password.length() < 6) {
      return error(422, "Password is too short (minimum is 6 characters)");
    }
    if (accounts.containsKey(email)) {
      return error(422, "Email has already been taken");
    }
    Account account = new Account();
    account.id = nextId++;
    account.email = email;
    account.password = password;
    accounts.put(email, account);
    signupsByDevice.merge(device, 1, Integer::sum);
    noteInstallReferrer(account, json);
    return ok(Json.map("session_id", newSession(account), "user_id", String.valueOf(account.id)));
  }

  private static void noteInstallReferrer(Account account, Map<String, Object> json) {
    if (json.get("install_referrer") != null) {
      account.installReferrers.add(String.valueOf(json.get("install_referrer")));
    }
  }

  /** The install referrers the app sent with this account's sign-up and logins, in order. */
  public synchronized List<String> installReferrers(String email) {
    Account account = accounts.get(email.trim().toLowerCase(Locale.US));
    return account == null ? new ArrayList<>() : new ArrayList<>(account.installReferrers);
  }

  private String newSession(Account account) {
    String session = UUID.randomUUID().toString().replace("-", "");
    sessions.put(session, account);
    return session;
  }

  private static String sessionOf(String cookie) {
    if (cookie == null) {
      return null;
    }
    for (String part : cookie.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals("dalvovia_sessions_rails4")) {
        return pair[1];
      }
    }
    return null;
  }

  private Answer changePassword(Account account, Map<String, Object> json) {
    String newPassword = String.valueOf(json.get("password_new"));
    if (!account.password.equals(json.get("password_old"))) {
      return ok(passwordAnswer(false, "Your current password is not correct.", "current_password"));
    }
    if (newPassword.length() < 6) {
      return ok(passwordAnswer(false, "The new password must have at least 6 characters.", "new_password"));
    }
    if (!newPassword.equals(json.get("password_confirm"))) {
      return ok(passwordAnswer(false, "The new passwords do not match.", "new_password"));
    }
    account.password = newPassword;
    return ok(passwordAnswer(true, "Your password was changed.", ""));
  }

  private static Map<String, Object> passwordAnswer(boolean success, String message, String errorAt) {
    return Json.map("message", message, "is_success", success, "error_at", errorAt);
  }

  @SuppressWarnings("unchecked")
  private List<Map<String, Object>> list(String key) {
    return (List<Map<String, Object>>) data.get(key);
  }

  private Answer fcraOptions() {
    Map<String, Object> options = new LinkedHashMap<>();
    for (Map<String, Object> option : list("fcra_options")) {
      options.put(String.valueOf(option.get("id")), option.get("label"));
    }
    return ok(options);
  }

  /** The survey is valid unless one of the chosen purposes is not a permitted one. */
  private Answer fcraSurvey(Account account, Map<String, Object> json) {
    Object chosen = json.get("options");
    if (!(chosen instanceof List) || ((List<?>) chosen).isEmpty()) {
      return error(422, List.of("Please choose at least one option."));
    }
    boolean valid = true;
    for (Object id : (List<?>) chosen) {
      for (Map<String, Object> option : list("fcra_options")) {
        if (String.valueOf(option.get("id")).equals(String.valueOf(id))
            && !Boolean.TRUE.equals(option.get("permitted"))) {
          valid = false;
        }
      }
    }
    account.surveyDone = valid;
    account.terminated = !valid;
    if (!valid) {
      sessions.values().removeIf(a -> a == account);
    }
    return ok(Json.map("valid_fcra", String.valueOf(valid)));
  }

  private Answer receipt(Account account, Map<String, Object> json) {
    if (json.get("purchase_token") == null || !acceptReceipts) {
      return ok(Json.map("errors", List.of("The purchase could not be verified.")));
    }
    account.paid = true;
    return ok(Json.map("errors", new ArrayList<>()));
  }

  // Connections and updates

  private Answer connections(Account account, Map<String, String> query) {
    Set<String> ids = null;
    if (query.containsKey("connection_ids[]")) {
      ids = new HashSet<>(List.of(query.get("connection_ids[]").split(",")));
    }
    int limit = Integer.parseInt(query.getOrDefault("connections_limit", "0"));
    List<Object> result = new ArrayList<>();
    for (Connection c : account.connections.values()) {
      if (c.deleted || (ids != null && !ids.contains(String.valueOf(c.id)))) {
        continue;
      }
      if (limit > 0 && result.size() >= limit) {
        break;
      }
      result.add(Json.map("id", c.id, "pid", c.person == null ? null : c.person.get("id")));
    }
    return ok(Json.map("connections", result, "account_id", account.id));
  }

  @SuppressWarnings("unchecked")
  private Answer importConnections(Account account, Map<String, Object> json) {
    String importType = String.valueOf(json.get("import_type"));
    Map<String, Object> ids = new LinkedHashMap<>();
    List<Object> updated = new ArrayList<>();
    for (Object item : (List<Object>) json.getOrDefault("contacts", new ArrayList<>())) {
      Map<String, Object> contact = (Map<String, Object>) item;
      String externalId = String.valueOf(contact.get("external_id"));
      Connection connection = null;
      if (contact.get("connection_id") != null) {
        connection = account.connections.get(Long.parseLong(String.valueOf(contact.get("connection_id"))));
      }
      if (connection == null) {
        for (Connection c : account.connections.values()) {
          if (c.externalId.equals(externalId) && c.importType.equals(importType)) {
            connection = c;
          }
        }
      }
      if (connection == null) {
        connection = new Connection();
        connection.id = nextId++;
        connection.externalId = externalId;
        connection.importType = importType;
        account.connections.put(connection.id, connection);
      }
      connection.deleted = false;
      String first = (String) contact.get("first_name");
      String last = (String) contact.get("last_name");
      connection.name = first == null ? null : last == null ? first : first + " " + last;
      connection.phones.clear();
      for (Object phone : (List<Object>) contact.getOrDefault("phones", new ArrayList<>())) {
        connection.phones.add(lastTen(String.valueOf(((Map<String, Object>) phone).get("value"))));
      }
      Map<String, Object> person = null;
      for (String phone : connection.phones) {
        if (person == null) {
          person = personByPhone(phone);
        }
      }
      if (person != connection.person) {
        connection.person = person;
        connection.read = false;
        connection.updateDeleted = false;
      }
      if (person != null && !updateItems(connection).isEmpty()) {
        updated.add(connection.id);
      }
      ids.put(externalId, connection.id);
    }
    return ok(Json.map("external_id_to_connection_ids", ids, "updated_connection_ids", updated,
        "account_id", account.id));
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> updateItems(Connection connection) {
    if (connection.person == null || connection.deleted) {
      return new ArrayList<>();
    }
    return (List<Map<String, Object>>) connection.person.getOrDefault("updates", new ArrayList<>());
  }

  private String profileLink(Map<String, Object> person) {
    return "http://localhost:" + http.getAddress().getPort() + "/people/profile/" + person.get("id");
  }

  private Map<String, Object> updateEntry(Connection c, boolean withEntryId) {
    List<Map<String, Object>> items = updateItems(c);
    Map<String, Object> entry = Json.map("update_count", items.size());
    if (withEntryId) {
      entry.put("id", c.id);
    }
    entry.put("cid", c.id);
    entry.put("pid", c.person.get("id"));
    entry.put("name", c.person.get("full_name"));
    entry.put("link", profileLink(c.person));
    entry.put("update_item", items.get(0));
    return entry;
  }

  private Answer userUpdates(Account account) {
    List<Object> persons = new ArrayList<>();
    for (Connection c : account.connections.values()) {
      if (!c.read && !updateItems(c).isEmpty()) {
        persons.add(updateEntry(c, false));
      }
    }
    return ok(Json.map("updated_person_count", persons.size(), "updated_persons", persons));
  }

  private List<Object> updateLog(Account account, boolean contactsOnly) {
    List<Object> log = new ArrayList<>();
    for (Connection c : account.connections.values()) {
      if (c.updateDeleted || updateItems(c).isEmpty()
          || (contactsOnly && !c.importType.equals("phone_book"))) {
        continue;
      }
      log.add(updateEntry(c, true));
    }
    return log;
  }

  private Answer updates(Account account, Map<String, String> query) {
    Connection c = account.connections.get(Long.parseLong(query.getOrDefault("connection_id", "0")));
    if (c == null) {
      return error(404, List.of("No such connection"));
    }
    List<Object> result = new ArrayList<>();
    if (!(c.read && "true".equals(query.get("unread_only")))) {
      for (Map<String, Object> item : updateItems(c)) {
        result.add(Json.map("category", item.get("category"), "data", item.get("content")));
      }
    }
    return ok(Json.map("updates", result));
  }

  // Lookups

  @SuppressWarnings("unchecked")
  private Map<String, Object> personByPhone(String phone) {
    for (Map<String, Object> person : list("people")) {
      if (((List<Object>) person.get("phones")).contains(phone)) {
        return person;
      }
    }
    return null;
  }

  private Map<String, Object> personById(String id) {
    for (Map<String, Object> person : list("people")) {
      if (person.get("id").equals(id)) {
        return person;
      }
    }
    return null;
  }

  private Map<String, Object> telemarketer(String phone) {
    for (Map<String, Object> t : list("telemarketers")) {
      if (t.get("phone").equals(phone)) {
        return t;
      }
    }
    return null;
  }

  private static String lastTen(String number) {
    String digits = number.replaceAll("[^0-9]", "");
    return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
  }

  private Answer callerId(String phone) {
    Map<String, Object> telemarketer = telemarketer(phone);
    Map<String, Object> person = personByPhone(phone);
    if (telemarketer == null && person == null) {
      return error(404, List.of("No match for this number"));
    }
    Map<String, Object> entry = telemarketer != null
        ? Json.map("display_name", telemarketer.get("company"), "locations", new ArrayList<>(),
            "profile_pics", new ArrayList<>(), "is_telemarketer", true)
        : Json.map("display_name", person.get("full_name"), "locations", person.get("locations"),
            "profile_pics", new ArrayList<>(), "is_telemarketer", false);
    return ok(Json.map("is_telemarketer", telemarketer != null, "people", List.of(entry)));
  }

  private Answer phoneLookups(String numbers) {
    List<Object> lookups = new ArrayList<>();
    for (String number : numbers.split(",")) {
      if (!number.isEmpty()) {
        lookups.add(Json.map("phone_number", number,
            "phone_info", Json.map("is_telemarketer", telemarketer(lastTen(number)) != null)));
      }
    }
    return ok(Json.map("phone_lookups", lookups));
  }

  @SuppressWarnings("unchecked")
  private Answer telemarketerInfo(String phone) {
    Map<String, Object> telemarketer = telemarketer(phone);
    if (telemarketer == null) {
      return error(404, List.of("No telemarketer with this number"));
    }
    List<Object> all = new ArrayList<>((List<Object>) telemarketer.get("complaints"));
    all.addAll(comments.getOrDefault(phone, new ArrayList<>()));
    List<Object> similar = new ArrayList<>();
    for (Map<String, Object> other : list("telemarketers")) {
      if (other != telemarketer) {
        similar.add(Json.map("phone_number", other.get("phone"),
            "complaint_count", ((List<Object>) other.get("complaints")).size()
                + comments.getOrDefault(other.get("phone"), new ArrayList<>()).size()));
      }
    }
    return ok(Json.map("telemarketer_info", Json.map("company", telemarketer.get("company"),
        "type", telemarketer.get("type")), "comments", all, "similar_telemarketers", similar));
  }

  private Answer comment(Account account, Map<String, Object> json) {
    String text = json.get("comment") == null ? "" : String.valueOf(json.get("comment")).trim();
    String phone = lastTen(String.valueOf(json.get("phone_number")));
    if (phone.length() != 10) {
      return error(422, Json.map("phone_number", List.of("is not a valid phone number")));
    }
    if (text.isEmpty()) {
      return error(422, Json.map("comment", List.of("can't be blank")));
    }
    List<Map<String, Object>> list = comments.computeIfAbsent(phone, k -> new ArrayList<>());
    for (Map<String, Object> c : list) {
      if (account.id == (Long) c.get("user_id")) {
        return error(422, Json.map("user_id", List.of("has already commented on this number")));
      }
    }
    if (text.length() > 1000) {
      return error(412, List.of("The comment could not be saved."));
    }
    Map<String, Object> stored = Json.map("content", text,
        "date_updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()),
        "caller_type", json.get("caller_type"), "user_id", account.id);
    list.add(stored);
    return ok(Json.map("success", true));
  }

  private static final Pattern CALLER_ID = Pattern.compile("caller_id\\(phone_number: \"([^\"]*)\"\\)");
  private static final Pattern BLOCKED_ENTITY = Pattern.compile(
      "(create|delete)BlockedEntity\\(product: \"(\\w+)\", id: \"((?:[^\"\\\\]|\\\\.)*)\"\\)");

  @SuppressWarnings("unchecked")
  private Answer graphql(String text, Account account) {
    Matcher caller = CALLER_ID.matcher(text);
    if (caller.find()) {
      String phone = lastTen(caller.group(1));
      Map<String, Object> person = personByPhone(phone);
      Map<String, Object> personInfo = person == null ? null : Json.map("display_name", person.get("full_name"),
          "location", ((List<Object>) person.get("locations")).get(0), "profile_pic", null);
      return ok(Json.map("data", Json.map("caller_id",
          Json.map("is_telemarketer", telemarketer(phone) != null, "person", personInfo))));
    }
    if (account == null) {
      return error(401, List.of("Please sign in"));
    }
    Matcher blocked = BLOCKED_ENTITY.matcher(text);
    if (blocked.find()) {
      String product = blocked.group(2);
      String id = blocked.group(3).replace("\\\"", "\"").replace("\\\\", "\\");
      // A phone entity is known by its number, however formatted, and is shown under it (the app
      // sends its display name back to unblock it).
      String key = product + ":" + (product.equals("phone") ? lastTen(id) : id);
      if (blocked.group(1).equals("create")) {
        Map<String, Object> person = product.equals("name") ? personById(id) : null;
        List<Object> numbers = new ArrayList<>();
        if (product.equals("phone")) {
          numbers.add(id);
        } else if (person != null) {
          numbers.addAll((List<Object>) person.get("phones"));
        }
        account.blocked.put(key, Json.map("id", id, "product", product,
            "display_name", person != null ? person.get("full_name") : id, "blocked_phone_numbers", numbers));
      } else if (account.blocked.remove(key) == null) {
        return ok(Json.map("errors", List.of(Json.map("message", "Not blocked")), "data", null));
      }
      return ok(Json.map("data", Json.map(blocked.group(1) + "BlockedEntity",
          Json.map("id", id, "product", product))));
    }
    if (text.contains("blocked_entities")) {
      return ok(Json.map("data", Json.map("blocked_entities", new ArrayList<>(account.blocked.values()))));
    }
    return ok(Json.map("errors", List.of(Json.map("message", "Unknown query")), "data", null));
  }

  @SuppressWarnings("unchecked")
  private List<Object> suggestions(String q, Account account) {
    String needle = q.toLowerCase(Locale.US);
    List<Object> result = new ArrayList<>();
    if (needle.isEmpty()) {
      return result;
    }
    for (Map<String, Object> person : list("people")) {
      String name = (String) person.get("full_name");
      if (name.toLowerCase(Locale.US).contains(needle)) {
        result.add(Json.map("query", name));
      }
    }
    if (account != null) {
      for (Map<String, Object> entry : account.history) {
        String past = (String) entry.get("search_string");
        if (past.toLowerCase(Locale.US).startsWith(needle) && !result.contains(Json.map("query", past))) {
          result.add(Json.map("query", past));
        }
      }
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private Answer places(String input) {
    // Only the shape matches the public Places Autocomplete web service. This stub reads no query
    // parameter but input, so a missing or wrong key still gets predictions; the public service
    // answers REQUEST_DENIED in that case. A missing input here gives ZERO_RESULTS, where the
    // public service reports INVALID_REQUEST. Each prediction carries only a description, chosen
    // by case-insensitive prefix match against the data file's place list, and lacks the place_id
    // the public service returns.
    List<Object> predictions = new ArrayList<>();
    for (Object place : (List<Object>) data.get("places")) {
      if (!input.isEmpty() && ((String) place).toLowerCase(Locale.US).startsWith(input.toLowerCase(Locale.US))) {
        predictions.add(Json.map("description", place));
      }
    }
    return ok(Json.map("predictions", predictions, "status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK"));
  }

  // Web pages (what the app's WebView shows)

  @SuppressWarnings("unchecked")
  private Answer page(String path, Map<String, String> query, Account account) {
    StringBuilder html = new StringBuilder("<html><body>");
    if (path.startsWith("/people/profile/")) {
      Map<String, Object> person = personById(path.substring("/people/profile/".length()));
      if (person == null) {
        return new Answer(404, "<html><body>Not found</body></html>", "text/html");
      }
      html.append("<h1>").append(person.get("full_name")).append("</h1>");
      for (Object email : (List<Object>) person.get("emails")) {
        String hidden = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(String.valueOf(email).getBytes(StandardCharsets.UTF_8));
        html.append("<a href=\"/social/profile?q=sw-").append(hidden).append("\">Show email</a>");
      }
    } else if (path.equals("/search")) {
      String q = query.getOrDefault("q", "");
      if (account != null && account.historyEnabled && !q.isEmpty()) {
        account.history.add(0, Json.map("id", nextId++, "search_type",
            q.replaceAll("[^0-9]", "").length() >= 10 ? "phone" : "name", "search_string", q,
            "url", path + "?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8), "created_at", new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date())));
      }
      html.append("<h1>Results for ").append(q).append("</h1>");
      String needle = q.toLowerCase(Locale.US);
      for (Map<String, Object> person : list("people")) {
        if (((String) person.get("full_name")).toLowerCase(Locale.US).contains(needle)
            || ((List<Object>) person.get("phones")).contains(lastTen(q))) {
          html.append("<a href=\"/people/profile/").append(person.get("id")).append("\">")
              .append(person.get("full_name")).append("</a>");
        }
      }
    } else {
      html.append("<h1>").append(path).append("</h1>");
    }
    return new Answer(200, html.append("</body></html>").toString(), "text/html");
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> map = new HashMap<>();
    if (raw == null) {
      return map;
    }
    for (String part : raw.split("&")) {
      String[] pair = part.split("=", 2);
      map.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
          pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
    }
    return map;
  }

  private static int compareVersions(String a, String b) {
    String[] x = a.split("\\.");
    String[] y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int p = i < x.length ? Integer.parseInt(x[i].replaceAll("[^0-9]", "0")) : 0;
      int q = i < y.length ? Integer.parseInt(y[i].replaceAll("[^0-9]", "0")) : 0;
      if (p != q) {
        return Integer.compare(p, q);
      }
    }
    return 0;
  }
}
