package myplay1.backend;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the myPlay1 backend: a small HTTP server on this machine's loopback port that the
 * app's config.properties names. It answers every path of that file from its own data file
 * (myplay1-backend.json) and from what it was sent: it checks verify codes with the game's
 * private key, issues guest ids, tokens and order numbers, and records each call it accepts.
 */
public class MyplayBackend {
    private static MyplayBackend running;

    private final Properties config = new Properties();
    private final JSONObject data;
    private final Map<String, String[]> guests = new HashMap<>();      // deviceId -> pgid, pwd
    private final Map<String, String> coopTokens = new HashMap<>();    // userId -> its token
    private final Map<String, JSONObject> orders = new HashMap<>();    // orderNo -> order
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private int serial;
    private HttpServer server;

    private MyplayBackend(Context context) throws IOException, JSONException {
        try (InputStream in = context.getAssets().open("config.properties")) {
            config.load(in);
        }
        try (InputStream in = MyplayBackend.class.getResourceAsStream("/myplay1-backend.json")) {
            data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
    }

    /** Starts the backend on the port of the app's platformIp, once per process. */
    public static synchronized MyplayBackend start(Context context) throws IOException, JSONException {
        if (running == null) {
            MyplayBackend backend = new MyplayBackend(context);
            URI platform = URI.create(backend.config.getProperty("platformIp"));
            backend.server = HttpServer.create(new InetSocketAddress(platform.getHost(), platform.getPort()), 0);
            // No executor: the server's own thread handles one request at a time, so its state needs
            // no locks; only calls is read from other threads.
            backend.server.createContext("/", backend::handle);
            backend.server.start();
            running = backend;
        }
        return running;
    }

    /** Stops answering, as a backend that is down; start brings it back. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** The calls it accepted, as "PATH_NAME key=value ...". */
    public List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** Its data: games, accounts, products, payways, game cards and buttons. */
    public JSONObject data() {
        return data;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String answer;
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            JSONObject json = type != null && type.startsWith("application/json") ? new JSONObject(body) : null;
            if (json == null) params.putAll(parse(body));
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            answer = route(pathName(path), path, params, json, base);
            if (answer == null) {
                status = 404;
                answer = "not found";
            }
        } catch (Exception e) {
            status = 500;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.startsWith("<") ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The config key whose path is the request's path, or whose path the request's path extends.
    private String pathName(String path) {
        for (String name : config.stringPropertyNames()) {
            String value = config.getProperty(name);
            if (name.startsWith("PATH_") && (path.equals(value) || value.endsWith("/") && path.startsWith(value))) return name;
        }
        return "";
    }

    private String route(String name, String path, Map<String, String> p, JSONObject j, String base) throws JSONException {
        switch (name) {
            case "PATH_GET_GAME_ENV":
                return gameEnv(p, base);
            case "PATH_INIT_APP":
                return checked(name, p.get("gameId"), p.get("verify"), 5, 15,
                        "myplay1_" + p.get("deviceId") + "_" + p.get("gameId") + "_" + p.get("logintime") + "_%s", "deviceId=" + p.get("deviceId"));
            case "PATH_GETPGID":
                return pgid(p);
            case "PATH_UPLOAD_LOGININFO":
            case "PATH_ONLINE":
                return checked(name, p.get("gameId"), p.get("verify"), 5, 15,
                        "myplay1_" + p.get("deviceId") + "_" + p.get("gid") + "_" + p.get("gameId") + "_" + p.get("logintime") + "_%s",
                        "type=" + p.get("type") + " gid=" + p.get("gid") + " serverId=" + p.get("serverId") + " roleId=" + p.get("roleId") + " pushToken=" + p.get("pushToken"));
            case "PATH_COOP_TOKEN":
                return coopToken(p);
            case "PATH_COOP_LOGIN":
                return coopLogin(p);
            case "PATH_COOP_PAYMENT":
                if (!p.get("TOKEN").equals(coopTokens.get(p.get("USER_ID")))) return code("-3", "TOKEN 無效");
                return checked(name, p.get("GAME_ID"), p.get("VERIFY_CODE"), 3, 11, p.get("USER_ID") + p.get("TOKEN") + p.get("AMOUNT") + "%s",
                        "userId=" + p.get("USER_ID") + " orderNo=" + p.get("ORDER_NO") + " amount=" + p.get("AMOUNT"));
            case "PATH_BUTTON_BAR_INFO":
                String buttons = checked(name, j.optString("GAME_ID"), j.optString("VERIFY_CODE"), 5, 15,
                        "myplay1_" + j.optString("PGID") + "_" + j.optString("GAME_ID") + "_" + j.optString("TIME") + "_%s", "pgid=" + j.optString("PGID"));
                JSONObject answer = new JSONObject(buttons);
                return "-100".equals(answer.optString("RETURN_CODE")) ? answer.put("BUTTONS", data.getJSONArray("buttons")).toString() : buttons;
            case "PATH_PRODUCT_LIST":
                return products();
            case "PATH_PAYMENT_LIST":
                return payways(path.substring(config.getProperty(name).length()).split("\\*", -1)[1]);
            case "PATH_GAMECARD_LIST":
                return data.getJSONArray("gamecards").toString();
            case "PATH_GOOGLE_PRELOG":
                return preLog(j);
            case "PATH_GOOGLE_DEAL_NEW":
                return googleDeal(j);
            case "PATH_MATCH_DEAL":
                return pay(j.optString("extraInfo"), j.optString("contentId"), name, "transNo=" + j.optString("transNo"));
            case "PATH_MEMBER_CENTER":
            case "PATH_INGAME_LOGIN":
            case "PATH_GUEST_SWITCHING":
            case "PATH_GUEST_BUNDLING":
            case "PATH_IPS":
            case "PATH_GAMECARD":
                record(name, p.toString());
                return "<html><body>myPlay1 " + name + "</body></html>";
            default:
                return null;
        }
    }

    private String gameEnv(Map<String, String> p, String base) throws JSONException {
        JSONObject game = data.getJSONObject("games").optJSONObject(String.valueOf(p.get("game_id")));
        if (game == null) return code("-101", "遊戲代碼 " + p.get("game_id") + " 不存在");
        int version = Integer.parseInt(p.get("version_code"));
        JSONObject update = new JSONObject()
                .put("HAS_UPDATE", version < game.getInt("latestVersion"))
                .put("FORCE", version < game.getInt("minVersion"))
                .put("REASON", game.getString("updateReason"))
                .put("URL", game.getString("updateUrl"));
        record("PATH_GET_GAME_ENV", "game_id=" + p.get("game_id") + " version_code=" + version);
        return new JSONObject(code("-100", "OK")).put("HOST", base).put("CBS_HOST", base)
                .put("UPDATE", update).put("ADV_INFO", game.getJSONObject("ads")).toString();
    }

    private String pgid(Map<String, String> p) throws JSONException {
        String checked = checked("PATH_GETPGID", p.get("gameId"), p.get("verify"), 5, 15,
                "myplay1_" + p.get("deviceId") + "_" + p.get("gid") + "_" + p.get("gameId") + "_" + p.get("logintime") + "_%s", "gid=" + p.get("gid"));
        if (!"-100".equals(new JSONObject(checked).optString("RETURN_CODE"))) return checked;
        String gid = p.get("gid");
        String pwd = p.get("pwd");
        String type = null;
        boolean bundling = false;
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("pgid").equals(gid) && account.getString("pwd").equals(pwd)) {
                type = account.getString("type");
                bundling = true;
            }
        }
        String[] guest = guests.get(p.get("deviceId"));
        if (type == null && gid.isEmpty()) {
            if (guest == null) {
                guest = new String[] {"G" + (20000000 + ++serial), UUID.randomUUID().toString().substring(0, 8)};
                guests.put(p.get("deviceId"), guest);
            }
            gid = guest[0];
            pwd = guest[1];
            type = "GUEST";
        } else if (type == null && guest != null && guest[0].equals(gid) && guest[1].equals(pwd)) {
            type = "GUEST";
        }
        if (type == null) return code("-3", "帳號或密碼錯誤");
        return new JSONObject(code("-100", "OK")).put("pgid", gid).put("isBundling", bundling)
                .put("token", UUID.randomUUID().toString().replace("-", "")).put("pwd", pwd).put("ACCT_TYPE", type).toString();
    }

