// Replacement for the Dropbox API v2 server, for tests and local runs: only the app's calls (upload,
// list_folder, download) over HTTPS on loopback; "/Backup/a.txt" is <folder>/Backup/a.txt.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Serves Dropbox v2 upload, list_folder and download calls from a local folder over HTTPS on
 * loopback, and lets any non-blank bearer token through, unlike Dropbox, which rejects tokens it
 * did not issue.
 */
public final class DropboxStubServer {
  private static final Pattern PATH = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
  private final File root, keyStore;
  private final String password;
  private HttpsServer server;

  public DropboxStubServer(File folder, File keyStore, String password) {
    this.root = folder;
    this.keyStore = keyStore;
    this.password = password;
  }

  public void start(int port) throws Exception {
    char[] pw = password.toCharArray();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(KeyStore.getInstance(keyStore, pw), pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", this::handle);
    server.start();
  }

  // Not "localhost:<port>": the SDK takes a host with ':' for IPv6. OkHttp maps this to 127.0.0.1.
  public String host() {
    return "[::ffff:127.0.0.1]:" + server.getAddress().getPort();
  }

  public void stop() {
    if (server != null) server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    DropboxStubServer s = new DropboxStubServer(new File(args[0]), new File(args[1]), args[2]);
    s.start(args.length > 3 ? Integer.parseInt(args[3]) : 8443);
    System.out.println(s.host());
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      // Read all of the body first: answering before that can stall the next request
      byte[] body = x.getRequestBody().readAllBytes();
      String auth = x.getRequestHeaders().getFirst("Authorization");
      String arg = x.getRequestHeaders().getFirst("Dropbox-API-Arg");
      if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).isBlank()) {
        send(x, 401, "{\"error_summary\":\"invalid_access_token/\","
            + "\"error\":{\".tag\":\"invalid_access_token\"}}");
        return;
      }
      switch (x.getRequestURI().getPath()) {
        // Upload ignores any "mode" in the argument and always overwrites the file, whereas
        // Dropbox's default add mode reports a conflict when the file already exists.
        case "/2/files/upload" -> {
          File f = resolve(arg);
          f.getParentFile().mkdirs();
          Files.write(f.toPath(), body);
          send(x, 200, meta(f));
        }
        case "/2/files/list_folder" -> {
          File dir = resolve(new String(body, UTF_8));
          if (!dir.isDirectory()) throw new FileNotFoundException();
          String list = String.join(",", Arrays.stream(dir.listFiles()).sorted().map(this::meta).toList());
          // The listing is never paged and ignores "recursive", so it gives only direct children
          // with a fixed cursor, unlike Dropbox, which can return has_more and nested entries.
          send(x, 200, "{\"entries\":[" + list + "],\"cursor\":\"stub\",\"has_more\":false}");
        }
        case "/2/files/download" -> {
          File f = resolve(arg);
          if (!f.isFile()) throw new FileNotFoundException();
          x.getResponseHeaders().set("Dropbox-API-Result", meta(f));
          x.getResponseHeaders().set("Content-Type", "application/octet-stream");
          x.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
          Files.copy(f.toPath(), x.getResponseBody());
        }
        default -> throw new IllegalArgumentException("Unknown endpoint");
      }
    } catch (FileNotFoundException e) {
      send(x, 409, "{\"error_summary\":\"path/not_found/\","
          + "\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    } catch (Exception e) {
      send(x, 400, e.toString());
    } finally {
      x.close();
    }
  }

  /** The file for the "path" in a JSON argument, matching existing names case-insensitively. */
  private File resolve(String json) {
    Matcher m = PATH.matcher(json == null ? "" : json);
    if (!m.find()) throw new IllegalArgumentException("No path");
    // Undo JSON escapes (\b, \n etc. don't occur in paths)
    String path = Pattern.compile("\\\\(u(....)|.)").matcher(m.group(1))
        .replaceAll(e -> Matcher.quoteReplacement(e.group(2) == null ? e.group(1)
            : "" + (char) Integer.parseInt(e.group(2), 16)));
    if (!path.isEmpty() && !path.startsWith("/")) throw new IllegalArgumentException("Bad path");
    File f = root;
    for (String seg : path.split("/")) {
      if (seg.equals(".") || seg.equals("..")) throw new IllegalArgumentException("Bad path");
      if (seg.isEmpty()) continue;
      File next = new File(f, seg);
      for (String n : f.isDirectory() ? f.list() : new String[0])
        if (lower(n).equals(lower(seg))) next = new File(f, n);
      f = next;
    }
    return f;
  }

  private String meta(File f) {
    String p = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    String m = String.format("{\".tag\":\"%s\",\"name\":%s,\"id\":\"id:%x\",\"path_lower\":%s,"
        + "\"path_display\":%s", f.isDirectory() ? "folder" : "file", q(f.getName()), lower(p).hashCode(),
        q(lower(p)), q(p));
    if (f.isDirectory()) return m + "}";
    String t = q(Instant.ofEpochSecond(f.lastModified() / 1000).toString());
    return m + String.format(",\"client_modified\":%s,\"server_modified\":%s,\"rev\":\"%x%09x\",\"size\":%d}",
        t, t, f.length(), f.lastModified(), f.length());
  }

  private static String lower(String s) {
    return s.toLowerCase(Locale.ROOT);
  }

  /** A JSON string, non-ASCII escaped so it can also go into an HTTP header. */
  private static String q(String s) {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c
          : c < 32 || c > 126 ? String.format("\\u%04x", (int) c) : "" + c);
    return b.append('"').toString();
  }

  private static void send(HttpExchange x, int code, String body) throws IOException {
    byte[] b = body.getBytes(UTF_8);
    x.getResponseHeaders().set("Content-Type", code == 400 ? "text/plain" : "application/json");
    x.sendResponseHeaders(code, b.length);
    x.getResponseBody().write(b);
  }
}
