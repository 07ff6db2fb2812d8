// Stand-in replacement of the Google Drive v3 REST server for tests and local runs. It serves only the
// calls the app makes (list, create folder, multipart upload, download) from files kept in a folder.
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import static java.nio.charset.StandardCharsets.*;

public final class DriveStubServer {
  private static final Pattern TERM = Pattern.compile(
      "(?:(name|mimeType) = '([^']*)'|'([^']*)' in parents|trashed = false)(?: and |$)");
  private static final Pattern ESCAPE = Pattern.compile("\\\\(?:u(\\p{XDigit}{4})|([bfnrt\"\\\\/]))");
  private static final Pattern STRING = Pattern.compile("\"([^\"\\\\]*(?:\\\\.[^\"\\\\]*)*)\"\\s*(:?)");

  private static class HttpError extends RuntimeException {
    final int code;
    HttpError(int code, String message) { super(message); this.code = code; }
  }

  private final File folder;
  private final Map<String, Properties> files = new TreeMap<>(); // id -> name, mimeType, parents
  private HttpServer server;

  public DriveStubServer(File folder) { this.folder = folder; }

  public void start(int port) throws IOException {
    folder.mkdirs();
    for (File f : folder.listFiles((d, n) -> n.endsWith(".properties"))) {
      Properties p = new Properties();
      p.load(new StringReader(Files.readString(f.toPath())));
      files.put(f.getName().replace(".properties", ""), p);
    }
    // No executor: one request at a time, on the server's thread.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws Exception {
    DriveStubServer s = new DriveStubServer(new File(args[0]));
    s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
    System.out.println(s.rootUrl());
  }

  private void handle(HttpExchange ex) throws IOException {
    int code = 200;
    String json;
    try {
      if (!(ex.getRequestHeaders().getFirst("Authorization") + "").startsWith("Bearer "))
        throw new HttpError(401, "Missing Bearer token");
      json = route(ex);
    } catch (Exception e) {
      code = e instanceof HttpError h ? h.code : e instanceof ZipException ? 400 : 500;
      json = "{\"error\":{\"code\":" + code + ",\"message\":" + q(e.getMessage() + "") + "}}";
    }
    if (json != null) send(ex, code, "application/json", json.getBytes(UTF_8));
    ex.close();
  }

  // Returns the JSON answer, or null once it sent a download.
  private String route(HttpExchange ex) throws IOException {
    Map<String, String> params = new HashMap<>();
    for (String kv : (ex.getRequestURI().getRawQuery() + "").split("&"))
      params.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), UTF_8));
    byte[] body = ex.getRequestBody().readAllBytes();
    if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
      body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
    String path = ex.getRequestURI().getPath(), one = "/drive/v3/files/", id = path.replace(one, "");
    String route = ex.getRequestMethod() + " " + (path.startsWith(one) ? one + "ID" : path);
    return switch (route) {
      case "GET /drive/v3/files" -> list(params.getOrDefault("q", ""));
      case "POST /drive/v3/files" -> create(new String(body, UTF_8), null, null);
      case "POST /upload/drive/v3/files" -> multipart(ex, params.get("uploadType"), body);
      case "GET /drive/v3/files/ID" -> {
        if (!files.containsKey(id) || !"media".equals(params.get("alt")) || !bin(id).exists())
          throw new HttpError(404, "File not found: " + id);
        // A 200 with the whole file also ends the client's ranged (0-32MiB) download.
        send(ex, 200, files.get(id).getProperty("mimeType"), Files.readAllBytes(bin(id).toPath()));
        yield null;
      }
      default -> throw new HttpError(404, "Not found: " + route);
    };
  }

  private String list(String query) {
    List<Map.Entry<String, String>> terms = new ArrayList<>();
    Matcher m = TERM.matcher(query);
    for (int at = 0; at < query.length(); at = m.end()) {
      if (!m.region(at, query.length()).lookingAt())
        throw new HttpError(400, "Unsupported query: " + query);
      if (m.group(2) != null) terms.add(Map.entry(m.group(1), m.group(2)));
      if (m.group(3) != null) terms.add(Map.entry("parents", m.group(3)));
      // "trashed = false": nothing is ever trashed here
    }
    List<String> found = files.keySet().stream().filter(id -> files.get(id).entrySet().containsAll(terms))
        .map(this::json).toList();
    return "{\"files\":[" + String.join(",", found) + "]}";
  }

  // Stores a new file from its flat JSON metadata; data is null for a folder.
  private String create(String metaJson, byte[] data, String mediaType) throws IOException {
    if (!metaJson.strip().startsWith("{")) throw new HttpError(400, "Invalid JSON metadata");
    Properties p = new Properties();
    String key = "";
    for (Matcher s = STRING.matcher(metaJson); s.find(); ) {
      String v = unescape(s.group(1));
      if (!s.group(2).isEmpty()) key = v;
      else p.setProperty(key, v); // "parents":["id"]: one parent
    }
    p.putIfAbsent("name", "Untitled");
    p.putIfAbsent("mimeType", mediaType != null ? mediaType : "application/octet-stream");
    p.putIfAbsent("parents", "root");
    String id = UUID.randomUUID().toString().replace("-", "");
    if (data != null) Files.write(bin(id).toPath(), data);
    try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
      p.store(out, null);
    }
    files.put(id, p);
    return json(id);
  }

  // Body: --B, headers, "", JSON, --B, headers, "", media, --B-- (B: boundary; CRLF line ends).
  private String multipart(HttpExchange ex, String uploadType, byte[] body) throws IOException {
    String b = (ex.getRequestHeaders().getFirst("Content-Type") + "").replaceAll(".*boundary=", "");
    String d = Pattern.quote("--" + b), part = "\r\n(.*?)\r\n\r\n(.*?)\r\n"; // headers, content
    Matcher m = Pattern.compile("(?s)" + d + part + d + part + d + "--\r\n").matcher(new String(body, ISO_8859_1));
    if (!"multipart".equals(uploadType) || !m.matches()) throw new HttpError(400, "Expected a multipart body");
    Matcher type = Pattern.compile("(?i)content-type: *([^;\r\n]+)").matcher(m.group(3));
    return create(new String(m.group(2).getBytes(ISO_8859_1), UTF_8), m.group(4).getBytes(ISO_8859_1),
        type.find() ? type.group(1) : null);
  }

  private File bin(String id) { return new File(folder, id + ".bin"); }

  private static String unescape(String s) {
    return ESCAPE.matcher(s).replaceAll(r -> Matcher.quoteReplacement("" + (r.group(1) != null
        ? (char) Integer.parseInt(r.group(1), 16) : "\b\f\n\r\t\"\\/".charAt("bfnrt\"\\/".indexOf(r.group(2))))));
  }

  private String json(String id) {
    Properties f = files.get(id);
    return "{\"id\":" + q(id) + ",\"name\":" + q(f.getProperty("name")) + ",\"mimeType\":"
        + q(f.getProperty("mimeType")) + ",\"parents\":[" + q(f.getProperty("parents")) + "]}";
  }

  // JSON string; quotes, backslashes and control characters are written as unicode escapes.
  private static String q(String s) {
    return '"' + Pattern.compile("[\"\\\\\\x00-\\x1f]").matcher(s)
        .replaceAll(r -> String.format("\\\\u%04x", (int) r.group().charAt(0))) + '"';
  }

  private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
