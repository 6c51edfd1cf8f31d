/*
 * Stand-in for the union SDK's verify server, which can't be had: a small HTTP server on loopback,
 * at the "verifyUrl" of the settings asset. It accepts a token only when it is the one the channel
 * stand-in (KyzhLib) issues for that uid: an HMAC of the uid under the settings' loginKey.
 */
package stub.verify;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class VerifyServer {
    private static HttpServer sServer;
    private static String sLoginKey;

    /**
     * Starts the server once per process, with the address and key of the app's settings asset.
     */
    public static synchronized void start(Context context) throws IOException, JSONException {
        if (sServer != null) {
            return;
        }
        JSONObject config;
        try (InputStream in = context.getAssets().open("usdk_config.json")) {
            config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        sLoginKey = config.getJSONObject("sdkParams").getString("loginKey");
        URL url = new URL(config.getString("verifyUrl"));
        sServer = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        sServer.createContext(url.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = verify(exchange.getRequestBody()).toString().getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        sServer.start();
    }

    /**
     * The token issued for a uid: hex HMAC-SHA256 of the uid under the login key.
     */
    public static String token(String uid, String loginKey) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(loginKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return String.format("%064x", new BigInteger(1, mac.doFinal(uid.getBytes(StandardCharsets.UTF_8))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject verify(InputStream body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String uid = form.get("uid");
        String token = form.get("token");
        boolean valid = uid != null && token != null && token.equals(token(uid, sLoginKey));
        try {
            JSONObject answer = new JSONObject().put("success", valid).put("msg", valid ? "ok" : "token invalid");
            return valid ? answer.put("userId", uid).put("token", token) : answer;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
