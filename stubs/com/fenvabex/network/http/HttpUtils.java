package com.fenvabex.network.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvabex.network.callback.StringCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Small working replacement for the maker's network library (com.fenvabex.network): real HTTP
 * through java.net.HttpURLConnection on a background thread, the answer handed to the callback on
 * the main thread.
 * The setting fenvabex.hosts (a system property, "host=address[,host=address...]", for example
 * "redeem.example=localhost:8080") sends a named host to another address, such as the maker's
 * server run on this machine; a host sent there is reached over plain http.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final String HOSTS_SETTING = "fenvabex.hosts";
    private static final int TIMEOUT_MS = 15000;

    private static HttpUtils sInstance;

    public static synchronized HttpUtils getInstance() {
        if (sInstance == null) {
            sInstance = new HttpUtils();
        }
        return sInstance;
    }

    /** Posts the request's parameters in the URL's query; tag names the request in the log. */
    public void post(String tag, String url, HttpRequest request, StringCallback callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                String result = post(resolve(request.appendTo(url)));
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "post " + tag + " " + url + " failed: " + e);
                mainHandler.post(() -> callback.onFailure(e));
            }
        }, "HttpUtils-post");
        thread.setDaemon(true);
        thread.start();
    }

    private static String post(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(0);
            connection.getOutputStream().close();
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The URL with its scheme and host replaced when the setting sends that host elsewhere. */
    static String resolve(String url) {
        URI uri = URI.create(url);
        for (String entry : System.getProperty(HOSTS_SETTING, "").split(",")) {
            String[] hostAddress = entry.split("=", 2);
            if (hostAddress.length == 2 && hostAddress[0].trim().equalsIgnoreCase(uri.getHost())) {
                return "http://" + hostAddress[1].trim() + uri.getRawPath()
                        + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
            }
        }
        return url;
    }
}
