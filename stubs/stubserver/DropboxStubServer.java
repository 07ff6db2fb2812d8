// Stand-in replacement of the Dropbox API v2 server for tests and local runs. It serves only the calls the
// app makes (files/upload, files/list_folder, files/download) over HTTPS on loopback, computing every answer
// from the files it keeps in a folder (Dropbox path "/Backup/a.txt" -> <folder>/Backup/a.txt).
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

import static java.util.stream.Collectors.joining;

public final class DropboxStubServer {
    private static final String TMP = ".stub-upload-", TEXT = "text/plain; charset=utf-8", JSON = "application/json";
    private final File root;
    private final SSLContext ssl;
    private HttpsServer server;
    private ExecutorService pool;

    /** An API failure, answered with this status and body (JSON; plain text for 400). */
    private static final class Fail extends RuntimeException { final int code; Fail(int c, String body) { super(body); code = c; } }

    public DropboxStubServer(File folder, File keyStore, String password) {
        try {
            root = folder.getCanonicalFile();
            if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create " + root);
            char[] pw = password.toCharArray();
            KeyStore all = KeyStore.getInstance("PKCS12"), one = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyStore)) { all.load(in, pw); }
            one.load(null, null);
            for (String a : Collections.list(all.aliases()))
                if (one.size() == 0 && all.isKeyEntry(a)) one.setKeyEntry("key", all.getKey(a, pw), pw, all.getCertificateChain(a));
            if (one.size() == 0) throw new IOException("No key entry in " + keyStore);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(one, pw);
            ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot set up the Dropbox stub server: " + e, e);
        }
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.start();
    }

    // Not "localhost:<port>": the SDK's new URI("https", host, path, null) brackets a host with ':' as IPv6. This
    // IPv4-mapped literal survives that; OkHttp turns it back into 127.0.0.1, which the certificate's SAN covers.
    public String host() { return "[::ffff:127.0.0.1]:" + server.getAddress().getPort(); }

    public void stop() {
        if (server != null) server.stop(0);
        if (pool != null) pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) throw new IllegalArgumentException("arguments: folder keystore.p12 password [port]");
        DropboxStubServer s = new DropboxStubServer(new File(args[0]), new File(args[1]), args[2]);
        s.start(args.length > 3 ? Integer.parseInt(args[3]) : 8443);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.host());
    }

    private void handle(HttpExchange x) {
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization"), ep = x.getRequestURI().getPath();
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank())
                throw new Fail(401, error("invalid_access_token/", obj(".tag", "invalid_access_token")));
            if (!"POST".equals(x.getRequestMethod())) throw new Fail(400, "Unsupported method " + x.getRequestMethod());
            switch (ep) {
                case "/2/files/upload" -> upload(x);
                case "/2/files/list_folder" -> listFolder(x);
                case "/2/files/download" -> download(x);
                default -> throw new Fail(400, "Unknown API function: " + ep);
            }
        } catch (Fail f) {
            send(x, f.code, f.code == 400 ? TEXT : JSON, f.getMessage());
        } catch (Exception e) {
            send(x, 400, TEXT, "Error in call to API function: " + e);
        } finally {
            x.close();
        }
    }

    private void upload(HttpExchange x) throws Exception {
        Map<?, ?> arg = arg(x.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        Object mode = arg.containsKey("mode") ? arg.get("mode") : "add";
        String tag = String.valueOf(mode instanceof Map<?, ?> m ? m.get(".tag") : mode);
        Path tmp = new File(root, TMP + UUID.randomUUID()).toPath();
        try {
            try (InputStream in = x.getRequestBody()) { Files.copy(in, tmp); }
            File f;
            synchronized (this) {
                f = resolve((String) arg.get("path"), true);
                boolean folder = f.isDirectory(), clash = folder || f.isFile() && switch (tag) {
                    case "overwrite" -> false;
                    case "update" -> !rev(f).equals(((Map<?, ?>) mode).get("update"));
                    default -> Files.mismatch(tmp, f.toPath()) != -1; // "add": the same content is no conflict
                };
                if (clash && !Boolean.TRUE.equals(arg.get("autorename"))) throw new Fail(409, conflict(folder ? "folder" : "file"));
                File dir = f.getParentFile();
                String n = f.getName();
                int dot = n.lastIndexOf('.') < 0 ? n.length() : n.lastIndexOf('.');
                for (int i = 1; clash; i++) // autorename: "a.txt" -> "a (1).txt", "a (2).txt", ...
                    clash = (f = child(dir, n.substring(0, dot) + " (" + i + ")" + n.substring(dot), true)).exists();
                if (!dir.isDirectory() && !dir.mkdirs()) throw new Fail(409, conflict("file_ancestor"));
                Files.move(tmp, f.toPath(), StandardCopyOption.ATOMIC_MOVE);
                if (arg.get("client_modified") instanceof String cm) f.setLastModified(Instant.parse(cm).toEpochMilli());
            }
            send(x, 200, JSON, json(meta(f)));
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private void listFolder(HttpExchange x) throws Exception {
        File dir = existing((String) arg(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("path"));
        if (!dir.isDirectory()) throw new Fail(409, lookupError("not_folder"));
        List<Object> entries = new ArrayList<>();
        for (File k : new TreeSet<>(Arrays.asList(dir.listFiles()))) if (!k.getName().startsWith(TMP)) entries.add(meta(k));
        String cursor = "stub-" + sha(low(display(dir))).substring(0, 16);
        send(x, 200, JSON, json(obj("entries", entries, "cursor", cursor, "has_more", false)));
    }

    private void download(HttpExchange x) throws Exception {
        File f = existing((String) arg(x.getRequestHeaders().getFirst("Dropbox-API-Arg")).get("path"));
        if (!f.isFile()) throw new Fail(409, lookupError("not_file"));
        x.getResponseHeaders().set("Dropbox-API-Result", json(meta(f)));
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = x.getResponseBody()) { Files.copy(f.toPath(), out); }
    }

    /** Maps a Dropbox path ("" or "/...") to a file under the folder, matching each name case-insensitively. */
    private File resolve(String path, boolean create) {
        boolean bad = path == null || !path.isEmpty() && !path.startsWith("/") || create && path.replace("/", "").isEmpty();
        for (String seg : bad ? new String[0] : path.split("/"))
            bad |= seg.equals(".") || seg.equals("..") || seg.contains("\\") || seg.startsWith(TMP);
        if (bad && create) throw new Fail(409, writeError("malformed_path/", obj(".tag", "malformed_path")));
        if (bad) throw new Fail(409, lookupError("malformed_path"));
        File cur = root;
        for (String seg : path.split("/")) if (!seg.isEmpty() && (cur = child(cur, seg, create)) == null) return null;
        return cur;
    }

    private File existing(String path) {
        File f = resolve(path, false);
        if (f != null && f.exists()) return f;
        throw new Fail(409, lookupError("not_found"));
    }

    private static File child(File dir, String name, boolean create) {
        String[] names = dir.list();
        if (names != null) for (String n : names) if (low(n).equals(low(name))) return new File(dir, n);
        return create ? new File(dir, name) : null;
    }

    private static String low(String s) { return s.toLowerCase(Locale.ROOT); }
    private String display(File f) { return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/'); }

    private Map<String, Object> meta(File f) throws Exception {
        String disp = display(f), id = "id:" + sha(low(disp)).substring(0, 22);
        Map<String, Object> m = obj(".tag", "folder", "name", f.getName(), "id", id, "path_lower", low(disp), "path_display", disp);
        if (f.isDirectory()) return m;
        String time = Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        m.putAll(obj(".tag", "file", "client_modified", time, "server_modified", time, "rev", rev(f), "size", f.length()));
        return m; // ".tag" stays the first key, as the SDK needs
    }

    private String rev(File f) throws Exception {
        return "015" + sha(low(display(f)) + "|" + f.lastModified() + "|" + f.length()).substring(0, 13);
    }

    private static String sha(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    private static String lookupError(String tag) { return error("path/" + tag + "/", obj(".tag", "path", "path", obj(".tag", tag))); }
    private static String conflict(String what) {
        return writeError("conflict/" + what + "/", obj(".tag", "conflict", "conflict", obj(".tag", what)));
    }
    private static String writeError(String summary, Map<String, Object> reason) {
        return error("path/" + summary, obj(".tag", "path", "reason", reason, "upload_session_id", ""));
    }
    private static String error(String summary, Map<String, Object> e) { return json(obj("error_summary", summary, "error", e)); }

    private static void send(HttpExchange x, int code, String type, String body) {
        try {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            try (OutputStream out = x.getResponseBody()) { out.write(b); }
        } catch (IOException ignored) { } // client gone, or headers already sent
    }

    // ---- tiny JSON: a writer, and a reader for the request arguments ----

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON text with every non-ASCII character escaped, so it can also go into an HTTP header. */
    private static String json(Object v) {
        if (v instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue())).collect(joining(",", "{", "}"));
        if (v instanceof List<?> l) return l.stream().map(DropboxStubServer::json).collect(joining(",", "[", "]"));
        if (!(v instanceof String s)) return String.valueOf(v); // numbers, booleans, null
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray())
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        return sb.append('"').toString();
    }

    private static Map<?, ?> arg(String text) {
        if (text != null && read(text, new int[1]) instanceof Map<?, ?> m) return m;
        throw new Fail(400, "Request argument is missing or not a JSON object");
    }

    private static char skipSpace(String s, int[] p) {
        while (Character.isWhitespace(s.charAt(p[0]))) p[0]++;
        return s.charAt(p[0]);
    }

    /** Reads the JSON value at p[0] (advancing it); malformed input ends in an exception. */
    private static Object read(String s, int[] p) {
        char c = skipSpace(s, p);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>();
            List<Object> l = new ArrayList<>();
            for (p[0]++; ; ) {
                char d = skipSpace(s, p);
                if (d == '}' || d == ']') { p[0]++; return c == '{' ? m : l; }
                if (d == ',') { p[0]++; continue; }
                Object v = read(s, p);
                if (c == '[') { l.add(v); continue; }
                if (skipSpace(s, p) != ':' || !(v instanceof String k)) throw new Fail(400, "Bad JSON in request argument");
                p[0]++;
                m.put(k, read(s, p));
            }
        }
        if (c == '"') {
            StringBuilder sb = new StringBuilder();
            for (char d; (d = s.charAt(++p[0])) != '"'; )
                if (d != '\\') sb.append(d);
                else if ((d = s.charAt(++p[0])) != 'u') sb.append("nrtbf".indexOf(d) < 0 ? d : "\n\r\t\b\f".charAt("nrtbf".indexOf(d)));
                else { sb.append((char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16)); p[0] += 4; }
            p[0]++;
            return sb.toString();
        }
        int start = p[0];
        while (p[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(p[0])) < 0) p[0]++;
        String t = s.substring(start, p[0]);
        return t.equals("null") ? null : t.equals("true") || t.equals("false") ? (Object) Boolean.valueOf(t) : Double.valueOf(t);
    }
}
