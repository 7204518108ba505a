package config;

import android.content.Context;

/**
 * The content server's addresses. The base URL is the system property server.url, by default a
 * server on this machine.
 */
public final class ServerUrls {

    private ServerUrls() {
    }

    public static String getBaseUrl() {
        // The property is read on every call, so setting server.url later redirects all later
        // requests.
        return System.getProperty("server.url", "http://localhost:8080/");
    }

    public static String getResourceUrlPrefix(Context context) {
        // The "res/" suffix assumes the base URL ends in '/', as the default does.
        return getBaseUrl() + "res/";
    }
}
