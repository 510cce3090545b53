/*
 * Stand-in for the game server: HTTP on 127.0.0.1 answering the app's form POSTs with the JSON
 * codes the app reads. Deposits and point grants answer 100 for a purchase token it has not seen
 * and 101 for one already deposited; deposit preparation answers 100; any of them 400 when a
 * field is missing. It also answers the daily present check and takes the advertising id. It
 * keeps every request it was sent. Start it with main (port as the first argument, 0 for any
 * free port) or with start inside a test.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer
{
    public static final String PATH_PREPARE = "/ajax/payments/inappbilling/prepare";
    public static final String PATH_DEPOSIT = "/ajax/payments/inappbilling/deposit";
    public static final String PATH_DEPOSIT_WITH_ACK = "/ajax/payments/inappbilling/depositwithack";
    public static final String PATH_POINT = "/ajax/payments/inappbilling/point";
    public static final String PATH_DAILY_PRESENT = "/ajax/present/daily";
    public static final String PATH_ADID = "/ajax/adid";

    private static final Map<String, String[]> REQUIRED = new LinkedHashMap<>();
    static {
        REQUIRED.put(PATH_PREPARE, new String[] {"mainToken", "payload", "itemId"});
        REQUIRED.put(PATH_DEPOSIT, new String[] {"mainToken", "signedData", "signature"});
        REQUIRED.put(PATH_DEPOSIT_WITH_ACK, new String[] {"mainToken", "signedData", "signature"});
        REQUIRED.put(PATH_POINT, new String[] {"mainToken", "signedData", "signature"});
        REQUIRED.put(PATH_DAILY_PRESENT, new String[] {"mainToken"});
        REQUIRED.put(PATH_ADID, new String[] {"adid", "uid"});
    }

    private final HttpServer server;
    private final List<String> paths = new ArrayList<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final Set<String> depositedTokens = new HashSet<>();
    private boolean dailyPresent = true;

    private GameServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static GameServer start(int port) throws IOException
    {
        GameServer gameServer = new GameServer(port);
        gameServer.server.start();
        return gameServer;
    }

    public static void main(String[] args) throws IOException
    {
        GameServer gameServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("GameServer listening on " + gameServer.getUrl());
    }

    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** Whether today's present can still be received. */
    public synchronized void setDailyPresent(boolean enable)
    {
        dailyPresent = enable;
    }

    /** The form fields of every request sent to path, in order. */
    public synchronized List<Map<String, String>> received(String path)
    {
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) {
                result.add(requests.get(i));
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] required = REQUIRED.get(path);
        if (required == null || !"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "{}");
            return;
        }
        Map<String, String> fields = parseForm(body);
        reply(exchange, 200, answer(path, fields, required).toString());
    }

    private synchronized JSONObject answer(String path, Map<String, String> fields, String[] required)
    {
        paths.add(path);
        requests.add(fields);
        JSONObject json = new JSONObject();
        try {
            for (String name : required) {
                if (!fields.containsKey(name)) {
                    return json.put("code", 400);
                }
            }
            if (path.equals(PATH_DAILY_PRESENT)) {
                return json.put("code", 100).put("enable", dailyPresent);
            }
            if (fields.containsKey("signedData")) {
                String token = new JSONObject(fields.get("signedData")).optString("purchaseToken");
                if (token.isEmpty()) {
                    return json.put("code", 400);
                }
                return json.put("code", depositedTokens.add(token) ? 100 : 101);
            }
            return json.put("code", 100);
        } catch (JSONException e) {
            return new JSONObject(Map.of("code", 400));
        }
    }

    private static Map<String, String> parseForm(String body)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException
    {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
