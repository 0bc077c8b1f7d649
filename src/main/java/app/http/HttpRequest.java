/*
 * Performs one GET over HTTPS. The constructor keeps a base URL and a query map, addHeader
 * collects headers, and execute builds the full URL, connects, and wraps the status and body in an
 * HttpResponse. For status 400 and above, the body comes from the error stream. The stream and
 * connection are released whether or not a step throws. The URL must use https, or the cast of the
 * opened connection throws ClassCastException.
 */
package app.http;

import com.google.firebase.crashlytics.internal.concurrency.k_2;
import com.google.firebase.crashlytics.internal.g_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {

    private static final String METHOD_GET = "GET";
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int BUFFER_SIZE = 8192;

    private final String url;
    private final Map<String, String> headers;
    /**
     * Kept as passed, not copied, so entries added to the map before execute still appear in the
     * URL.
     */
    private final Map<String, String> queryParams;

    public HttpRequest(String url, Map<String, String> queryParams) {
        this.url = url;
        this.queryParams = queryParams;
        this.headers = new HashMap<>();
    }

    /**
     * Joins entries as key=value pairs with '&' between them, in the map's iteration order. Only
     * values are UTF-8 URL-encoded, and a null value leaves the right side empty. Example: {q: "a
     * b", x: null} gives "q=a+b&x=". An empty map gives "", which appendQuery treats as no query.
     */
    private String buildQueryString(Map<String, String> params)
            throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();

        if (!it.hasNext()) {
            return "";
        }

        Map.Entry<String, String> first = it.next();
        sb.append(first.getKey())
                .append("=")
                .append(first.getValue() != null
                        ? URLEncoder.encode(first.getValue(), "UTF-8")
                        : "");

        while (it.hasNext()) {
            Map.Entry<String, String> next = it.next();
            sb.append("&")
                    .append(next.getKey())
                    .append("=")
                    .append(next.getValue() != null
                            ? URLEncoder.encode(next.getValue(), "UTF-8")
                            : "");
        }
        return sb.toString();
    }

    private String appendQuery(String baseUrl, Map<String, String> params)
            throws UnsupportedEncodingException {
        String query = buildQueryString(params);
        if (query.isEmpty()) {
            return baseUrl;
        }
        if (baseUrl.contains("?")) {
            return baseUrl + (baseUrl.endsWith("&") ? "" : "&") + query;
        }
        return baseUrl + "?" + query;
    }

    /**
     * Decodes the stream as UTF-8 in chunks of 8192 chars until read returns -1; execute closes
     * the stream afterward.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, "UTF-8"));
        char[] buf = new char[BUFFER_SIZE];
        StringBuilder out = new StringBuilder();
        int read;
        while ((read = reader.read(buf)) != -1) {
            out.append(buf, 0, read);
        }
        return out.toString();
    }

    public HttpResponse execute() throws IOException {
        k_2.d();
        HttpsURLConnection connection = null;
        InputStream inputStream = null;
        int status;
        String body = null;

        try {
            String fullUrl = appendQuery(url, queryParams);
            g_2.f().k("GET Request URL: " + fullUrl);

            connection = (HttpsURLConnection) new URL(fullUrl).openConnection();
            connection.setReadTimeout(CONNECT_TIMEOUT_MS);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setRequestMethod(METHOD_GET);

            // Only headers added before execute reach this connection.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }

            connection.connect();
            status = connection.getResponseCode();
            // getInputStream throws for error statuses, so the error stream is read instead. The
            // error stream can be null, which leaves the body null.
            inputStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            if (inputStream != null) {
                body = readStream(inputStream);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Reached only if nothing threw, so status has been set.
        return new HttpResponse(status, body);
    }

    /**
     * Headers are stored in a map, so adding the same name again replaces the earlier value;
     * returns this so calls can be chained.
     */
    public HttpRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequest addHeaderEntry(Map.Entry<String, String> header) {
        return addHeader(header.getKey(), header.getValue());
    }
}
