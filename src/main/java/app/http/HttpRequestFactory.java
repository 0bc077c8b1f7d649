/*
 * The single-argument form passes an immutable empty map, so no query string is appended to the
 * URL.
 */
package app.http;

import java.util.Collections;
import java.util.Map;

/**
 * Responsible for creating instances of {@link HttpRequest}.
 */
public class HttpRequestFactory {

  public HttpRequest newRequest(String apiUrl) {
    return newRequestWithParams(apiUrl, Collections.<String, String>emptyMap());
  }

  public HttpRequest newRequestWithParams(String apiUrl, Map<String, String> parameters) {
    return new HttpRequest(apiUrl, parameters);
  }
}
