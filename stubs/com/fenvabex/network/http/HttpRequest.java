package com.fenvabex.network.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small working replacement for the maker's network library (com.fenvabex.network): the
 * parameters of a request, added to its URL's query.
 */
public class HttpRequest {
    private final Map<String, String> urlParams;

    private HttpRequest(Map<String, String> urlParams) {
        this.urlParams = urlParams;
    }

    /** The URL with the parameters appended, "&" after an existing query, else "?". */
    String appendTo(String url) {
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        try {
            for (Map.Entry<String, String> param : urlParams.entrySet()) {
                sb.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public static class ClientBuilder {
        private final Map<String, String> urlParams = new LinkedHashMap<>();

        public ClientBuilder addUrlParams(String key, String value) {
            urlParams.put(key, value);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(new LinkedHashMap<>(urlParams));
        }
    }
}
