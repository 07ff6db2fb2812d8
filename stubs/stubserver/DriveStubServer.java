// Stand-in replacement of the Google Drive v3 REST server, for tests and local runs of the app.
// It serves only the calls the app makes (search/list, create folder, multipart and resumable
// upload, get metadata, download), computed from the files it keeps in a folder:
// <id>.bin holds a file's bytes (folders have none), <id>.properties its metadata.
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class DriveStubServer {
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final Pattern TERM = Pattern.compile("\\s*(?:(name|mimeType)\\s*(!=|=)\\s*'((?:[^'\\\\]|\\\\.)*)'"
            + "|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents|trashed\\s*=\\s*(true|false))\\s*(?:and\\s+|$)");
    private static final Pattern RANGE = Pattern.compile("bytes\\s+(?:(\\d+)-\\d+|\\*)/(\\d+|\\*)");

    private record Meta(String id, String name, String mimeType, List<String> parents, long created) {}
    private record Session(Map<String, Object> meta, String type, byte[] data) {}
    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message, null, false, false); this.code = code; }
    }

    private final File folder;
    private final Map<String, Meta> files = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private long nextSession = 1;
    private HttpServer server;
    private ExecutorService executor;

    public DriveStubServer(File folder) {
        this.folder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IllegalStateException("cannot create " + folder);
        File[] stored = folder.listFiles((d, n) -> n.endsWith(".properties"));
        for (File f : stored == null ? new File[0] : stored) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (IOException e) { throw new UncheckedIOException(e); }
            String id = f.getName().substring(0, f.getName().length() - ".properties".length());
            String ps = p.getProperty("parents", "");
            files.put(id, new Meta(id, p.getProperty("name", ""), p.getProperty("mimeType", "application/octet-stream"),
                    ps.isEmpty() ? List.of() : List.of(ps.split(",")), Long.parseLong(p.getProperty("created", "0"))));
        }
    }

    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public synchronized void stop() {
        if (server != null) { server.stop(0); executor.shutdownNow(); server = null; }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) { System.err.println("usage: DriveStubServer folder [port]"); System.exit(2); }
        DriveStubServer s = new DriveStubServer(new File(args[0]));
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.rootUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7) || auth.substring(7).isBlank())
                throw new HttpError(401, "Request is missing required authentication credential.");
            route(ex);
        } catch (RuntimeException | IOException e) {
            int code = e instanceof HttpError h ? h.code : e instanceof ZipException ? 400 : 500;
            send(ex, code, "{\"error\":{\"code\":" + code + ",\"message\":" + q(e instanceof HttpError ? e.getMessage() : e.toString()) + "}}");
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
        Map<String, String> params = new HashMap<>();
        String rawQuery = ex.getRequestURI().getRawQuery();
        for (String kv : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")))
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) { body = in.readAllBytes(); }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type"), one = "/drive/v3/files/";
        switch (method + " " + (path.startsWith(one) ? one + "ID" : path) + (path.startsWith("/upload/") ? " " + params.get("uploadType") : "")) {
            case "GET /drive/v3/files" -> send(ex, 200, list(params.getOrDefault("q", "")));
            case "POST /drive/v3/files" -> send(ex, 200, json(create(parseJson(body), null, null)));
            case "GET /drive/v3/files/ID" -> {
                Meta m = get(URLDecoder.decode(path.substring(one.length()), UTF_8));
                if ("media".equals(params.get("alt"))) download(ex, m); else send(ex, 200, json(m));
            }
            case "POST /upload/drive/v3/files multipart" -> multipart(ex, contentType, body);
            case "POST /upload/drive/v3/files media" -> send(ex, 200, json(create(Map.of(), body, contentType)));
            case "POST /upload/drive/v3/files resumable" -> {
                String id = newSession(parseJson(body), ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
                ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                ex.sendResponseHeaders(200, -1);
            }
            case "PUT /upload/drive/v3/files resumable" -> resumable(ex, params.getOrDefault("upload_id", ""), body);
            default -> throw new HttpError(404, "Not found: " + method + " " + path);
        }
    }

    private synchronized Meta get(String id) {
        if (!files.containsKey(id)) throw new HttpError(404, "File not found: " + id + ".");
        return files.get(id);
    }

    private synchronized String list(String query) {
        List<Predicate<Meta>> terms = new ArrayList<>();
        String qs = query.trim();
        Matcher m = TERM.matcher(qs);
        for (int pos = 0; pos < qs.length(); pos = m.end()) {
            if (!m.region(pos, qs.length()).lookingAt()) throw new HttpError(400, "Invalid Value: unsupported query '" + query + "'");
            String v = (m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : "").replaceAll("\\\\(.)", "$1");
            boolean eq = "=".equals(m.group(2));
            if ("name".equals(m.group(1))) terms.add(f -> f.name().equals(v) == eq);
            else if (m.group(1) != null) terms.add(f -> f.mimeType().equals(v) == eq);
            else if (m.group(4) != null) terms.add(f -> f.parents().contains(v));
            else if ("true".equals(m.group(5))) terms.add(f -> false); // nothing is ever trashed here
        }
        StringBuilder b = new StringBuilder("{\"kind\":\"drive#fileList\",\"incompleteSearch\":false,\"files\":[");
        files.values().stream().filter(f -> terms.stream().allMatch(t -> t.test(f)))
                .sorted(Comparator.comparingLong(Meta::created).thenComparing(Meta::id))
                .forEach(f -> b.append(b.charAt(b.length() - 1) == '[' ? "" : ",").append(json(f)));
        return b.append("]}").toString();
    }

    private synchronized Meta create(Map<String, Object> in, byte[] data, String mediaType) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        String type = in.get("mimeType") instanceof String s ? s : mediaType != null ? mediaType.split(";")[0].trim() : "application/octet-stream";
        List<String> parents = new ArrayList<>();
        if (in.get("parents") instanceof List<?> l) for (Object o : l) parents.add(String.valueOf(o));
        if (parents.isEmpty()) parents.add("root");
        for (String p : parents) if (!p.equals("root") && !files.containsKey(p)) throw new HttpError(404, "File not found: " + p + ".");
        Meta m = new Meta(id, in.get("name") instanceof String s ? s : "Untitled", type, List.copyOf(parents), System.currentTimeMillis());
        if (!FOLDER.equals(type)) Files.write(new File(folder, id + ".bin").toPath(), data == null ? new byte[0] : data);
        Properties p = new Properties();
        p.putAll(Map.of("name", m.name(), "mimeType", type, "parents", String.join(",", parents), "created", "" + m.created()));
        try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) { p.store(out, null); }
        files.put(id, m);
        return m;
    }

    private void multipart(HttpExchange ex, String contentType, byte[] body) throws IOException {
        String ct = contentType == null ? "" : contentType;
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct);
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/related") || !bm.find())
            throw new HttpError(400, "Multipart upload needs Content-Type multipart/related with a boundary");
        String s = new String(body, ISO_8859_1), delim = "--" + bm.group(1);
        List<String[]> parts = new ArrayList<>(); // {headers, content}
        for (int p = s.indexOf(delim); p >= 0 && !s.startsWith("--", p + delim.length()); ) {
            int next = s.indexOf("\r\n" + delim, p + delim.length());
            String part = next < 0 ? "" : s.substring(p + delim.length(), next);
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) throw new HttpError(400, "Malformed multipart body");
            parts.add(new String[] {part.substring(0, h), part.substring(h + 4)});
            p = next + 2;
        }
        if (parts.size() != 2) throw new HttpError(400, "Multipart upload needs exactly 2 parts, got " + parts.size());
        Matcher cm = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n]+)").matcher(parts.get(1)[0]);
        byte[] data = parts.get(1)[1].getBytes(ISO_8859_1);
        if (Pattern.compile("(?im)^content-transfer-encoding:\\s*base64").matcher(parts.get(1)[0]).find())
            data = Base64.getMimeDecoder().decode(data);
        send(ex, 200, json(create(parseJson(parts.get(0)[1].getBytes(ISO_8859_1)), data, cm.find() ? cm.group(1) : null)));
    }

    private synchronized String newSession(Map<String, Object> meta, String type) {
        sessions.put(Long.toString(nextSession), new Session(meta, type, new byte[0]));
        return Long.toString(nextSession++);
    }

    private synchronized void resumable(HttpExchange ex, String uploadId, byte[] body) throws IOException {
        Session se = sessions.get(uploadId);
        if (se == null) throw new HttpError(404, "No such upload session: " + uploadId);
        String cr = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = RANGE.matcher(cr == null ? "" : cr.trim());
        if (cr != null && !m.matches()) throw new HttpError(400, "Bad Content-Range: " + cr);
        int start = cr != null && m.group(1) != null ? Integer.parseInt(m.group(1)) : se.data().length;
        if (start > se.data().length) throw new HttpError(400, "Upload chunk starts after the received bytes");
        byte[] data = Arrays.copyOf(se.data(), start + body.length);
        System.arraycopy(body, 0, data, start, body.length);
        long total = cr == null ? data.length : "*".equals(m.group(2)) ? -1 : Long.parseLong(m.group(2));
        if (total < 0 || data.length < total) {
            sessions.put(uploadId, new Session(se.meta(), se.type(), data));
            if (data.length > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (data.length - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        sessions.remove(uploadId);
        send(ex, 200, json(create(se.meta(), data, se.type())));
    }

    private void download(HttpExchange ex, Meta m) throws IOException {
        if (FOLDER.equals(m.mimeType())) throw new HttpError(400, "Only files with binary content can be downloaded.");
        byte[] data = Files.readAllBytes(new File(folder, m.id() + ".bin").toPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher r = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
        ex.getResponseHeaders().set("Content-Type", m.mimeType());
        if (!r.matches() || data.length == 0) { send(ex, 200, null, data); return; }
        long from = Long.parseLong(r.group(1)), to = r.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(r.group(2)), data.length - 1);
        if (from > to) throw new HttpError(416, "Requested range not satisfiable");
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        send(ex, 206, null, Arrays.copyOfRange(data, (int) from, (int) to + 1));
    }

    private void send(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.getBytes(UTF_8));
    }
    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private String json(Meta m) {
        StringBuilder b = new StringBuilder("{\"kind\":\"drive#file\",\"id\":").append(q(m.id())).append(",\"name\":")
                .append(q(m.name())).append(",\"mimeType\":").append(q(m.mimeType())).append(",\"parents\":[");
        for (int i = 0; i < m.parents().size(); i++) b.append(i > 0 ? "," : "").append(q(m.parents().get(i)));
        b.append(']');
        if (!FOLDER.equals(m.mimeType())) b.append(",\"size\":\"").append(new File(folder, m.id() + ".bin").length()).append('"');
        String time = q(Instant.ofEpochMilli(m.created()).toString());
        return b.append(",\"createdTime\":").append(time).append(",\"modifiedTime\":").append(time).append('}').toString();
    }

    private static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    /** Minimal JSON reader: an object whose values are strings, string arrays or literals (kept as text). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseJson(byte[] body) {
        String s = new String(body, UTF_8);
        if (s.isBlank()) return Map.of();
        int[] pos = {0};
        try { if (value(s, pos) instanceof Map<?, ?> m) return (Map<String, Object>) m; } catch (RuntimeException e) { /* bad */ }
        throw new HttpError(400, "Invalid JSON body");
    }

    private static Object value(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
        char c = s.charAt(pos[0]);
        if (c == '"') return string(s, pos);
        if (c != '{' && c != '[') { // number, true, false, null: kept as text
            int st = pos[0];
            while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
            return s.substring(st, pos[0]);
        }
        char close = c == '{' ? '}' : ']';
        Map<String, Object> map = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        for (pos[0]++; ; ) {
            while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
            if (s.charAt(pos[0]) == close) { pos[0]++; return close == '}' ? map : list; }
            if (s.charAt(pos[0]) == ',') { pos[0]++; continue; }
            if (close == ']') { list.add(value(s, pos)); continue; }
            String key = (String) value(s, pos);
            while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
            if (s.charAt(pos[0]++) != ':') throw new IllegalArgumentException("expected ':'");
            map.put(key, value(s, pos));
        }
    }

    private static String string(String s, int[] pos) {
        StringBuilder b = new StringBuilder();
        for (pos[0]++; ; ) {
            char c = s.charAt(pos[0]++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(pos[0]++);
            int k = "ntrbf".indexOf(e);
            if (e == 'u') { b.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16)); pos[0] += 4; }
            else b.append(k >= 0 ? "\n\t\r\b\f".charAt(k) : e);
        }
    }
}