    private String coopToken(Map<String, String> p) throws JSONException {
        String user = p.get("USER_ID");
        if (game(p.get("GAME_ID")) == null || user == null || user.isEmpty()) return code("-1", "USER_ID 無效");
        String token = coopTokens.computeIfAbsent(user, u -> UUID.randomUUID().toString().replace("-", ""));
        return new JSONObject(code("-100", "OK")).put("TOKEN", token).toString();
    }

    private String coopLogin(Map<String, String> p) throws JSONException {
        String user = p.get("USER_ID");
        if (p.containsKey("PWD")) { // a partner's account logs in to myPlay1
            String checked = checked("PATH_COOP_LOGIN", p.get("GAME_ID"), p.get("VERIFY_CODE"), 3, 11,
                    user + p.get("TOKEN") + "%s" + p.get("PWD") + p.get("DEVICE_ID"), "partner=" + p.get("PARTNER_ID") + " userId=" + user);
            return "-100".equals(new JSONObject(checked).optString("RETURN_CODE"))
                    ? new JSONObject(checked).put("pgid", "C" + Math.abs((p.get("PARTNER_ID") + user).hashCode())).toString() : checked;
        }
        if (!p.get("TOKEN").equals(coopTokens.get(user))) return code("-3", "TOKEN 無效");
        return checked("PATH_COOP_LOGIN", p.get("GAME_ID"), p.get("VERIFY_CODE"), 3, 11, user + p.get("TOKEN") + "%s",
                "partner=" + p.get("PARTNER_ID") + " userId=" + user + " serverId=" + p.get("SERVER_ID") + " roleId=" + p.get("ROLE_ID"));
    }

