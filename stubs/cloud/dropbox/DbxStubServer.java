/*
 * Stand-in for the Dropbox API v1 servers (api.dropbox.com, api-content.dropbox.com), used by
 * the tests. It answers the calls of the Dropbox SDK 1.7.7 that VFSLib makes (metadata, files,
 * files_put, chunked_upload, commit_chunked_upload, fileops create_folder/delete/move), keeps the
 * account's folders and files in memory, accepts one bearer token and answers errors the way
 * the API does (401 wrong token, 404 missing path, 403 taken path). Listens on 127.0.0.1 only.
 */
package dropbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DbxStubServer {

    private static final DateTimeFormatter DATE =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss '+0000'", Locale.US).withZone(ZoneOffset.UTC);

    /** A folder (data null) or a file. */
    private static final class Node {
        final byte[] data;
        final long modified = System.currentTimeMillis();
        final String rev;

        Node(byte[] data, int rev) {
            this.data = data;
            this.rev = Integer.toHexString(rev);
        }
    }

    private final String token;
    private final HttpServer server;
    /** Entries by path ("/a/b"; "" is the root). */
    private final TreeMap<String, Node> nodes = new TreeMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
    private int revision;

    /** Starts a server that accepts only the given access token. */
    public DbxStubServer(String token) throws IOException {
        this.token = token;
        nodes.put("", new Node(null, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, error("The given OAuth 2 access token doesn't exist or has expired."));
                return;
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (exchange.getRequestMethod().equals("POST")) params.putAll(parse(new String(body, UTF_8)));
            String call = exchange.getRequestURI().getPath();
            String path = path(call.replaceFirst("^/1/[a-z_]+/auto", ""));
            Node node = nodes.get(path);

            // The metadata call ignores any hash parameter and always answers 200 with the full
            // entry, whereas the Dropbox API answers 304 when the given hash still matches the
            // folder's listing.
            if (call.startsWith("/1/metadata/auto/")) {
                if (node == null) send(exchange, 404, notFound(path));
                else send(exchange, 200, "true".equals(params.get("list")) ? listing(path, node) : entry(path, node));
            } else if (call.startsWith("/1/files/auto/")) {
                if (node == null || node.data == null) {
                    send(exchange, 404, notFound(path));
                } else {
                    exchange.getResponseHeaders().set("x-dropbox-metadata", entry(path, node));
                    send(exchange, 200, node.data);
                }
            } else if (call.startsWith("/1/files_put/auto/")) {
                // The overwrite and parent_rev parameters are ignored here, so an existing file at
                // the path is always replaced, while the Dropbox API renames the new file on a
                // conflict when overwrite is false.
                send(exchange, 200, entry(path, store(path, body)));
            } else if (call.equals("/1/chunked_upload")) {
                chunk(exchange, params.get("upload_id"), params.get("offset"), body);
            } else if (call.startsWith("/1/commit_chunked_upload/auto/")) {
                ByteArrayOutputStream upload = uploads.remove(params.get("upload_id"));
                if (upload == null) send(exchange, 400, error("Invalid upload_id"));
                else send(exchange, 200, entry(path, store(path, upload.toByteArray())));
            } else if (call.equals("/1/fileops/create_folder")) {
                path = path(params.get("path"));
                if (nodes.containsKey(path)) send(exchange, 403, error("At path '" + path + "' there's already a folder."));
                else send(exchange, 200, entry(path, store(path, null)));
            } else if (call.equals("/1/fileops/delete")) {
                path = path(params.get("path"));
                node = nodes.remove(path);
                if (node == null) {
                    send(exchange, 404, notFound(path));
                } else {
                    below(path).clear();
                    send(exchange, 200, entry(path, node));
                }
            } else if (call.equals("/1/fileops/move")) {
                move(exchange, path(params.get("from_path")), path(params.get("to_path")));
            } else {
                send(exchange, 404, error("Unknown call " + call));
            }
        } finally {
            exchange.close();
        }
    }

    /** Starts an upload (no id) or appends to one at the offset the client names. */
    private void chunk(HttpExchange exchange, String id, String offset, byte[] body) throws IOException {
        ByteArrayOutputStream upload;
        if (id == null) {
            id = "upload" + (++revision);
            uploads.put(id, upload = new ByteArrayOutputStream());
        } else if ((upload = uploads.get(id)) == null) {
            send(exchange, 404, error("Invalid upload_id"));
            return;
        } else if (Long.parseLong(offset) != upload.size()) {
            // The API's offset correction: tells the client where the upload stands.
            send(exchange, 400, state(id, upload.size()));
            return;
        }
        upload.write(body);
        send(exchange, 200, state(id, upload.size()));
    }

    private void move(HttpExchange exchange, String from, String to) throws IOException {
        if (!nodes.containsKey(from)) {
            send(exchange, 404, notFound(from));
        } else if (nodes.containsKey(to) || (to + "/").startsWith(from + "/")) {
            send(exchange, 403, error("A file or folder already exists at path '" + to + "'."));
        } else {
            SortedMap<String, Node> subtree = new TreeMap<>(below(from));
            subtree.put(from, nodes.get(from));
            store(to, null);
            for (Map.Entry<String, Node> moved : subtree.entrySet()) {
                nodes.remove(moved.getKey());
                nodes.put(to + moved.getKey().substring(from.length()), moved.getValue());
            }
            send(exchange, 200, entry(to, nodes.get(to)));
        }
    }

    /** Puts a file (or a folder, data null) at the path and creates missing parent folders. */
    private Node store(String path, byte[] data) {
        for (int pos = path.indexOf('/', 1); pos > 0; pos = path.indexOf('/', pos + 1))
            nodes.putIfAbsent(path.substring(0, pos), new Node(null, 0));
        Node node = new Node(data, ++revision);
        nodes.put(path, node);
        return node;
    }

    /** Everything below the folder path. */
    private SortedMap<String, Node> below(String path) {
        return nodes.subMap(path + "/", path + "0");
    }

    private String listing(String path, Node node) {
        if (node.data != null) return entry(path, node);
        List<String> contents = new ArrayList<>();
        below(path).forEach((child, entry) -> {
            if (child.indexOf('/', path.length() + 1) < 0) contents.add(entry(child, entry));
        });
        String list = String.join(",", contents), json = entry(path, node);
        return json.substring(0, json.length() - 1) + ",\"hash\":\"" + Integer.toHexString(list.hashCode())
            + "\",\"contents\":[" + list + "]}";
    }

    private static String entry(String path, Node node) {
        String json = "{\"path\":" + quote(path.isEmpty() ? "/" : path) + ",\"is_dir\":" + (node.data == null);
        if (node.data == null) return json + ",\"icon\":\"folder\"}";
        String date = quote(DATE.format(Instant.ofEpochMilli(node.modified)));
        return json + ",\"icon\":\"page_white\",\"bytes\":" + node.data.length + ",\"size\":\"" + node.data.length
            + " bytes\",\"rev\":\"" + node.rev + "\",\"modified\":" + date + ",\"client_mtime\":" + date + "}";
    }

    private static String state(String id, long offset) {
        return "{\"upload_id\":" + quote(id) + ",\"offset\":" + offset + "}";
    }

    private static String notFound(String path) {
        return error("Path '" + path + "' not found");
    }

    private static String error(String text) {
        return "{\"error\":" + quote(text) + "}";
    }

    private static String quote(String text) {
        StringBuilder builder = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') builder.append('\\').append(c);
            else if (c < ' ') builder.append(String.format("\\u%04x", (int) c));
            else builder.append(c);
        }
        return builder.append('"').toString();
    }

    /** A Dropbox path without trailing "/"; the root becomes "". */
    private static String path(String path) {
        return path == null ? "" : path.replaceAll("/+$", "");
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int pos = pair.indexOf('=');
                params.put(URLDecoder.decode(pair.substring(0, pos), UTF_8), URLDecoder.decode(pair.substring(pos + 1), UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, code, json.getBytes(UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // A length of -1 tells the JDK's server that there is no body; 0 would mean chunked.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
