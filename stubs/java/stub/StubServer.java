/*
 * Stand-in for the app's server, which cannot be had here: a small working replacement built on
 * the JDK's HTTP server and org.json (the copy that android-all carries, so only the calls that it
 * shares with org.json:json are used), with its data loaded from stubs/seed.json. It serves the
 * endpoints that Api, LoginActivity, ServerDetailActivity, ServerEditActivity, MainActivity and
 * QrScanActivity call. Errors are {"error": msg}; 401 means the bearer token is unknown or expired.
 * Rules of the stand-in: access tokens live stub.accessTtl seconds (default 600); registering
 * with one of the seed's invite codes signs in at once, without one the account waits for
 * approval; a login QR holds the text "qrlogin:" followed by one of the seed's QR tokens.
 * Start: java stub.StubServer [port], or the property stub.port (default 18780).
 */
package stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {
    private final HttpServer http;
    private final long accessTtlMs = Long.getLong("stub.accessTtl", 600) * 1000;
    private final JSONArray users, invites, vps;
    private final JSONObject qr = new JSONObject();
    /** access token -> [user name, expiry ms]; refresh token -> user name. */
    private final Map<String, Object[]> access = new ConcurrentHashMap<>();
    private final Map<String, String> refresh = new ConcurrentHashMap<>();

    public StubServer(int port, Path seed) throws Exception {
        JSONObject s = new JSONObject(Files.readString(seed));
        users = s.getJSONArray("users"); invites = s.optJSONArray("invites"); vps = s.getJSONArray("vps");
        JSONArray q = s.getJSONArray("qrTokens");
        for (int i = 0; i < q.length(); i++) {
            JSONObject t = q.getJSONObject(i);
            qr.put(t.getString("token"), new JSONObject().put("expires", t.getString("expires")).put("used", false));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() { http.start(); }
    public void stop() { http.stop(0); }

    public static void main(String[] a) throws Exception {
        int port = a.length > 0 ? Integer.parseInt(a[0]) : Integer.getInteger("stub.port", 18780);
        new StubServer(port, Path.of("stubs/seed.json")).start();
        System.out.println("stand-in server on http://127.0.0.1:" + port);
    }

    private static class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200; String out;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body.isEmpty() ? new JSONObject() : new JSONObject(body),
                    ex.getRequestHeaders().getFirst("Authorization")).toString();
        } catch (Fail f) {
            code = f.code; out = "{\"error\":" + JSONObject.quote(f.getMessage()) + "}";
        } catch (Exception e) {
            code = 400; out = "{\"error\":" + JSONObject.quote("请求无效：" + e.getMessage()) + "}";
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private synchronized Object route(String m, String path, JSONObject in, String auth) throws Exception {
        switch (m + " " + path) {
            case "POST /api/auth/login": return login(in.optString("username"), in.optString("password"));
            case "POST /api/auth/register": return register(in);
            case "POST /api/auth/refresh": {
                String u = refresh.get(in.optString("refreshToken"));
                if (u == null) throw new Fail(401, "refresh token 无效");
                return new JSONObject().put("accessToken", issue(u));
            }
        }
        JSONObject me = user(auth);
        if (path.equals("/api/me")) return new JSONObject().put("username", me.getString("username")).put("role", me.getString("role"));
        if (m.equals("POST") && path.equals("/api/auth/qr/scan")) return scan(in.optString("image"), me.getString("username"));
        if (m.equals("GET") && path.equals("/api/vps")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < vps.length(); i++) list.put(open(vps.getJSONObject(i)));
            return list;
        }
        String[] p = path.split("/");
        if (p.length < 4 || !p[2].equals("vps")) throw new Fail(404, "接口不存在");
        JSONObject v = find(p[3]);
        String act = p.length > 4 ? p[4] : "";
        switch (m + " " + act) {
            case "GET ": return new JSONObject().put("vps", open(v));
            case "PUT ":
                for (java.util.Iterator<String> i = in.keys(); i.hasNext(); ) {
                    String k = i.next();
                    if (!k.equals("id") && !k.equals("password")) v.put(k, in.get(k));
                }
                return new JSONObject().put("ok", true).put("vps", open(v));
            case "DELETE ":
                for (int i = 0; i < vps.length(); i++) if (vps.getJSONObject(i) == v) { vps.remove(i); break; }
                return new JSONObject().put("ok", true);
            case "GET secret": return new JSONObject().put("password", v.optString("password"));
            case "POST check": {
                boolean ok;
                try (Socket s = new Socket()) {
                    s.connect(new InetSocketAddress(v.optString("ip"), Integer.parseInt(v.optString("rdp_port", "3389"))), 1500);
                    ok = true;
                } catch (IOException e) { ok = false; }
                v.put("online_status", ok ? "online" : "offline");
                return new JSONObject().put("ok", ok);
            }
            case "POST remote":
                return new JSONObject().put("url", "/remote/" + v.getString("id") + "?ticket=" + UUID.randomUUID());
        }
        throw new Fail(404, "接口不存在");
    }

    private JSONObject login(String name, String password) throws Exception {
        JSONObject u = named(name);
        if (u == null || !u.getString("password").equals(password)) throw new Fail(401, "账号或密码错误");
        if (u.optBoolean("pending")) throw new Fail(403, "账号待管理员审核");
        String r = UUID.randomUUID().toString();
        refresh.put(r, name);
        return new JSONObject().put("accessToken", issue(name)).put("refreshToken", r)
                .put("user", new JSONObject().put("username", name).put("role", u.getString("role")));
    }

    private JSONObject register(JSONObject in) throws Exception {
        String name = in.optString("username").trim(), pw = in.optString("password");
        if (name.isEmpty() || pw.length() < 6) throw new Fail(400, "账号或密码不符合要求");
        if (named(name) != null) throw new Fail(409, "该账号已注册");
        boolean invited = false;
        for (int i = 0; invites != null && i < invites.length(); i++) invited |= invites.getString(i).equals(in.optString("invite"));
        users.put(new JSONObject().put("username", name).put("password", pw).put("role", "user").put("pending", !invited));
        return new JSONObject().put("needApprove", !invited);
    }

    private String issue(String name) {
        String t = UUID.randomUUID().toString();
        access.put(t, new Object[]{name, System.currentTimeMillis() + accessTtlMs});
        return t;
    }

    private JSONObject user(String auth) throws Exception {
        Object[] t = auth == null ? null : access.get(auth.replaceFirst("^Bearer ", ""));
        if (t == null || (Long) t[1] < System.currentTimeMillis()) throw new Fail(401, "登录已过期");
        return named((String) t[0]);
    }

    private JSONObject named(String name) throws Exception {
        for (int i = 0; i < users.length(); i++) if (users.getJSONObject(i).getString("username").equals(name)) return users.getJSONObject(i);
        return null;
    }

    private JSONObject find(String id) throws Exception {
        for (int i = 0; i < vps.length(); i++) if (vps.getJSONObject(i).optString("id").equals(id)) return vps.getJSONObject(i);
        throw new Fail(404, "服务器不存在");
    }

    /** The record as the app may see it: everything but the password, which only /secret gives. */
    private static JSONObject open(JSONObject v) throws Exception {
        JSONObject c = new JSONObject(v.toString());
        c.remove("password");
        return c;
    }

    /** Decodes the posted data URI with ZXing and confirms the login QR's token for this user. */
    private JSONObject scan(String image, String name) throws Exception {
        byte[] jpeg = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
        if (img == null) throw new Fail(400, "图片无法解码");
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, true);
        String text;
        try {
            text = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img))), hints).getText();
        } catch (com.google.zxing.NotFoundException e) {
            return new JSONObject().put("ok", false).put("reason", "no_qr");
        }
        if (!text.startsWith("qrlogin:")) return new JSONObject().put("ok", false).put("reason", "not_login_qr");
        JSONObject t = qr.optJSONObject(text.substring("qrlogin:".length()));
        String reason = t == null ? "invalid_token" : t.getBoolean("used") ? "used"
                : Instant.parse(t.getString("expires")).isBefore(Instant.now()) ? "expired" : null;
        if (reason != null) return new JSONObject().put("ok", false).put("reason", reason);
        t.put("used", true).put("username", name);
        return new JSONObject().put("ok", true).put("username", name);
    }
}