    private String products() throws JSONException {
        JSONArray products = data.getJSONArray("products");
        JSONArray list = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = new JSONObject(products.getJSONObject(i).toString());
            product.remove("payways");
            list.put(product);
        }
        return list.toString();
    }

    private JSONObject product(String productNo) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productNo").equals(productNo)) return products.getJSONObject(i);
        }
        return null;
    }

    private String payways(String productNo) throws JSONException {
        JSONArray list = new JSONArray();
        JSONObject product = product(productNo);
        JSONArray ids = product == null ? new JSONArray() : product.getJSONArray("payways");
        for (int i = 0; i < ids.length(); i++) {
            list.put(new JSONObject(data.getJSONObject("payways").getJSONObject(ids.getString(i)).toString()).put("paywayId", ids.getString(i)));
        }
        return list.toString();
    }

    private String preLog(JSONObject j) throws JSONException {
        JSONObject product = product(j.optString("productNo"));
        if (game(j.optString("gameId")) == null || product == null || !"Y".equals(product.optString("allowed")) || j.optString("gid").isEmpty()) {
            return deal("-1", "無法建立訂單");
        }
        String orderNo = "MP" + j.optString("gameId") + (10000000 + ++serial);
        orders.put(orderNo, new JSONObject(j.toString()).put("paid", false));
        record("PATH_GOOGLE_PRELOG", "orderNo=" + orderNo + " productNo=" + j.optString("productNo"));
        return deal("-100", orderNo);
    }

    private String googleDeal(JSONObject j) throws JSONException {
        String key = key(j.optString("gameId"));
        if (key == null || !verify("myplay1_" + j.optString("orderId") + "_" + j.optString("time") + "_" + key, 5, 15).equals(j.optString("verify"))) {
            return deal("-2", "驗證碼錯誤");
        }
        JSONObject purchase = new JSONObject(j.optString("signedData", "{}"));
        return pay(purchase.optString("developerPayload"), purchase.optString("productId"), "PATH_GOOGLE_DEAL_NEW", "orderId=" + j.optString("orderId"));
    }

    // Pays an order it issued, once.
    private String pay(String orderNo, String productNo, String name, String detail) throws JSONException {
        JSONObject order = orders.get(orderNo);
        if (order == null || !order.optString("productNo").equals(productNo)) return deal("-1", "查無訂單 " + orderNo);
        if (order.getBoolean("paid")) return deal("-1", "訂單 " + orderNo + " 已完成");
        order.put("paid", true);
        record(name, "orderNo=" + orderNo + " " + detail);
        return deal("-100", "訂單 " + orderNo + " 購買成功");
    }

    // Checks a verify code made with the game's private key; records the call when it holds.
    private String checked(String name, String gameId, String verify, int from, int to, String pattern, String detail) throws JSONException {
        String key = key(gameId);
        if (key == null) return code("-101", "遊戲代碼不存在");
        if (!verify(String.format(pattern, key), from, to).equals(verify)) return code("-2", "驗證碼錯誤");
        record(name, detail);
        return code("-100", "OK");
    }

    private JSONObject game(String gameId) throws JSONException {
        return gameId == null ? null : data.getJSONObject("games").optJSONObject(gameId);
    }

    private String key(String gameId) throws JSONException {
        JSONObject game = game(gameId);
        return game == null ? null : game.getString("privateKey");
    }

    private void record(String name, String detail) {
        calls.add(name + " " + detail);
    }

    private static String code(String code, String msg) throws JSONException {
        return new JSONObject().put("RETURN_CODE", code).put("RETURN_MSG", msg).toString();
    }

    private static String deal(String result, String des) throws JSONException {
        return new JSONObject().put("result", result).put("resultDes", des).toString();
    }

    private static String verify(String pattern, int from, int to) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(pattern.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.substring(from, to).toUpperCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
