/*
 * Stand-in for Google's Drive v2 servers, used by the tests (no Drive server can be reached from
 * them). A small Drive kept in memory, served by the JDK's HttpServer on 127.0.0.1, answering only
 * the requests the gdrive classes send: files list (by parent, title, trashed), get, download
 * (/download/..., alt=media), insert, multipart upload insert/update, patch, trash and delete. It accepts the one
 * bearer token it was created with and refuses any other with 401, as Drive does.
 * transport() gives the HttpTransport that sends the client's https://www.googleapis.com requests
 * here. JSON is read and written through the Drive client's own model classes.
 */
package gdrive;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStub implements AutoCloseable {

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /** The query forms the client sends: children of a folder, optionally of one title. */
    private static final Pattern QUERY = Pattern.compile(
            "'([^']*)' in parents(?: and title = '((?:[^'\\\\]|\\\\.)*)')? and trashed = false");

    private final String token;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, File> files = new HashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private int lastId = 0;

    /** Starts the server on an ephemeral port of 127.0.0.1; it accepts only the given token. */
    public DriveStub(String token) throws IOException {
        this.token = token;
        files.put("root", new File().setId("root").setTitle("My Drive").setMimeType(FOLDER)
                .setParents(new ArrayList<>()).setLabels(new File.Labels().setTrashed(false))
                .setModifiedDate(new DateTime(System.currentTimeMillis())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** The transport that sends every request to this server in place of www.googleapis.com. */
    public HttpTransport transport() {
        InetSocketAddress address = server.getAddress();
        return new NetHttpTransport.Builder().setConnectionFactory(url -> (HttpURLConnection)
                new URL("http", address.getHostString(), address.getPort(), url.getFile()).openConnection()).build();
    }

    /** Whether the file of the given title is in the trash; null when no such file is kept. */
    public synchronized Boolean trashed(String title) {
        for (File file : files.values()) {
            if (title.equals(file.getTitle())) return file.getLabels().getTrashed();
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate",
                        "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
                error(exchange, 401, "Invalid Credentials");
                return;
            }
            answer(exchange, body);
        } catch (RuntimeException e) {
            error(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private synchronized void answer(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (method == null) method = exchange.getRequestMethod();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String path = exchange.getRequestURI().getPath();
        boolean upload = path.startsWith("/upload/");
        String[] rest = path.replaceFirst("^(/upload|/download)?/drive/v2/files/?", "").split("/");
        File file = rest[0].isEmpty() ? null : files.get(rest[0]);
        if (!rest[0].isEmpty() && file == null) {
            error(exchange, 404, "File not found: " + rest[0]);
            return;
        }
        byte[] media = null;
        File metadata = null;
        if (upload) {
            // Every upload is read as multipart, whatever uploadType says; Drive also takes simple
            // media and resumable uploads, which this stub cannot parse.
            byte[][] parts = multipart(body, exchange.getRequestHeaders().getFirst("Content-Type"));
            metadata = JSON.fromString(new String(parts[0], StandardCharsets.UTF_8), File.class);
            media = parts[1];
        } else if (body.length > 0) {
            metadata = JSON.fromString(new String(body, StandardCharsets.UTF_8), File.class);
        }

        if (file == null && method.equals("GET")) {
            // Only the QUERY forms are understood and anything else gets 400, where Drive accepts
            // its full query language. maxResults and pageToken are ignored, so the whole list
            // comes in one page with no nextPageToken.
            Matcher matcher = QUERY.matcher(params.getOrDefault("q", ""));
            if (!matcher.matches()) {
                error(exchange, 400, "Invalid query");
                return;
            }
            String title = matcher.group(2) == null ? null : matcher.group(2).replaceAll("\\\\(.)", "$1");
            List<File> items = new ArrayList<>();
            for (File child : files.values()) {
                boolean inparent = child.getParents().stream().anyMatch(p -> matcher.group(1).equals(p.getId()));
                if (inparent && !child.getLabels().getTrashed() && (title == null || title.equals(child.getTitle()))) {
                    items.add(child);
                }
            }
            json(exchange, new FileList().setKind("drive#fileList").setItems(items));
        } else if (file == null && method.equals("POST")) {
            file = new File().setId("file" + (++lastId)).setKind("drive#file").setTitle(metadata.getTitle())
                    .setMimeType(metadata.getMimeType() != null ? metadata.getMimeType() : "application/octet-stream")
                    .setParents(metadata.getParents() != null ? metadata.getParents()
                            : Collections.singletonList(new ParentReference().setId("root")))
                    .setLabels(new File.Labels().setTrashed(false));
            files.put(file.getId(), file);
            store(file, media);
            json(exchange, file);
        } else if (method.equals("GET")) {
            if ("media".equals(params.get("alt"))) {
                byte[] content = contents.getOrDefault(file.getId(), new byte[0]);
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                exchange.getResponseBody().write(content);
            } else {
                // The fields parameter is ignored: the kept resource comes back whole, without the
                // fields Drive fills in, such as md5Checksum or downloadUrl.
                json(exchange, file);
            }
        } else if (method.equals("PUT") && upload) {
            store(file, media);
            json(exchange, file);
        } else if (method.equals("PATCH")) {
            // Only title, parents and modifiedDate are taken from a patch; Drive applies its other
            // writable fields as well.
            if (metadata.getTitle() != null) file.setTitle(metadata.getTitle());
            if (metadata.getParents() != null) file.setParents(metadata.getParents());
            if ("true".equals(params.get("setModifiedDate")) && metadata.getModifiedDate() != null) {
                file.setModifiedDate(metadata.getModifiedDate());
            }
            json(exchange, file);
        } else if (method.equals("POST") && rest.length > 1 && rest[1].equals("trash")) {
            file.getLabels().setTrashed(true);
            json(exchange, file);
        } else if (method.equals("DELETE")) {
            files.remove(file.getId());
            contents.remove(file.getId());
            exchange.sendResponseHeaders(204, -1);
        } else {
            error(exchange, 405, "Method not served: " + method + " " + path);
        }
    }

    /** Keeps new content of a file (when there is any) and stamps the file as modified now. */
    private void store(File file, byte[] media) {
        if (media != null) {
            contents.put(file.getId(), media);
            file.setFileSize((long) media.length);
        }
        file.setModifiedDate(new DateTime(System.currentTimeMillis()));
    }

    /** Splits a multipart/related upload into its two parts: the JSON metadata and the media. */
    private static byte[][] multipart(byte[] body, String contenttype) {
        String boundary = "--" + contenttype.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        // ISO-8859-1 maps every byte to one char and back, so the media bytes survive the split.
        String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary));
        byte[][] result = new byte[2][];
        for (int i = 0; i < 2; i++) {
            String part = parts[i + 1];
            // Each part is "\r\n" headers "\r\n\r\n" content "\r\n".
            result[i] = part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return result;
    }

    private static void json(HttpExchange exchange, Object data) throws IOException {
        send(exchange, 200, JSON.toString(data));
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        String quoted = JSON.toString(message);
        send(exchange, code, "{\"error\":{\"errors\":[{\"domain\":\"global\",\"message\":" + quoted
                + "}],\"code\":" + code + ",\"message\":" + quoted + "}}");
    }

    private static void send(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
