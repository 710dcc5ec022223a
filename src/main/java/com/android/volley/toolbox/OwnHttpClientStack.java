package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HttpStack over HttpURLConnection (HurlStack) that sets a User-Agent and, unlike HurlStack,
 * sends the request body with DELETE (the server reads the items to delete from it). It sits in
 * Volley's package so it can take over HurlStack's package-private request set-up.
 */
public class OwnHttpClientStack extends HurlStack {

    private final String mUserAgent;

    /**
     * @param userAgent sent as the User-Agent header of every request, e.g. "package/versionCode"
     */
    public OwnHttpClientStack(String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        connection.setRequestProperty("User-Agent", mUserAgent);
        return connection;
    }

    @Override
    void setConnectionParametersForRequest(HttpURLConnection connection, Request<?> request)
            throws IOException, AuthFailureError {
        if (request.getMethod() != Request.Method.DELETE) {
            super.setConnectionParametersForRequest(connection, request);
            return;
        }
        connection.setRequestMethod("DELETE");
        byte[] body = request.getBody();
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty(HttpHeaderParser.HEADER_CONTENT_TYPE, request.getBodyContentType());
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(body);
            out.close();
        }
    }
}
