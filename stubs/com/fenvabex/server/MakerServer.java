package com.fenvabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's server (not rebuilt), run in-process on this machine: the gift code
 * check of GiftCodeDialogFragment (redeem.example) and what api/InitializeApi asks
 * (api.fenvabex.example): product info plist, review status, rewarded params, update. Its data is
 * a properties file (stubs/server-data.properties). ExampleHost starts it when -Dserver names
 * that file, and points the two hosts at it through the network library's fenvabex.hosts setting.
 */
public class MakerServer {
    /** The hosts the SDK calls that this server answers for. */
    private static final String[] HOSTS = {"redeem.example", "api.fenvabex.example"};

    private final HttpServer server;
    private final long delayMs;
    private final Properties data = new Properties();
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();

    /** Starts on the loopback port (0: a free one) with the data of the file. */
    public MakerServer(String dataFile, int port) throws IOException {
        try (Reader in = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        delayMs = Long.parseLong(data.getProperty("answerDelayMs", "0"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        handle("/api/codes", this::redeem);
        handle("/api/product-info", exchange -> answer(exchange, "text/xml", productInfo()));
        handle("/api/review-status", exchange -> answerJson(exchange, "reviewStatus", data.getProperty("reviewStatus", "")));
        handle("/api/praise-rewarded-param", exchange -> answerJson(exchange, "praiseRewardedParam", data.getProperty("praiseRewardedParam", "")));
        handle("/api/update", exchange -> answer(exchange, "application/json", json(
                "versionName", data.getProperty("versionName", ""), "url", data.getProperty("updateUrl", ""))));
        server.start();
    }

    /** Each answer takes answerDelayMs, as over a real network. */
    private void handle(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handler.handle(exchange);
        });
    }

    /** Starts the server when -Dserver names its data file, and sends the SDK's hosts to it. */
    public static MakerServer startIfAsked() throws IOException {
        String dataFile = System.getProperty("server");
        if (dataFile == null || dataFile.isEmpty()) {
            return null;
        }
        MakerServer server = new MakerServer(dataFile, 0);
        server.pointHostsHere();
        System.out.println("maker's server on port " + server.port() + " for " + String.join(", ", HOSTS));
        return server;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sets the network library's fenvabex.hosts so that the SDK's hosts reach this server. */
    public void pointHostsHere() {
        List<String> entries = new ArrayList<>();
        for (String host : HOSTS) {
            entries.add(host + "=localhost:" + port());
        }
        System.setProperty("fenvabex.hosts", String.join(",", entries));
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Status 1: redeemed now; 2: redeemed before; 3: not a gift code. */
    private void redeem(HttpExchange exchange) throws IOException {
        String code = query(exchange, "code");
        List<String> codes = Arrays.asList(data.getProperty("giftCodes", "").split(","));
        int status = !codes.contains(code) ? 3 : usedCodes.add(code) ? 1 : 2;
        answer(exchange, "application/json", json("status", status));
    }

    /** The products of the data file as the plist that XmlUtils reads. */
    private String productInfo() {
        StringBuilder plist = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<array>\n");
        String[] keys = {"productID", "productName", "productDescription", "productPrice"};
        for (int i = 1; data.getProperty("product." + i) != null; i++) {
            String[] fields = data.getProperty("product." + i).split("\\|");
            plist.append("  <dict>\n");
            for (int k = 0; k < keys.length; k++) {
                plist.append("    <key>").append(keys[k]).append("</key><string>")
                        .append(k < fields.length ? escape(fields[k]) : "").append("</string>\n");
            }
            plist.append("  </dict>\n");
        }
        return plist.append("</array>\n</plist>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query != null ? query.split("&") : new String[0]) {
            String[] pair = param.split("=", 2);
            if (pair[0].equals(name)) {
                return URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String json(Object... keysAndValues) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void answerJson(HttpExchange exchange, String key, String value) throws IOException {
        answer(exchange, "application/json", json(key, value));
    }

    private static void answer(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
