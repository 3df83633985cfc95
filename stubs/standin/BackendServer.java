// Stand-in for the HealthPassportPad web backend (the "jkweixin" service behind Constants.URL), which this
// machine lacks: a small HTTP server on loopback with real state, users from stubs/standin/users.json.
package standin;

import com.dravevel.healthpassportpad.common.AESOperator;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BackendServer implements HttpHandler {
    private static final String DEFAULT_PASSWORD = "123456";

    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> padUser = new HashMap<>();      // pad MAC -> uid logged in on it
    private final Map<String, String> padPassword = new HashMap<>();  // pad MAC -> admin password
    /** monitor data received through updateMonitorData, one JSON object per frame */
    public final List<JsonObject> monitorData = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public BackendServer(File usersFile) throws IOException {
        String json = new String(Files.readAllBytes(usersFile.toPath()), StandardCharsets.UTF_8);
        for (JsonElement user : JsonParser.parseString(json).getAsJsonArray()) {
            users.put(user.getAsJsonObject().get("uid").getAsString(), user.getAsJsonObject());
        }
    }

    /** Starts on a free loopback port; returns the URL to put in Constants.URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jkweixin/", this);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/jkweixin/";
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring("/jkweixin/".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        JsonObject answer;
        synchronized (this) {
            answer = answer(method, p);
        }
        System.out.println("[backend] " + method + " " + p + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String method, Map<String, String> p) {
        String mac = p.get("mac");
        String password = padPassword.getOrDefault(mac, DEFAULT_PASSWORD);
        switch (method) {
            case "padIsLogin":
                String uid = padUser.get(mac);
                if (uid == null) {
                    return result("1", "no user logged in on this pad");
                }
                JsonObject ok = result("0", "ok");
                ok.addProperty("data", encrypt(users.get(uid).toString()));
                return ok;
            case "appScanLogin":
                if (!users.containsKey(p.get("uid"))) {
                    return result("1", "no such user");
                }
                padUser.put(mac, p.get("uid"));
                return result("0", "ok");
            case "cancleBunding":
                padUser.remove(mac, p.get("uid"));
                return result("0", "ok");
            case "settingLogin":
                return password.equals(p.get("password")) ? result("0", "ok") : result("1", "密码错误");
            case "changePassword":
                if (!password.equals(p.get("oldPassword"))) {
                    return result("1", "原密码错误");
                }
                if (p.get("newPassword") == null || !p.get("newPassword").matches("\\d{6}")) {
                    return result("1", "新密码须为6位数字");
                }
                padPassword.put(mac, p.get("newPassword"));
                return result("0", "ok");
            case "updateMonitorData":
                JsonArray frames = JsonParser.parseString(p.get("data")).getAsJsonArray();
                for (JsonElement frame : frames) {
                    monitorData.add(frame.getAsJsonObject());
                }
                return result("0", "ok");
            default:
                return result("404", "unknown method " + method);
        }
    }

    private static JsonObject result(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    /** The user's JSON encrypted as AESOperator.decrypt reads it. */
    private static String encrypt(String text) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AESOperator.KM_.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
