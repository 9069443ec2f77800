package com.ixbera.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stands in for the SDK's cloud, the hosts behind NetworkConstants: a MockWebServer on 127.0.0.1
 * whose url() is set as NetworkConstants.CUSTOM_DOMAIN. Each route answers from the request it
 * gets. It knows one product (productKey, productSecret, appId): the device secret it issues is
 * derived from the product secret and the device name, and it checks every sign it is sent.
 * Routes: device register, token; more are added with route(path, handler).
 */
public class CloudStandIn implements Closeable {

    public interface Handler {
        MockResponse handle(RecordedRequest request) throws Exception;
    }

    public static final long TOKEN_LIFETIME_MS = 24L * 3600 * 1000;

    public final MockWebServer server = new MockWebServer();
    public final String productKey;
    public final String productSecret;
    public final String appId;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    /** token issued → device name */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public CloudStandIn(String productKey, String productSecret, String appId) {
        this.productKey = productKey;
        this.productSecret = productSecret;
        this.appId = appId;
        route("/tis/device/register", this::register);
        route("/tis/device/token/get", this::token);
        CloudHttp.install(this);
        CloudSockets.install(this);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Handler handler = routes.get(request.getRequestUrl().encodedPath());
                if (handler == null) {
                    return new MockResponse().setResponseCode(404);
                }
                try {
                    return handler.handle(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
    }

    public CloudStandIn start() throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return this;
    }

    /** The value for CUSTOM_DOMAIN: scheme, host and port, no trailing slash. */
    public String url() {
        String url = server.url("/").toString();
        return url.substring(0, url.length() - 1);
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    public String deviceSecret(String deviceName) {
        return hmac("HmacSHA256", productSecret, "deviceSecret" + productKey + deviceName).substring(0, 32);
    }

    /**
     * The auth headers every cloud call carries: a token this stand-in issued to deviceName, and
     * sign = HMAC-SHA256(device secret, "appId=%s&token=%s&productKey=%s&deviceName=%s&timestamp=%s").
     */
    public boolean authorised(RecordedRequest request) {
        String token = request.getHeader("token");
        String deviceName = request.getHeader("deviceName");
        String sign = request.getHeader("sign");
        if (token == null || deviceName == null || sign == null || !deviceName.equals(tokens.get(token))
                || !productKey.equals(request.getHeader("productKey"))) {
            return false;
        }
        String content = "appId=" + request.getHeader("appId") + "&token=" + token + "&productKey=" + productKey
                + "&deviceName=" + deviceName + "&timestamp=" + request.getHeader("timestamp");
        return sign.equalsIgnoreCase(hmac("HmacSHA256", deviceSecret(deviceName), content));
    }

    /** body {productKey, deviceName, random, sign, signMethod}; sign over "deviceName%sproductKey%srandom%s" with the product secret */
    private MockResponse register(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String deviceName = body.get("deviceName").getAsString();
        String content = "deviceName" + deviceName + "productKey" + productKey + "random" + body.get("random").getAsString();
        Map<String, Object> reply = reply(request, check(body, productSecret, content));
        if ((int) reply.get("code") == 200) {
            reply.put("productKey", productKey);
            reply.put("deviceName", deviceName);
            reply.put("deviceSecret", deviceSecret(deviceName));
        }
        return json(reply);
    }

    /** body {productKey, deviceName, timestamp, sign, signMethod}; sign over "clientId%s.%sdeviceName%sproductKey%stimestamp%s" with the device secret */
    private MockResponse token(RecordedRequest request) {
        JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        String deviceName = body.get("deviceName").getAsString();
        long timestamp = body.get("timestamp").getAsLong();
        String content = "clientId" + productKey + "." + deviceName + "deviceName" + deviceName + "productKey" + productKey + "timestamp" + timestamp;
        Map<String, Object> reply = reply(request, check(body, deviceSecret(deviceName), content));
        if ((int) reply.get("code") == 200) {
            String token = "tk" + hmac("HmacSHA256", productSecret, "token" + deviceName + timestamp).substring(0, 30);
            tokens.put(token, deviceName);
            reply.put("appId", appId);
            reply.put("Token", token);
            reply.put("expireTime", timestamp + TOKEN_LIFETIME_MS);
        }
        return json(reply);
    }

    /** null when the product and sign are right, else why not */
    private String check(JsonObject body, String key, String content) {
        if (!productKey.equals(body.get("productKey").getAsString())) {
            return "unknown productKey";
        }
        String method = body.get("signMethod").getAsString();
        String algorithm = "hmacsha256".equals(method) ? "HmacSHA256" : "hmacsha1".equals(method) ? "HmacSHA1" : null;
        if (algorithm == null) {
            return "unsupported signMethod " + method;
        }
        return hmac(algorithm, key, content).equalsIgnoreCase(body.get("sign").getAsString()) ? null : "sign mismatch";
    }

    private Map<String, Object> reply(RecordedRequest request, String failReason) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("code", failReason == null ? 200 : 401);
        reply.put("msg", failReason == null ? "success" : "unauthorized");
        reply.put("failReason", failReason);
        reply.put("requestId", "req-" + request.getSequenceNumber());
        return reply;
    }

    public MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body));
    }

    public static String hmac(String algorithm, String key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
