package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Stand-in for android.net.http.AndroidHttpClient, which Android removed and SDK 35's android-all
 * no longer holds. The served httpclient's own client can't run beside the older org.apache.http
 * classes that Android still carries (their versions clash), so each request, with its method,
 * headers and the given user agent, goes out through HttpURLConnection and the reply comes back as
 * an Apache HttpResponse.
 */
public final class AndroidHttpClient {

    private final String userAgent;

    private AndroidHttpClient(String userAgent) {
        this.userAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // A request's body is never sent in this stub; the real client writes it out.
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", userAgent);
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        int code = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, code, connection.getResponseMessage()));
        InputStream body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (body != null) {
            response.setEntity(new InputStreamEntity(body, connection.getContentLengthLong()));
        }
        return response;
    }

    public void close() {
        // HttpURLConnection keeps and closes its own connections: nothing is held here.
    }
}
