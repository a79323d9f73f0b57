// Stand-in for the SDK's server (stats, api, app and assets hosts), which can't be had here: a plain
// HTTP server on this machine's loopback address that holds what a test or run gives it (app
// definitions by app key, campaigns and their content, translations), answers the SDK's requests
// from it the way the SDK reads them (HttpRequestTask: status 200, JSON; bodies it sends are
// {"data": ...}), and records every request and what is posted (events, users) so they can be read
// back. One handler per route: add a route with route(method, path, handler); a path ending in
// "/" matches everything below it (the rest is Request.rest). pointSdkAtIt() sets the SDK's own
// URL settings (NetworkClient) to this server; it must run before BubbleAssetKeys is first loaded.
package stubs;

import abbi.io.abbisdk.NetworkClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {

  /** One received request: query and body decoded, header names in lower case. */
  public static class Request {
    public String method;
    public String path;
    /** The part of the path below the route's prefix ("" for an exact route). */
    public String rest = "";
    public final Map<String, String> query = new LinkedHashMap<>();
    public final Map<String, List<String>> headers = new LinkedHashMap<>();
    public String body = "";
    /** The body as JSON, or null when it is none. */
    public JSONObject json;
    /** The app key from X-ABBI-KEY (base64 of "appKey;secret"), or null. */
    public String appKey;

    public String header(String name) {
      List<String> values = headers.get(name.toLowerCase());
      return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The "data" the SDK wraps its posts in. */
    public Object data() {
      return json == null ? null : json.opt("data");
    }

    @Override
    public String toString() {
      return method + " " + path + (query.isEmpty() ? "" : " " + query) + (body.isEmpty() ? "" : " " + body);
    }
  }

  /** What a route answers: a status and a body. */
  public static class Reply {
    public final int status;
    public final String body;
    /** Raw bytes (an asset), sent instead of body when set. */
    public byte[] bytes;

    public Reply(int status, String body) {
      this.status = status;
      this.body = body;
    }

    public static Reply json(Object json) {
      return new Reply(200, json.toString());
    }

    public static Reply status(int status, String message) {
      return new Reply(status, new JSONObject(Collections.singletonMap("err", message)).toString());
    }
  }

  public interface Route {
    Reply handle(Request request) throws Exception;
  }

  /** The server's answer to an app key it doesn't hold. */
  public static final String UNKNOWN_KEY = "090218";

  /** App definitions (the "apps" answer) by app key. */
  public final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
  /** The campaign list entries ({_id, revision_id, priority, ...}) by id, in the order added. */
  public final Map<String, JSONObject> campaigns = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
  /** Each campaign's content (cls, steps, ...) by id; served base64-encoded. */
  public final Map<String, JSONObject> contents = new ConcurrentHashMap<>();
  /** The "__ctx__" of the campaign list (promotion filters, ab_testings, user...). */
  public volatile JSONObject campaignContext = new JSONObject();
  /** Files of the assets host (campaign images...) by path below /assets/. */
  public final Map<String, byte[]> assets = new ConcurrentHashMap<>();
  /** Translation maps by language id. */
  public final Map<String, JSONObject> translations = new ConcurrentHashMap<>();

  public final List<Request> requests = new CopyOnWriteArrayList<>();
  /** Every posted event, batches split. */
  public final List<JSONObject> events = new CopyOnWriteArrayList<>();
  /** Every posted users body. */
  public final List<JSONObject> users = new CopyOnWriteArrayList<>();

  // ---- power mode: what is captured (segmentations of an app), their screenshots, simulate ----
  /** Captured elements, screens and walk-thrus by id: {_id, id, category, name, data, value, modification_ts}. */
  public final Map<String, JSONObject> segmentations = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
  /** Ids of elements used in an active segment: a recapture of one is refused (status 101). */
  public final java.util.Set<String> elementsInUse = ConcurrentHashMap.newKeySet();
  /** Uploaded screenshots by the path below /app/private/screenshot/ ("account/3/apps/7/element/101"). */
  public final Map<String, byte[]> screenshots = new ConcurrentHashMap<>();
  /** Simulate: the filter message of each campaign (by id) a simulated user doesn't get. */
  public final Map<String, String> simulateFilters = new ConcurrentHashMap<>();
  /** The account's goals ({id, name, type, modification_ts}); null: the goals can't be loaded. */
  public volatile JSONArray goals;
  /** Campaign labels by key ({name, color}), for the power-mode campaign list. */
  public final JSONObject campaignLabels = new JSONObject();
  /** Preview languages by name, each a translation map ({contextId: {key: text}}). */
  public final Map<String, JSONObject> previewLanguages = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());
  /** Log files sent from power mode ("Send Logs"): the text of each upload's "userfile" part, by the auth token. */
  public final Map<String, List<String>> logs = new ConcurrentHashMap<>();

  // ---- power mode login ----
  /** Power-mode accounts by email: {password, user{account_id, role[], sdk{capture_url, app_id, app_url}}}. */
  public final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
  /** The tokens login handed out, with the email of each; a token removed here has expired. */
  public final Map<String, String> tokens = new ConcurrentHashMap<>();
  /** App integrations ("Sync app"): the decoded fonts list of each upload with an icon ("userfile"), by auth token. */
  public final Map<String, JSONObject> integrations = new ConcurrentHashMap<>();

  private final Map<String, Route> routes = new ConcurrentHashMap<>();
  private final HttpServer http;

  public SdkServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "sdk-server");
      t.setDaemon(true);
      return t;
    }));
    http.createContext("/", this::serve);
    route("GET", "/api/apps", this::app);
    route("GET", "/api/promotions", this::campaignList);
    route("GET", "/api/promotions/", this::campaignContent);
    route("GET", "/api/translations/", this::translation);
    route("GET", "/assets/", this::asset);
    route("POST", "/stats/events", this::postEvents);
    route("POST", "/stats/users", this::postUsers);
    route("POST", "/app/private/apps/", this::capture);
    route("PUT", "/app/private/apps/", this::recapture);
    route("GET", "/app/private/apps/", this::capturedItems);
    route("POST", "/app/private/screenshot/", this::screenshot);
    route("GET", "/api/protected/languages", this::languages);
    route("GET", "/api/protected/promotions", this::protectedCampaigns);
    route("GET", "/api/protected/promotions/", this::protectedCampaigns);
    route("GET", "/api/protected/campaignlabels", req -> Reply.json(new JSONObject().put("data",
        new JSONArray().put(new JSONObject().put("campaignLabels", new JSONArray().put(campaignLabels))))));
    route("GET", "/api/languages/", this::language);
    route("POST", "/app/logs", this::logs);
    route("POST", "/app/login", this::login);
    route("POST", "/app/private/whoAmI/", this::whoAmI);
    route("POST", "/app/integration", this::integration);
    http.start();
  }

  /** Adds or replaces the handler of method + path (a path ending in "/" matches below it). */
  public void route(String method, String path, Route handler) {
    routes.put(method + " " + path, handler);
  }

  public String baseUrl() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort();
  }

  /** Sets the SDK's server URLs (NetworkClient) to this server. */
  public void pointSdkAtIt() {
    NetworkClient.statsUrl = baseUrl() + "/stats/";
    NetworkClient.apiUrl = baseUrl() + "/api/";
    NetworkClient.appUrl = baseUrl() + "/app/";
    NetworkClient.assetsUrl = baseUrl() + "/assets/sdk/";
    NetworkClient.sdkUrl = baseUrl() + "/assets/sdk/";
  }

  public void stop() {
    http.stop(0);
  }

  public void addApp(String appKey, JSONObject definition) {
    apps.put(appKey, definition);
  }

  /** Adds a campaign: its list entry (must hold "_id") and its content. */
  public void addCampaign(JSONObject entry, JSONObject content) {
    String id = entry.optString("_id");
    campaigns.put(id, entry);
    contents.put(id, content);
  }

  /** The recorded requests of this method whose path ends with pathEnd. */
  public List<Request> requests(String method, String pathEnd) {
    List<Request> found = new ArrayList<>();
    for (Request request : requests) {
      if (request.method.equals(method) && request.path.endsWith(pathEnd)) {
        found.add(request);
      }
    }
    return found;
  }

  /** The posted events of this type ("session_started", "view_transition", ...). */
  public List<JSONObject> events(String type) {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject event : events) {
      if (type.equals(event.optString("type"))) {
        found.add(event);
      }
    }
    return found;
  }

  // ---- routes ----

  private Reply app(Request request) {
    JSONObject definition = request.appKey == null ? null : apps.get(request.appKey);
    return Reply.json(definition != null ? definition : unknownKey());
  }

  private Reply campaignList(Request request) throws Exception {
    if (request.appKey == null || !apps.containsKey(request.appKey)) {
      return Reply.json(unknownKey());
    }
    JSONArray list = new JSONArray();
    synchronized (campaigns) {
      for (JSONObject entry : campaigns.values()) {
        list.put(entry);
      }
    }
    return Reply.json(new JSONObject().put("__ctx__", simulated(request)).put("*", list));
  }

  /**
   * The campaign list's context; under simulate (x-abbi-pmode: base64 {promotion_ids, action_ids,
   * mode}) each chosen campaign with a filter message gets __ctx__.promotions.<id>.filter.pmode.
   */
  private JSONObject simulated(Request request) throws Exception {
    String pmode = request.query.get("x-abbi-pmode");
    if (pmode == null || pmode.isEmpty()) {
      return campaignContext;
    }
    JSONObject mode = new JSONObject(new String(Base64.getDecoder().decode(pmode), StandardCharsets.UTF_8));
    JSONObject context = new JSONObject(campaignContext.toString());
    JSONObject promotions = context.optJSONObject("promotions") != null ? context.getJSONObject("promotions") : new JSONObject();
    JSONArray ids = mode.optJSONArray("promotion_ids");
    for (int i = 0; ids != null && i < ids.length(); i++) {
      String msg = simulateFilters.get(ids.get(i).toString());
      if (msg != null) {
        promotions.put(ids.get(i).toString(), new JSONObject().put("filter",
            new JSONObject().put("pmode", new JSONObject().put("status", "FILTER").put("msg", msg))));
      }
    }
    return context.put("promotions", promotions);
  }

  /** POST <appId>/segmentations: stores a capture under a new id and answers it back. */
  private Reply capture(Request request) throws Exception {
    if (!request.rest.endsWith("/segmentations") || !(request.data() instanceof JSONObject)) {
      return Reply.status(404, "no route " + request.path);
    }
    JSONObject saved = saveCapture(String.valueOf(100 + segmentations.size()), (JSONObject) request.data());
    return Reply.json(new JSONObject().put("data", new JSONArray().put(saved)));
  }

  /** PUT <appId>/segmentations/<id>: replaces a capture, or status 101 when the element is in use. */
  private Reply recapture(Request request) throws Exception {
    if (request.rest.endsWith("/promotions") && request.data() instanceof JSONObject) {
      return editCampaign((JSONObject) request.data());
    }
    String id = request.rest.substring(request.rest.lastIndexOf('/') + 1);
    if (!request.rest.contains("/segmentations/") || !segmentations.containsKey(id)) {
      return Reply.status(404, "no capture " + id);
    }
    if (elementsInUse.contains(id)) {
      return Reply.json(new JSONObject().put("status", 101));
    }
    JSONObject saved = saveCapture(id, (JSONObject) request.data());
    return Reply.json(new JSONObject().put("data", new JSONArray().put(saved)));
  }

  private JSONObject saveCapture(String id, JSONObject data) throws Exception {
    JSONObject saved = new JSONObject(data.toString()).put("_id", Long.parseLong(id)).put("id", id)
        .put("modification_ts", System.currentTimeMillis());
    // An element keeps how to find it (the client context); a screen, its name in the app.
    saved.put("data", "element".equals(data.optString("category")) ? data.optString("client_ctx") : data.optString("value"));
    segmentations.put(id, saved);
    return saved;
  }

  /** PUT <appId>/promotions: a walk-thru's edits (content base64) replace its content. */
  private Reply editCampaign(JSONObject data) throws Exception {
    String id = String.valueOf(data.optLong("_id"));
    if (!campaigns.containsKey(id)) {
      return Reply.status(404, "no campaign " + id);
    }
    contents.put(id, new JSONObject(new String(Base64.getDecoder().decode(data.getString("content")), StandardCharsets.UTF_8)));
    return Reply.json(new JSONObject().put("data", new JSONArray().put(protectedEntry(id))));
  }

  /** GET protected/promotions[/<id>]: campaigns with their content, as power mode lists them. */
  private Reply protectedCampaigns(Request request) throws Exception {
    JSONArray list = new JSONArray();
    synchronized (campaigns) {
      for (String id : campaigns.keySet()) {
        if (request.rest.isEmpty() || request.rest.equals(id)) {
          list.put(protectedEntry(id));
        }
      }
    }
    return Reply.json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("promotions", list))));
  }

  private JSONObject protectedEntry(String id) throws Exception {
    return new JSONObject(campaigns.get(id).toString())
        .put("content", Base64.getEncoder().encodeToString(contents.get(id).toString().getBytes(StandardCharsets.UTF_8)));
  }

  /** Power-mode login ({email, password}): a new token and the account's user, or 401 with data.msg. */
  private Reply login(Request request) throws Exception {
    JSONObject data = request.data() instanceof JSONObject ? (JSONObject) request.data() : new JSONObject();
    JSONObject account = accounts.get(data.optString("email"));
    if (account == null || !account.optString("password").equals(data.optString("password"))) {
      return new Reply(401, new JSONObject().put("data", new JSONObject().put("msg", "Wrong email or password")).toString());
    }
    String token = java.util.UUID.randomUUID().toString();
    tokens.put(token, data.optString("email"));
    return Reply.json(new JSONObject().put("token", token).put("login_time", System.currentTimeMillis())
        .put("user", account.getJSONObject("user")));
  }

  /** A login's app integration: multipart with the icon as "userfile", the fonts as base64 JSON in the query. */
  private Reply integration(Request request) throws Exception {
    String token = request.header("auth");
    if (token == null || !tokens.containsKey(token)) {
      return Reply.status(403, "not logged in");
    }
    String type = request.header("Content-Type");
    if (type == null || !type.startsWith("multipart/form-data") || !request.body.contains("name=\"userfile\"")
        || request.query.get("fonts") == null) {
      return Reply.status(400, "no icon or fonts");
    }
    JSONObject fonts = new JSONObject(new String(Base64.getDecoder().decode(request.query.get("fonts")), StandardCharsets.UTF_8));
    integrations.put(token, fonts);
    return Reply.json(new JSONObject().put("ok", true));
  }

  /** whoAmI/<token>?auth=<token>: 200 while login's token holds, 401 once it has expired. */
  private Reply whoAmI(Request request) throws Exception {
    String email = tokens.get(request.rest);
    if (email == null || !request.rest.equals(request.query.get("auth"))) {
      return Reply.status(401, "token expired");
    }
    return Reply.json(new JSONObject().put("email", email));
  }

  /** GET <appId>/segmentations?categories=[...]: the captured items (element, view) or the goals. */
  private Reply capturedItems(Request request) throws Exception {
    if (String.valueOf(request.query.get("categories")).contains("goal")) {
      return goals == null ? Reply.status(404, "no goals") : Reply.json(new JSONObject().put("data",
          new JSONArray().put(new JSONObject().put("goals", goals))));
    }
    JSONObject elements = new JSONObject();
    JSONArray views = new JSONArray();
    synchronized (segmentations) {
      for (JSONObject saved : segmentations.values()) {
        if ("element".equals(saved.optString("category"))) {
          elements.put(saved.getString("id"), saved);
        } else if ("view".equals(saved.optString("category"))) {
          views.put(saved);
        }
      }
    }
    return Reply.json(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("elements", elements).put("views", views))));
  }

  /** Multipart upload of a capture's screenshot (part "userfile"); the bytes are kept by path. */
  /** A multipart upload whose "userfile" part is the log file, from a power-mode user (auth token). */
  private Reply logs(Request request) throws Exception {
    String type = request.header("Content-Type");
    String auth = request.query.get("auth");
    if (type == null || !type.startsWith("multipart/form-data; boundary=") || auth == null || auth.isEmpty()) {
      return Reply.status(400, "no multipart upload with auth");
    }
    String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
    for (String part : request.body.split(java.util.regex.Pattern.quote(boundary))) {
      int headersEnd = part.indexOf("\r\n\r\n");
      if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"userfile\"")) {
        String text = part.substring(headersEnd + 4);
        logs.computeIfAbsent(auth, k -> new CopyOnWriteArrayList<>()).add(text.endsWith("\r\n") ? text.substring(0, text.length() - 2) : text);
        return Reply.json(new JSONObject().put("ok", true));
      }
    }
    return Reply.status(400, "no userfile");
  }

  private Reply screenshot(Request request) throws Exception {
    if (!request.header("Content-Type").startsWith("multipart/form-data") || !request.body.contains("name=\"userfile\"")) {
      return Reply.status(400, "no userfile");
    }
    screenshots.put(request.rest, request.body.getBytes(StandardCharsets.UTF_8));
    return Reply.json(new JSONObject().put("ok", true));
  }

  private Reply languages(Request request) throws Exception {
    JSONArray list = new JSONArray();
    for (String name : previewLanguages.keySet()) {
      list.put(new JSONObject().put("name", name).put("url", baseUrl() + "/api/languages/" + java.net.URLEncoder.encode(name, "UTF-8")));
    }
    return Reply.json(new JSONObject().put("languages", list));
  }

  private Reply language(Request request) {
    JSONObject map = previewLanguages.get(request.rest);
    return map != null ? Reply.json(map) : Reply.status(404, "no language " + request.rest);
  }

  private Reply campaignContent(Request request) throws Exception {
    if (request.appKey == null || !apps.containsKey(request.appKey)) {
      return Reply.json(unknownKey());
    }
    JSONObject entry = campaigns.get(request.rest);
    JSONObject content = contents.get(request.rest);
    if (entry == null || content == null) {
      return Reply.status(404, "no campaign " + request.rest);
    }
    JSONObject reply = new JSONObject();
    reply.put("content", Base64.getEncoder().encodeToString(content.toString().getBytes(StandardCharsets.UTF_8)));
    reply.put("revision_id", entry.optString("revision_id", "-1"));
    for (String key : new String[] {"steps_filter", "start_point", "elements"}) {
      if (entry.has(key)) {
        reply.put(key, entry.get(key));
      }
    }
    if (entry.optJSONObject("context") != null) {
      reply.put("context_id", entry.getJSONObject("context").optString("id", "-1"));
    }
    return Reply.json(reply);
  }

  private Reply translation(Request request) {
    if (request.appKey == null || !apps.containsKey(request.appKey)) {
      return Reply.json(unknownKey());
    }
    JSONObject map = translations.get(request.rest);
    return map != null ? Reply.json(map) : Reply.status(404, "no language " + request.rest);
  }

  private Reply asset(Request request) {
    byte[] file = assets.get(request.rest);
    if (file == null) {
      return Reply.status(404, "no asset " + request.rest);
    }
    Reply reply = new Reply(200, "");
    reply.bytes = file;
    return reply;
  }

  private Reply postEvents(Request request) throws Exception {
    Object data = request.data();
    if (data instanceof JSONArray) {
      JSONArray batch = (JSONArray) data;
      for (int i = 0; i < batch.length(); i++) {
        events.add(batch.getJSONObject(i));
      }
    } else if (data instanceof JSONObject) {
      events.add((JSONObject) data);
    } else {
      return Reply.status(400, "no event");
    }
    return Reply.json(new JSONObject().put("received", data instanceof JSONArray ? ((JSONArray) data).length() : 1));
  }

  private Reply postUsers(Request request) throws Exception {
    if (!(request.data() instanceof JSONObject)) {
      return Reply.status(400, "no user");
    }
    users.add((JSONObject) request.data());
    return Reply.json(new JSONObject().put("received", 1));
  }

  private static JSONObject unknownKey() {
    return new JSONObject(Collections.singletonMap("err", UNKNOWN_KEY));
  }

  // ---- transport ----

  private void serve(HttpExchange exchange) throws IOException {
    Reply reply;
    try {
      Request request = read(exchange);
      requests.add(request);
      Route route = find(request);
      reply = route == null ? Reply.status(404, "no route " + request.method + " " + request.path) : route.handle(request);
    } catch (Exception e) {
      reply = Reply.status(500, String.valueOf(e));
    }
    byte[] bytes = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** The exact route, else the longest prefix route ("/" at its end) the path lies below. */
  private Route find(Request request) {
    Route exact = routes.get(request.method + " " + request.path);
    if (exact != null) {
      return exact;
    }
    Route best = null;
    int bestLength = -1;
    for (Map.Entry<String, Route> entry : routes.entrySet()) {
      String key = entry.getKey();
      String prefix = key.substring(key.indexOf(' ') + 1);
      if (key.startsWith(request.method + " ") && prefix.endsWith("/") && request.path.startsWith(prefix)
          && prefix.length() > bestLength) {
        best = entry.getValue();
        bestLength = prefix.length();
      }
    }
    if (best != null) {
      request.rest = request.path.substring(bestLength);
    }
    return best;
  }

  private static Request read(HttpExchange exchange) throws IOException {
    Request request = new Request();
    request.method = exchange.getRequestMethod();
    request.path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getRawQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        int eq = pair.indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
        request.query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
      request.headers.put(header.getKey().toLowerCase(), header.getValue());
    }
    try (InputStream in = exchange.getRequestBody()) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      request.body = bytes.toString(StandardCharsets.UTF_8);
    }
    if (request.body.startsWith("{")) {
      try {
        request.json = new JSONObject(request.body);
      } catch (Exception e) {
        request.json = null;
      }
    }
    String key = request.header("X-ABBI-KEY");
    if (key != null) {
      try {
        String credentials = new String(Base64.getDecoder().decode(key), StandardCharsets.UTF_8);
        request.appKey = credentials.split(";", 2)[0];
      } catch (IllegalArgumentException e) {
        request.appKey = null;
      }
    }
    return request;
  }
}
