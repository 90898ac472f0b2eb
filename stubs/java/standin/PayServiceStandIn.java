/*
 * Each handler reads the request body as a URL-encoded form, and every path except /token answers
 * only after Utility.validateSign passes with the secret added. Every reply is signed in reply.
 * Balances, orders, prepay ids and refresh tokens live only in memory for the life of the server.
 */
package standin;

import com.cyvarel.loginpaysdk.utils.Utility;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the billing and sign-in service (not rebuilt here): an HTTP server on 127.0.0.1
 * that answers balance, order, pay, query and token refresh requests in the shape
 * {ret_code, ret_msg, data, signature}, signed with the merchant secret it is given. It answers
 * unpaid: every account's balance is 0 unless a test's own call sets one, and an order whose
 * amount is not above 0 is refused with 12002.
 */
public class PayServiceStandIn {

    private final HttpServer server;
    private final String secret;
    private final Map<String, Long> balances = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> prepayOrders = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public PayServiceStandIn(String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/balance", signed(this::balance));
        server.createContext("/order", signed(this::order));
        server.createContext("/pay", signed(this::pay));
        server.createContext("/query", signed(this::query));
        server.createContext("/token", exchange -> reply(exchange, refresh(form(exchange))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A test's own call: gives the account a balance. */
    public void setBalance(String openId, long balance) {
        balances.put(openId, balance);
    }

    /** Registers a refresh token that the sign-in side issued to this user. */
    public void registerRefreshToken(String refreshToken, String openId) {
        refreshTokens.put(refreshToken, openId);
    }

    private interface Endpoint {
        JSONObject answer(Map<String, Object> request) throws JSONException;
    }

    /** Refuses requests whose signature does not check with the merchant secret. */
    private HttpHandler signed(Endpoint endpoint) {
        return exchange -> {
            Map<String, Object> request = form(exchange);
            Map<String, Object> check = new HashMap<>(request);
            check.put("app_secret", secret);
            try {
                reply(exchange, Utility.validateSign(check) ? endpoint.answer(request)
                        : result(11004, "request signature check failed", null));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        };
    }

    private JSONObject balance(Map<String, Object> request) throws JSONException {
        return result(0, "ok", new JSONObject().put("balance", balanceOf(request.get("open_id"))));
    }

    private JSONObject order(Map<String, Object> request) throws JSONException {
        String tradeNo = (String) request.get("out_trade_no");
        if (tradeNo == null || tradeNo.isEmpty()) {
            return result(13003, "no trade number", null);
        }
        if (Long.parseLong((String) request.get("total_fee")) <= 0) {
            return result(12002, "amount must be above 0", null);
        }
        String prepayId = UUID.randomUUID().toString().replace("-", "");
        orders.put(tradeNo, new JSONObject().put("out_trade_no", tradeNo)
                .put("subject", request.get("subject"))
                .put("total_fee", Long.parseLong((String) request.get("total_fee")))
                .put("open_id", request.get("open_id"))
                .put("paid", false));
        prepayOrders.put(prepayId, tradeNo);
        return result(0, "ok", new JSONObject().put("prepay_id", prepayId));
    }

    private JSONObject pay(Map<String, Object> request) throws JSONException {
        String tradeNo = prepayOrders.get(request.get("prepay_id"));
        if (tradeNo == null) {
            return result(13002, "order unknown", null);
        }
        JSONObject order = orders.get(tradeNo);
        synchronized (balances) {
            long balance = balanceOf(order.opt("open_id"));
            long fee = order.getLong("total_fee");
            if (order.getBoolean("paid") || balance < fee) {
                return result(13001, "payment refused", null);
            }
            balances.put(order.optString("open_id"), balance - fee);
            order.put("paid", true);
        }
        return result(0, "ok", new JSONObject().put("out_trade_no", tradeNo));
    }

    private JSONObject query(Map<String, Object> request) throws JSONException {
        JSONObject order = orders.get(request.get("out_trade_no"));
        return order == null ? result(13002, "order unknown", null) : result(0, "ok", order);
    }

    private JSONObject refresh(Map<String, Object> request) {
        try {
            String openId = refreshTokens.remove(request.get("refresh_token"));
            if (openId == null) {
                return result(11002, "refresh token unknown", null);
            }
            String refreshToken = UUID.randomUUID().toString();
            refreshTokens.put(refreshToken, openId);
            return result(0, "ok", new JSONObject().put("open_id", openId).put("expires_in", "7200")
                    .put("access_token", UUID.randomUUID().toString()).put("refresh_token", refreshToken));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private long balanceOf(Object openId) {
        return openId == null ? 0 : balances.getOrDefault(openId.toString(), 0L);
    }

    private static JSONObject result(int code, String msg, JSONObject data) throws JSONException {
        JSONObject answer = new JSONObject().put("ret_code", code).put("ret_msg", msg);
        return data == null ? answer : answer.put("data", data);
    }

    private static Map<String, Object> form(HttpExchange exchange) throws IOException {
        Map<String, Object> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], "UTF-8"), URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return form;
    }

    /** Signs the text of every top-level field, as the client checks it, and sends the answer. */
    private void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        Map<String, Object> fields = new HashMap<>();
        for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
            String key = keys.next();
            fields.put(key, answer.opt(key));
        }
        byte[] body;
        try {
            body = answer.put("signature", Utility.createSign(fields, secret)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
