/*
 * Stand-in for the Dropbox API v1 servers, used by the tests: the transport that the Dropbox SDK
 * is handed through DbxRequestConfig. It sends the SDK's https://api.dropbox.com/... and
 * https://api-content.dropbox.com/... requests to a DbxStubServer over plain HTTP.
 */
package dropbox;

import com.dropbox.core.http.HttpRequestor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DbxStubRequestor extends HttpRequestor {

    private final String baseUrl;

    /** @param baseUrl the stand-in's address, as DbxStubServer.getBaseUrl() gives it */
    public DbxStubRequestor(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        return response(open(url, headers, "GET"));
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        return upload(open(url, headers, "POST"));
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        return upload(open(url, headers, "PUT"));
    }

    private HttpURLConnection open(String url, Iterable<Header> headers, String method) throws IOException {
        // Both API hosts go to baseUrl over plain HTTP, where the SDK's standard requestor speaks
        // HTTPS to the real hosts.
        String local = url.replaceFirst("^https://api(-content)?\\.dropbox\\.com", baseUrl);
        HttpURLConnection conn = (HttpURLConnection) new URL(local).openConnection();
        conn.setRequestMethod(method);
        for (Header header : headers) conn.addRequestProperty(header.key, header.value);
        return conn;
    }

    private static Uploader upload(HttpURLConnection conn) throws IOException {
        conn.setDoOutput(true);
        return new Uploader(conn.getOutputStream()) {
            private boolean finished;

            // The SDK closes the uploader after finish() and reads the response afterwards.
            public void close() {
                if (!finished) conn.disconnect();
            }

            public void abort() {
                conn.disconnect();
            }

            public Response finish() throws IOException {
                finished = true;
                return response(conn);
            }
        };
    }

    private static Response response(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream body = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // The SDK looks headers up in lower case, the JDK's server sends them capitalized.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        conn.getHeaderFields().forEach((key, value) -> { if (key != null) headers.put(key, value); });
        return new Response(code, body != null ? body : new ByteArrayInputStream(new byte[0]), headers);
    }
}
