/*
 * Small working replacement of Dropbox's API server, written for this project from the calls the
 * app makes through the served Dropbox SDK: files/list_folder, files/download and files/upload, on
 * localhost, over one local folder that holds the user's Dropbox. It keeps the rules of the real
 * service that those calls meet: the access token given at start is required, a path starts with
 * '/' and may not end with '/' (else path/malformed_path), names match without regard to case, a
 * missing path is path/not_found, an upload in "add" mode onto an existing file is a conflict.
 * The SDK builds "https://<host>/2/..." from a DbxHost: host() names "localhost", and the
 * HttpRequestor of requestConfig() (the SDK's own StandardHttpRequestor) sends those requests to
 * this server over plain HTTP. Callers set DropboxClient.host and DropboxClient.requestConfig.
 */
package com.dalvifen.dictbox.dropboxserver;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.StandardHttpRequestor;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class LocalDropboxServer {
    private final File root;
    private final String accessToken;
    private final HttpServer server;
    private final String baseUrl;
    private final Gson gson = new Gson();

    private LocalDropboxServer(File root, String accessToken) throws IOException {
        this.root = root.getCanonicalFile();
        this.accessToken = accessToken;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Serves the Dropbox held in the folder root to requests carrying accessToken. */
    public static LocalDropboxServer start(File root, String accessToken) {
        try {
            return new LocalDropboxServer(root, accessToken);
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot start the local Dropbox server", ex);
        }
    }

    public DbxHost host() {
        return new DbxHost("localhost", "localhost", "localhost", "localhost");
    }

    public DbxRequestConfig requestConfig() {
        StandardHttpRequestor requestor = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming)
                    throws IOException {
                return super.prepRequest(url.replace("https://localhost/", baseUrl + "/"), headers, streaming);
            }
        };
        return DbxRequestConfig.newBuilder("dictbox").withHttpRequestor(requestor).build();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            sendJson(exchange, 401, error("invalid_access_token", tag("invalid_access_token")));
            return;
        }
        String route = exchange.getRequestURI().getPath();
        if (route.equals("/2/files/list_folder")) {
            listFolder(exchange, arg(new String(body, StandardCharsets.UTF_8)));
        } else if (route.equals("/2/files/download")) {
            download(exchange, arg(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")));
        } else if (route.equals("/2/files/upload")) {
            upload(exchange, arg(exchange.getRequestHeaders().getFirst("Dropbox-API-Arg")), body);
        } else {
            send(exchange, 400, "text/plain; charset=utf-8", ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void listFolder(HttpExchange exchange, Map arg) throws IOException {
        String path = (String) arg.get("path");
        File folder = malformed(path) ? null : find(path);
        if (malformed(path) || folder == null || !folder.isDirectory()) {
            String problem = malformed(path) ? "malformed_path" : folder == null ? "not_found" : "not_folder";
            sendJson(exchange, 409, error("path/" + problem, lookupError(problem)));
            return;
        }
        List<Object> entries = new ArrayList<>();
        File[] children = folder.listFiles();
        for (File child : children == null ? new File[0] : children) {
            entries.add(metadata(child));
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("entries", entries);
        result.put("cursor", "cursor-" + displayPath(folder));
        // There is always one page, with has_more false. The cursor is backed by no route, so
        // list_folder/continue, which the real service answers, gets the unknown-function 400
        // here. The recursive argument is never read.
        result.put("has_more", false);
        sendJson(exchange, 200, result);
    }

    private void download(HttpExchange exchange, Map arg) throws IOException {
        String path = (String) arg.get("path");
        File file = malformed(path) ? null : find(path);
        String rev = (String) arg.get("rev");
        if (file == null || !file.isFile() || (rev != null && !rev.equals(rev(file)))) {
            String problem = malformed(path) ? "malformed_path" : file != null && file.isDirectory() ? "not_file" : "not_found";
            sendJson(exchange, 409, error("path/" + problem, lookupError(problem)));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()), asciiJson(metadata(file)));
    }

    private void upload(HttpExchange exchange, Map arg, byte[] content) throws IOException {
        String path = (String) arg.get("path");
        File file = malformed(path) || path.isEmpty() ? null : place(path);
        Object mode = arg.get("mode");
        // Only the mode's tag is read. "update" with the current rev, which the real service
        // accepts as an overwrite, is a conflict here just like "add". autorename, which the real
        // service uses to pick a free name, is ignored.
        String modeTag = mode instanceof Map ? (String) ((Map) mode).get(".tag") : (String) mode;
        String problem = file == null ? "malformed_path" : file.isDirectory() || (file.isFile() && !"overwrite".equals(modeTag)) ? "conflict" : null;
        if (problem != null) {
            Map<String, Object> reason = tag(problem);
            if (problem.equals("conflict")) {
                reason.put("conflict", tag(file.isDirectory() ? "folder" : "file"));
            }
            Map<String, Object> failed = tag("path");
            failed.put("reason", reason);
            failed.put("upload_session_id", "");
            sendJson(exchange, 409, error("path/" + problem, failed));
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        sendJson(exchange, 200, metadata(file));
    }

    /** Dropbox paths: "" is the root, others start with '/' and do not end with '/' or a space. */
    private static boolean malformed(String path) {
        return path == null || (!path.isEmpty() && (!path.startsWith("/") || path.endsWith("/")
                || Character.isWhitespace(path.charAt(path.length() - 1))));
    }

    /** The file or folder at path, names matched without regard to case; null if there is none. */
    private File find(String path) {
        File current = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File next = null;
            File[] children = current.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (child.getName().equalsIgnoreCase(name)) {
                    next = child;
                }
            }
            if (next == null) {
                return null;
            }
            current = next;
        }
        return current;
    }

    /** Where an upload to path goes: existing folders are matched as find() does, new ones keep the given names. */
    private File place(String path) {
        int slash = path.lastIndexOf('/');
        String parentPath = path.substring(0, slash);
        File parent = find(parentPath);
        if (parent == null) {
            parent = new File(root, parentPath);
        }
        File existing = find(path);
        return existing != null ? existing : new File(parent, path.substring(slash + 1));
    }

    private Map<String, Object> metadata(File file) throws IOException {
        String display = displayPath(file);
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put(".tag", file.isDirectory() ? "folder" : "file");
        entry.put("name", file.getName());
        // Real Dropbox ids stay with a file when it moves. This id is a CRC of the lowercased
        // path, so it changes whenever the path does.
        entry.put("id", "id:" + Long.toHexString(crc(display.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))));
        entry.put("path_lower", display.toLowerCase(Locale.ROOT));
        entry.put("path_display", display);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Both times are the file's modification time. The real service sets server_modified
            // at upload and takes client_modified from the upload's argument when one is given.
            String modified = format.format(new Date(file.lastModified()));
            entry.put("client_modified", modified);
            entry.put("server_modified", modified);
            entry.put("rev", rev(file));
            // No content_hash is given, though the real service includes it in file metadata.
            entry.put("size", file.length());
            entry.put("is_downloadable", true);
        }
        return entry;
    }

    private String displayPath(File file) {
        String relative = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return relative.isEmpty() ? "" : "/" + relative;
    }

    /** A revision id of the content: 16 hex digits (Dropbox's are at least 9). */
    private static String rev(File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        return String.format("%08x%08x", content.length, crc(content));
    }

    private static long crc(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    private Map arg(String json) {
        Map arg = json == null ? null : gson.fromJson(json, Map.class);
        return arg == null ? new LinkedHashMap() : arg;
    }

    private static Map<String, Object> tag(String tag) {
        Map<String, Object> value = new LinkedHashMap<>();
        value.put(".tag", tag);
        return value;
    }

    private static Map<String, Object> lookupError(String problem) {
        Map<String, Object> value = tag("path");
        value.put("path", tag(problem));
        return value;
    }

    private static Map<String, Object> error(String summary, Object error) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error_summary", summary + "/");
        body.put("error", error);
        return body;
    }

    /** JSON for an HTTP header: characters outside ASCII are written as \\uXXXX, as Dropbox does. */
    private String asciiJson(Object value) {
        StringBuilder out = new StringBuilder();
        for (char c : gson.toJson(value).toCharArray()) {
            out.append(c < 0x7f ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", gson.toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body, String apiResult)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (apiResult != null) {
            exchange.getResponseHeaders().set("Dropbox-API-Result", apiResult);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
