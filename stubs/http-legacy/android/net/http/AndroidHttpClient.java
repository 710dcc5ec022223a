package android.net.http;

import org.apache.http.client.HttpClient;

/**
 * Stand-in for the platform's legacy Apache HTTP client (org.apache.http.legacy), which the
 * android-all jar lacks. Volley names it in a branch for API levels below 9 that never runs here;
 * the JVM still needs the class to verify Volley. Test class path only.
 */
public abstract class AndroidHttpClient implements HttpClient {
    public static AndroidHttpClient newInstance(String userAgent) {
        throw new UnsupportedOperationException("the legacy Apache HTTP client is not available");
    }
}
