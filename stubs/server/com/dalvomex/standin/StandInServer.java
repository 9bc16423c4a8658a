// A stand-in for the SDK's cloud backend, which can't be had here: a small HTTP server on
// 127.0.0.1 that keeps its state (objects, users, sessions, SMS codes, mails, config) in memory only.
package com.dalvomex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves, under {@code baseUrl()} = http://127.0.0.1:port/2.0, the calls of the SDK's objects,
 * queries, users, installations, SMS, mail, cloud functions, cloud config and receipts; the file,
 * push and marketing parts mount their own contexts. Errors are {"errorCode", "errorMessage"} with
 * MLException's codes. Object ids are 24 lower-case hex characters; any other id is malformed (118).
 * Users live in class _User and installations in _Installation; passwords and session tokens are
 * kept apart from the objects and never returned, except a user's own token on login.
 * <p>
 * {@code POST batch} takes {"requests":[{"method":"POST"|"PUT"|"DELETE", "path":"[/2.0/]classes/C[/id]",
 * "body":{..}}]} and answers one entry per request: the single call's reply, or for a failed save
 * {"errorCode","errorMessage"} and for a failed delete {"error":{"errorCode","errorMessage"}}.
 * <p>
 * Calls for tests: {@link #smsCode}, {@link #mails}, {@link #function}, {@link #config},
 * {@link #markPaid}, {@link #subscription}, {@link #object}, {@link #batches}.
 */
public class StandInServer {
    static final String APP_ID = "X-ML-AppId", API_KEY = "X-ML-APIKey", SESSION = "X-ML-Session-Token";
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList("objectId", "createdAt", "updatedAt", "className", "__type"));
    private static final Set<String> USER_OWNED_BY_SERVER = new HashSet<>(Arrays.asList("sessionToken", "isNew", "emailVerified", "mobilePhoneVerified"));

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final StandInQuery where = new StandInQuery(c -> table(c).values());
    private final Map<String, Map<String, JSONObject>> classes = new HashMap<>();
    private final Map<String, Map<String, String>> schema = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>(); // user id -> password
    private final Map<String, String> tokens = new HashMap<>(); // session token -> user id
    private final Map<String, String> smsCodes = new HashMap<>(); // phone -> code
    private final List<JSONObject> mails = new ArrayList<>();
    private final Map<String, Function<Object, Object>> functions = new HashMap<>();
    private final Map<String, Object> configs = new LinkedHashMap<>();
    private final Set<String> paidReceipts = new HashSet<>();
    private final Map<String, JSONObject> subscriptions = new HashMap<>();
    private int batches;

    /** A refusal: the HTTP status and the MLException code sent back. */
    static class Fail extends RuntimeException {
        final int status, code;

        Fail(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public StandInServer() {
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.setExecutor(pool);
        http.createContext("/2.0/", this::handle);
        http.start();
        StandInFiles.mount(this);
        StandInPush.mount(this);
        StandInMarketing.mount(this);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/2.0";
    }

    public void stop() {
        StandInPush.of(this).stop();
        http.stop(0);
        pool.shutdownNow();
    }

    public HttpServer http() {
        return http;
    }

    public void context(String pathPrefix, HttpHandler h) {
        http.createContext("/2.0/" + pathPrefix, h);
    }

    // ---- helpers shared with the other parts ----

    public static byte[] readBody(HttpExchange ex) {
        try (InputStream in = ex.getRequestBody()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object readJson(HttpExchange ex) {
        String s = new String(readBody(ex), UTF_8).trim();
        try {
            if (s.isEmpty() || s.equals("null")) return new JSONObject();
            return s.startsWith("[") ? new JSONArray(s) : new JSONObject(s);
        } catch (JSONException e) {
            throw new Fail(400, 107, "Body is not JSON: " + e.getMessage());
        }
    }

    public static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return out;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, UTF_8);
    }

    public static void reply(HttpExchange ex, int status, String contentType, byte[] body) {
        try {
            if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
            int length = body == null ? 0 : body.length;
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            if (length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            ex.close();
        }
    }

    public static void replyJson(HttpExchange ex, Object json) {
        reply(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(UTF_8));
    }

    public static void error(HttpExchange ex, int httpStatus, int errorCode, String message) {
        String body = "{\"errorCode\":" + errorCode + ",\"errorMessage\":" + JSONObject.quote(message) + "}";
        reply(ex, httpStatus, "application/json; charset=utf-8", body.getBytes(UTF_8));
    }

    public static boolean checkKeys(HttpExchange ex) {
        String app = ex.getRequestHeaders().getFirst(APP_ID), key = ex.getRequestHeaders().getFirst(API_KEY);
        if (app != null && !app.isEmpty() && key != null && !key.isEmpty()) return true;
        error(ex, 401, 90102, "Missing " + APP_ID + " or " + API_KEY);
        return false;
    }

    public synchronized String sessionUser(HttpExchange ex) {
        String id = tokens.get(ex.getRequestHeaders().getFirst(SESSION));
        return id != null && table("_User").containsKey(id) ? id : null;
    }

    // ---- calls for tests ----

    /** The SMS code last made for this phone and not yet used, or null. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    /** The bodies of mails/sendByProvider calls, oldest first. */
    public synchronized List<JSONObject> mails() {
        return new ArrayList<>(mails);
    }

    /**
     * Registers the cloud function {@code name}: it gets the call's JSON body (JSONObject or
     * JSONArray) and returns the reply: a JSONObject or JSONArray, a Map or Collection (wrapped), or
     * a plain value, sent as {"result": value}. An unknown function or one that throws gives 141.
     */
    public synchronized void function(String name, Function<Object, Object> f) {
        functions.put(name, f);
    }

    /** Sets (or with null removes) a cloud config entry; the value is JSON (typed values as {"__type":..}). */
    public synchronized void config(String name, Object value) {
        if (value == null) configs.remove(name);
        else configs.put(name, JSONObject.wrap(value));
    }

    /** Marks paid the receipt whose decoded JSON has this receiptId (as MLAmazonReceipt sends it). */
    public synchronized void markPaid(String receiptId) {
        paidReceipts.add(receiptId);
    }

    /** Stores the record that google/getSubscription answers for these three values. */
    public synchronized void subscription(String packageName, String subscriptionId, String token, JSONObject record) {
        subscriptions.put(packageName + "\n" + subscriptionId + "\n" + token, record);
    }

    /** A copy of a stored object (users without password), or null. */
    public synchronized JSONObject object(String className, String objectId) {
        JSONObject o = table(className).get(objectId);
        return o == null ? null : copy(o);
    }

    /** How many POST batch calls came in. */
    public synchronized int batches() {
        return batches;
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        try {
            if (!checkKeys(ex)) return;
            String path = ex.getRequestURI().getRawPath().substring("/2.0/".length());
            String[] p = Arrays.stream(path.split("/")).map(s -> decode(s.replace("+", "%2B"))).toArray(String[]::new);
            String m = ex.getRequestMethod().toUpperCase();
            if (m.equals("POST") && p.length == 2 && p[0].equals("functions")) {
                callFunction(ex, p[1]);
                return;
            }
            JSONObject body = m.equals("GET") || m.equals("DELETE") ? new JSONObject() : asObject(readJson(ex));
            Object out;
            synchronized (this) {
                out = route(ex, m, p, body);
            }
            replyJson(ex, out);
        } catch (Fail f) {
            error(ex, f.status, f.code, f.getMessage());
        } catch (ClassCastException | JSONException e) {
            error(ex, 400, 107, "Unexpected JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 500, 1, String.valueOf(e));
        }
    }

    private static JSONObject asObject(Object json) {
        if (json instanceof JSONObject) return (JSONObject) json;
        throw new Fail(400, 107, "Body must be a JSON object");
    }

    private Object route(HttpExchange ex, String m, String[] p, JSONObject body) throws JSONException {
        int n = p.length;
        String a = p[0], b = n > 1 ? p[1] : "";
        if (a.equals("classes") && n >= 2 && n <= 3) {
            if (!b.matches("[A-Za-z_][A-Za-z0-9_]*")) throw new Fail(400, 103, "Invalid class name " + b);
            if (n == 2 && m.equals("POST")) return create(b, body);
            if (n == 3 && m.equals("POST") && p[2].equals("query")) return find(b, body);
            if (n == 3) return objectCall(ex, m, b, p[2], body);
        }
        if (a.equals("installations")) {
            if (n == 1 && m.equals("POST")) return saveInstallation(body);
            if (n == 2) return objectCall(ex, m, "_Installation", b, body);
        }
        if (a.equals("users") && n == 2 && !m.equals("POST")) {
            return b.equals("me") && m.equals("GET") ? me(ex) : objectCall(ex, m, "_User", b, body);
        }
        String phone = body.optString("mobilePhone", null);
        switch (m + " " + String.join("/", p)) {
            case "POST batch": return batch(ex, body);
            case "POST users": return signUp(body);
            case "POST login": return login(body);
            case "POST users/checkPassword":
                checkPassword(userBy("username", body.optString("username")), body.optString("password"));
                return success();
            case "POST users/validate":
                if (findBy("_User", "username", body.optString("username")) != null) {
                    throw new Fail(400, 202, "Username taken: " + body.optString("username"));
                }
                return success();
            case "POST requestPasswordReset":
            case "POST requestEmailVerify":
                if (findBy("_User", "email", body.optString("email")) == null) {
                    throw new Fail(400, 205, "No user with email " + body.optString("email"));
                }
                return success();
            case "POST requestMobilePhoneVerify":
            case "POST requestPasswordResetBySmsCode":
                userBy("mobilePhone", phone);
                // fall through: the code is made the same way
            case "POST requestSmsCode":
            case "POST requestLoginSmsCode":
                if (phone == null || phone.isEmpty()) throw new Fail(400, 117, "mobilePhone is missing");
                // The six-digit code is only stored here, for a test to read through smsCode(); no
                // SMS goes out, whereas the cloud backend sends the code to the phone.
                smsCodes.put(phone, String.format("%06d", random.nextInt(1_000_000)));
                return success();
            case "POST verifySmsCode":
                useSmsCode(body);
                return success();
            case "POST loginByMobilePhone": {
                useSmsCode(body);
                JSONObject user = findBy("_User", "mobilePhone", phone);
                boolean isNew = user == null;
                if (isNew) user = table("_User").get(create("_User", new JSONObject().put("mobilePhone", phone)).getString("objectId"));
                user.put("mobilePhoneVerified", true);
                return userReply(user, isNew);
            }
            case "PUT verifyMobilePhone": {
                JSONObject user = userBy("mobilePhone", phone);
                useSmsCode(body);
                user.put("mobilePhoneVerified", true).put("updatedAt", now());
                return new JSONObject().put("number", 1);
            }
            case "PUT resetPasswordBySmsCode": {
                JSONObject user = userBy("mobilePhone", phone);
                useSmsCode(body);
                passwords.put(user.getString("objectId"), body.getString("password"));
                user.put("updatedAt", now());
                return success();
            }
            case "POST mails/sendByProvider":
                // The mail is only recorded, for a test to read through mails(); nothing is sent,
                // whereas the cloud backend sends the mail.
                mails.add(copy(body));
                return success();
            case "POST cconfigs/keys": {
                JSONArray keys = body.optJSONArray("keys"), out = new JSONArray();
                for (Map.Entry<String, Object> e : configs.entrySet()) {
                    if (keys == null || StandInQuery.equal(keys, e.getKey())) {
                        out.put(new JSONObject().put("name", e.getKey()).put("defaultValue", e.getValue()));
                    }
                }
                return out;
            }
            case "POST IAP/Verify": {
                byte[] raw = Base64.getMimeDecoder().decode(body.optString("receipt"));
                JSONObject receipt = new JSONObject(new String(raw, UTF_8));
                return new JSONObject().put("success", paidReceipts.contains(receipt.optString("receiptId", null)));
            }
            case "POST google/getSubscription": {
                JSONObject record = subscriptions.get(body.optString("packageName") + "\n"
                        + body.optString("subscriptionId") + "\n" + body.optString("token"));
                if (record == null) throw new Fail(404, 101, "No such subscription");
                return record;
            }
            default:
                throw new Fail(404, 108, "No such call: " + m + " /2.0/" + String.join("/", p));
        }
    }

    private void callFunction(HttpExchange ex, String name) {
        Function<Object, Object> f;
        synchronized (this) {
            f = functions.get(name);
        }
        if (f == null) throw new Fail(404, 141, "No cloud function " + name);
        Object result;
        try {
            // The function that runs here is a Java Function a test registered with function(...),
            // running in this process, whereas the cloud backend runs the app's own deployed cloud
            // code.
            result = JSONObject.wrap(f.apply(readJson(ex)));
        } catch (RuntimeException e) {
            throw new Fail(400, 141, "Cloud function " + name + " failed: " + e);
        }
        try {
            replyJson(ex, result instanceof JSONObject || result instanceof JSONArray ? result
                    : new JSONObject().put("result", result == null ? JSONObject.NULL : result));
        } catch (JSONException e) {
            throw new Fail(500, 141, "Cloud function " + name + " gave no JSON: " + e);
        }
    }

    // ---- objects ----

    private Map<String, JSONObject> table(String className) {
        return classes.computeIfAbsent(className, c -> new LinkedHashMap<>());
    }

    private JSONObject create(String className, JSONObject body) throws JSONException {
        String id = newId(), now = now();
        JSONObject o = new JSONObject().put("objectId", id).put("createdAt", now);
        apply(className, o, body);
        table(className).put(id, o);
        return new JSONObject().put("objectId", id).put("createdAt", now);
    }

    private JSONObject update(String className, JSONObject old, JSONObject body) throws JSONException {
        JSONObject o = copy(old);
        apply(className, o, body);
        table(className).put(o.getString("objectId"), o);
        return new JSONObject().put("updatedAt", o.get("updatedAt"));
    }

    private Object objectCall(HttpExchange ex, String m, String className, String id, JSONObject body) throws JSONException {
        if (!id.matches("[0-9a-f]{24}")) throw new Fail(400, 118, "Invalid object id " + id);
        JSONObject o = table(className).get(id);
        if (o == null) throw new Fail(404, 101, "No " + className + " with id " + id);
        switch (m) {
            case "GET":
                return copy(o);
            case "PUT":
                if (className.equals("_User")) ownSession(ex, id);
                return update(className, o, body);
            case "DELETE":
                if (className.equals("_User")) {
                    ownSession(ex, id);
                    passwords.remove(id);
                    tokens.values().removeIf(id::equals);
                }
                table(className).remove(id);
                return new JSONObject().put("number", 1);
            default:
                throw new Fail(404, 108, "No such call: " + m + " " + className);
        }
    }

    /** Writes the body's fields and operations into o; refuses bad keys (105) and type changes (111). */
    private void apply(String className, JSONObject o, JSONObject body) throws JSONException {
        boolean user = className.equals("_User");
        Map<String, String> types = schema.computeIfAbsent(className, c -> new HashMap<>());
        String password = null;
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = body.get(k);
            if (RESERVED.contains(k)) continue;
            if (user) {
                if (k.equals("password")) {
                    if (v instanceof String) password = (String) v;
                    continue;
                }
                if (USER_OWNED_BY_SERVER.contains(k)) continue;
                if (k.equals("authData")) {
                    JSONObject auth = o.has("authData") ? o.getJSONObject("authData") : new JSONObject();
                    for (Iterator<String> i = ((JSONObject) v).keys(); i.hasNext(); ) {
                        String provider = i.next();
                        if (((JSONObject) v).isNull(provider)) auth.remove(provider);
                        else auth.put(provider, ((JSONObject) v).get(provider));
                    }
                    if (auth.length() == 0) o.remove("authData");
                    else o.put("authData", auth);
                    continue;
                }
                if (k.equals("installationIds")) v = addUnique(o.opt(k), (JSONArray) v);
                if ((k.equals("username") || k.equals("email")) && v instanceof String) {
                    JSONObject other = findBy(className, k, v);
                    if (other != null && !other.getString("objectId").equals(o.getString("objectId"))) {
                        throw new Fail(400, k.equals("username") ? 202 : 203, k + " already taken: " + v);
                    }
                    if (k.equals("email") && !v.equals(o.opt(k))) o.put("emailVerified", false);
                }
                if (k.equals("mobilePhone") && !v.equals(o.opt(k))) o.put("mobilePhoneVerified", false);
            }
            if (!k.matches("[A-Za-z][A-Za-z0-9_]*")) throw new Fail(400, 105, "Invalid key name " + k);
            Object value = operate(o.opt(k), v);
            String type = typeOf(value), known = types.get(k);
            if (type != null && known != null && !known.equals(type)) {
                throw new Fail(400, 111, "Field " + k + " is a " + known + ", not a " + type);
            }
            if (value == null) o.remove(k);
            else o.put(k, value);
        }
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            if (typeOf(o.get(k)) != null && !RESERVED.contains(k)) types.putIfAbsent(k, typeOf(o.get(k)));
        }
        o.put("updatedAt", now());
        if (password != null) passwords.put(o.getString("objectId"), password);
    }

    /** The new value of a field: v itself, or the result of an {"__op"} on the old value (null deletes). */
    private static Object operate(Object old, Object v) throws JSONException {
        if (!(v instanceof JSONObject) || !((JSONObject) v).has("__op")) return v;
        JSONObject op = (JSONObject) v;
        String name = op.getString("__op");
        if (old == JSONObject.NULL) old = null;
        switch (name) {
            case "Delete":
                return null;
            case "Increment": {
                Object amount = op.opt("amount");
                if (!(amount instanceof Number) || (old != null && !(old instanceof Number))) {
                    throw new Fail(400, 111, "Increment needs numbers");
                }
                Number x = old == null ? 0 : (Number) old, y = (Number) amount;
                boolean whole = !(x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float);
                return whole ? (Object) (x.longValue() + y.longValue()) : (Object) (x.doubleValue() + y.doubleValue());
            }
            case "Add":
            case "AddUnique":
            case "Remove": {
                if (old != null && !(old instanceof JSONArray)) throw new Fail(400, 111, name + " needs a list field");
                JSONArray objects = op.getJSONArray("objects");
                if (name.equals("AddUnique")) return addUnique(old, objects);
                JSONArray out = new JSONArray();
                JSONArray before = old == null ? new JSONArray() : (JSONArray) old;
                for (int i = 0; i < before.length(); i++) {
                    if (name.equals("Add") || !StandInQuery.equal(objects, before.get(i))) out.put(before.get(i));
                }
                for (int i = 0; name.equals("Add") && i < objects.length(); i++) out.put(objects.get(i));
                return out;
            }
            default:
                throw new Fail(400, 111, "Unknown operation " + name);
        }
    }

    private static JSONArray addUnique(Object old, JSONArray add) throws JSONException {
        JSONArray out = old instanceof JSONArray ? new JSONArray(old.toString()) : new JSONArray();
        for (int i = 0; i < add.length(); i++) if (!StandInQuery.equal(out, add.get(i))) out.put(add.get(i));
        return out;
    }

    private static String typeOf(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Number) return "Number";
        if (v instanceof JSONArray) return "Array";
        if (v instanceof JSONObject) return ((JSONObject) v).optString("__type", "Object");
        return v.getClass().getSimpleName();
    }

    private JSONObject find(String className, JSONObject body) throws JSONException {
        JSONObject w = StandInQuery.parseWhere(body.opt("where"));
        List<JSONObject> rows = where.find(className, w);
        Comparator<JSONObject> order = null;
        for (String f : body.optString("order", "").split(",")) {
            String key = f.trim().startsWith("-") ? f.trim().substring(1) : f.trim();
            if (key.isEmpty()) continue;
            Comparator<JSONObject> c = (x, y) -> StandInQuery.sortOrder(x.opt(key), y.opt(key));
            if (f.trim().startsWith("-")) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        for (Iterator<String> it = w.keys(); order == null && it.hasNext(); ) {
            String key = it.next();
            JSONObject ops = w.optJSONObject(key);
            if (ops != null && ops.has("$nearSphere")) {
                Object point = ops.get("$nearSphere");
                order = Comparator.comparingDouble(x -> {
                    try {
                        return StandInQuery.isGeo(x.opt(key)) ? StandInQuery.distance(x.opt(key), point) : Double.MAX_VALUE;
                    } catch (JSONException e) {
                        throw StandInQuery.bad(e.getMessage());
                    }
                });
            }
        }
        if (order != null) rows.sort(order);
        if (body.optInt("count") == 1) return new JSONObject().put("count", rows.size());
        int skip = Math.max(0, body.optInt("skip")), limit = body.has("limit") ? body.optInt("limit") : 100;
        List<String> keys = body.has("keys") ? Arrays.asList(body.getString("keys").split(",")) : null;
        JSONArray results = new JSONArray();
        for (JSONObject row : rows.subList(Math.min(skip, rows.size()), Math.min(rows.size(), skip + Math.max(0, limit)))) {
            JSONObject r = copy(row);
            if (keys != null) {
                for (Iterator<String> it = row.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (!keys.contains(k) && !RESERVED.contains(k)) r.remove(k);
                }
            }
            for (String path : body.optString("include", "").split(",")) {
                if (!path.trim().isEmpty()) include(r, path.trim().split("\\."), 0);
            }
            results.put(r);
        }
        return new JSONObject().put("results", results);
    }

    /** Replaces pointers along the path with the objects, as {"__type":"Object", className, ...}. */
    private void include(JSONObject o, String[] path, int at) throws JSONException {
        Object v = o.opt(path[at]);
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) a.put(i, included(a.get(i), path, at));
        } else if (v != null) {
            o.put(path[at], included(v, path, at));
        }
    }

    private Object included(Object v, String[] path, int at) throws JSONException {
        if (!(v instanceof JSONObject) || !"Pointer".equals(((JSONObject) v).optString("__type"))) return v;
        String className = ((JSONObject) v).optString("className");
        JSONObject target = table(className).get(((JSONObject) v).optString("objectId"));
        if (target == null) return v;
        JSONObject full = copy(target).put("__type", "Object").put("className", className);
        if (at + 1 < path.length) include(full, path, at + 1);
        return full;
    }

    private JSONArray batch(HttpExchange ex, JSONObject body) throws JSONException {
        JSONArray requests = body.getJSONArray("requests"), out = new JSONArray();
        batches++;
        for (int i = 0; i < requests.length(); i++) {
            JSONObject r = requests.getJSONObject(i);
            String m = r.optString("method", "POST").toUpperCase(), path = r.optString("path");
            path = path.contains("/2.0/") ? path.substring(path.indexOf("/2.0/") + 5) : path.replaceFirst("^/", "");
            String[] p = path.split("/");
            JSONObject b = r.optJSONObject("body") == null ? new JSONObject() : r.getJSONObject("body");
            try {
                if (p.length < 2 || !p[0].equals("classes") || p.length > 3) throw new Fail(400, 108, "Not a batch call: " + path);
                out.put(p.length == 2 && m.equals("POST") ? create(p[1], b) : objectCall(ex, m, p[1], p.length > 2 ? p[2] : "", b));
            } catch (Fail f) {
                JSONObject e = new JSONObject().put("errorCode", f.code).put("errorMessage", f.getMessage());
                out.put(m.equals("DELETE") ? new JSONObject().put("error", e) : e);
            }
        }
        return out;
    }

    private JSONObject saveInstallation(JSONObject body) throws JSONException {
        JSONObject old = findBy("_Installation", "installationId", body.optString("installationId", null));
        if (old == null) return create("_Installation", body);
        JSONObject reply = update("_Installation", old, body);
        return reply.put("objectId", old.get("objectId")).put("createdAt", old.get("createdAt"));
    }

    // ---- users ----

    private JSONObject signUp(JSONObject body) throws JSONException {
        JSONObject auth = body.optJSONObject("authData");
        for (Iterator<String> it = auth == null ? null : auth.keys(); it != null && it.hasNext(); ) {
            String provider = it.next();
            if (auth.isNull(provider)) continue;
            JSONObject data = auth.getJSONObject(provider);
            for (JSONObject u : table("_User").values()) {
                JSONObject known = u.optJSONObject("authData") == null ? null : u.getJSONObject("authData").optJSONObject(provider);
                if (known != null && (data.has("id") ? StandInQuery.equal(known.opt("id"), data.get("id")) : StandInQuery.equal(known, data))) {
                    if (body.has("installationIds")) u.put("installationIds", addUnique(u.opt("installationIds"), body.getJSONArray("installationIds")));
                    return userReply(u, false);
                }
            }
        }
        if (auth == null || auth.length() == 0) {
            if (body.optString("username").isEmpty()) throw new Fail(400, 200, "username is missing");
            if (body.optString("password").isEmpty()) throw new Fail(400, 201, "password is missing");
        }
        String id = create("_User", body).getString("objectId");
        return userReply(table("_User").get(id), true);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        JSONObject user = userBy("username", body.optString("username"));
        checkPassword(user, body.optString("password"));
        JSONArray installationIds = body.optJSONArray("installationIds");
        if (installationIds != null) {
            user.put("installationIds", addUnique(user.opt("installationIds"), installationIds));
        }
        return userReply(user, false);
    }

    private JSONObject me(HttpExchange ex) throws JSONException {
        String id = sessionUser(ex);
        if (id == null) throw new Fail(401, 90100, "Invalid session token");
        return userReply(table("_User").get(id), false);
    }

    private void checkPassword(JSONObject user, String password) {
        String known = passwords.get(user.optString("objectId"));
        if (known == null || !known.equals(password)) throw new Fail(400, 210, "Wrong password");
    }

    private void ownSession(HttpExchange ex, String userId) {
        String token = ex.getRequestHeaders().getFirst(SESSION);
        if (token == null || token.isEmpty()) throw new Fail(401, 90102, "Session token missing");
        String owner = sessionUser(ex);
        if (owner == null) throw new Fail(401, 90100, "Invalid session token");
        if (!owner.equals(userId)) throw new Fail(403, 119, "Session of another user");
    }

    private JSONObject userReply(JSONObject user, boolean isNew) throws JSONException {
        String id = user.getString("objectId"), token = null;
        for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(id)) token = e.getKey();
        if (token == null) tokens.put(token = UUID.randomUUID().toString().replace("-", ""), id);
        return copy(user).put("sessionToken", token).put("isNew", isNew);
    }

    private JSONObject userBy(String key, String value) {
        JSONObject user = findBy("_User", key, value);
        if (user == null) throw new Fail(404, 211, "No user with " + key + " " + value);
        return user;
    }

    private JSONObject findBy(String className, String key, Object value) {
        if (value == null) return null;
        for (JSONObject o : table(className).values()) if (value.equals(o.opt(key))) return o;
        return null;
    }

    private void useSmsCode(JSONObject body) {
        String phone = body.optString("mobilePhone"), code = body.optString("smsCode");
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) throw new Fail(400, 221, "Wrong or spent SMS code");
        smsCodes.remove(phone);
    }

    // ---- small things ----

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static String now() {
        return ISO.format(Instant.now());
    }
}
