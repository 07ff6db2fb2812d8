// Replacement for the Google Drive v3 server, for tests and local runs: only the app's calls (list,
// create folder, multipart upload, download), from files kept in a folder.
package stubserver;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;
import static java.nio.charset.StandardCharsets.*;

public final class DriveStubServer {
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
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle); // no executor: one request at a time
    server.start();
  }

  public String rootUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws IOException {
    DriveStubServer s = new DriveStubServer(new File(args[0]));
    s.start(args.length > 1 ? Integer.parseInt(args[1]) : 8090);
    System.out.println(s.rootUrl());
  }

  private void handle(HttpExchange ex) throws IOException {
    try {
      // Any value starting with "Bearer " passes and the token is never checked, where Drive
      // answers an invalid token with 401.
      if (!(ex.getRequestHeaders().getFirst("Authorization") + "").startsWith("Bearer "))
        throw new SecurityException();
      route(ex);
    } catch (Exception e) { // NoSuchFileException: unknown route or id
      int code = e instanceof SecurityException ? 401 : e instanceof NoSuchFileException ? 404 : 400;
      // The error body holds only the code, without the message and errors list that Drive sends.
      send(ex, code, "application/json", ("{\"error\":{\"code\":" + code + "}}").getBytes());
    }
    ex.close();
  }

  private void route(HttpExchange ex) throws IOException {
    String query = "&" + ex.getRequestURI().getRawQuery() + "&";
    InputStream in = ex.getRequestBody();
    if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
    byte[] body = in.readAllBytes();
    String call = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
    if (call.matches("GET /drive/v3/files/\\w+") && query.contains("&alt=media&")) {
      // No .bin (folder, unknown id): 404. A 200 also ends a ranged download.
      send(ex, 200, "application/octet-stream", Files.readAllBytes(bin(call.replaceAll(".*/", ""))));
      return;
    }
    String json = switch (call) {
      case "GET /drive/v3/files" -> // q is "" when absent
          list(URLDecoder.decode(query.replaceFirst(".*&q=([^&]*)&.*|.*", "$1"), UTF_8));
      case "POST /drive/v3/files" -> create(new String(body, UTF_8), null);
      case "POST /upload/drive/v3/files" -> {
        // uploadType=multipart: --B, headers, "", JSON, --B, headers, "", media, --B-- (CRLF lines)
        String part = "\r\n.*?\r\n\r\n(.*?)\r\n", text = new String(body, ISO_8859_1);
        Matcher m = Pattern.compile("(?s)(--[^\r\n]+)" + part + "\\1" + part + "\\1--\r\n").matcher(text);
        if (!m.matches()) throw new IllegalArgumentException();
        yield create(new String(m.group(2).getBytes(ISO_8859_1), UTF_8), m.group(3).getBytes(ISO_8859_1));
      }
      default -> throw new NoSuchFileException(call);
    };
    send(ex, 200, "application/json", json.getBytes(UTF_8));
  }

  // Terms joined by " and "; nothing is ever trashed here.
  private String list(String q) {
    String term = "(name|mimeType) = '([^']*)'|'([^']*)' in parents|trashed = false";
    // A q using any other operator, such as contains, or, or not, gets 400 here, though Drive
    // accepts them.
    if (!q.matches("(" + term + ")( and (" + term + "))*|")) throw new IllegalArgumentException();
    var wanted = new HashSet<>();
    for (Matcher m = Pattern.compile(term).matcher(q); m.find(); ) {
      if (m.group(2) != null) wanted.add(Map.entry(m.group(1), m.group(2)));
      if (m.group(3) != null) wanted.add(Map.entry("parents", m.group(3)));
    }
    var found = new StringJoiner(",", "{\"files\":[", "]}");
    // Matching is exact, results come in id order and all at once: no pageSize, paging or
    // nextPageToken as in Drive.
    files.forEach((id, p) -> { if (p.entrySet().containsAll(wanted)) found.add(json(id)); });
    return found.toString();
  }

  // Stores a file from flat JSON metadata (one parent); data is null for a folder.
  private String create(String json, byte[] data) throws IOException {
    Properties p = new Properties();
    Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\\[?\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    while (m.find()) p.setProperty(m.group(1), unescape(m.group(2)));
    Objects.requireNonNull(p.getProperty("name"));
    p.putIfAbsent("parents", "root");
    String id = UUID.randomUUID().toString().replace("-", "");
    if (data != null) Files.write(bin(id), data);
    try (OutputStream out = new FileOutputStream(new File(folder, id + ".properties"))) {
      p.store(out, null);
    }
    files.put(id, p);
    return json(id);
  }

  private Path bin(String id) { return new File(folder, id + ".bin").toPath(); }

  // Decodes JSON string escapes.
  private static String unescape(String s) {
    return Pattern.compile("\\\\(u....|.)").matcher(s).replaceAll(r -> {
      String e = r.group(1);
      char c = e.length() > 1 ? (char) Integer.parseInt(e, 1, 5, 16)
          : "\b\f\n\r\t\"\\/".charAt("bfnrt\"\\/".indexOf(e));
      return Matcher.quoteReplacement("" + c);
    });
  }

  // The fields the app asks for.
  private String json(String id) {
    return "{\"id\":" + q(id) + ",\"name\":" + q(files.get(id).getProperty("name")) + "}";
  }

  // Quoted JSON string; escapes " \ and control characters.
  private static String q(String s) {
    return '"' + Pattern.compile("[\"\\\\\\x00-\\x1f]").matcher(s)
        .replaceAll(r -> "\\\\u%04x".formatted((int) r.group().charAt(0))) + '"';
  }

  private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
  }
}
