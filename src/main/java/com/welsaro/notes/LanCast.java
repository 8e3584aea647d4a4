/*
 * Serves one note over plain HTTP to other devices on the local network for at most an hour. start
 * binds a random port on a chosen site-local IPv4 address, creates a 64-hex-character token that
 * travels in the URL fragment, and runs an accept loop that hands each connection to a four-thread
 * pool. Viewer files are served without the token, while /snapshot and /media/<id> require "Bearer
 * <token>". update replaces the note JSON and the image allowlist in the shared active Session;
 * stop or expiry clears it, and every worker rechecks it before answering.
 */
package com.welsaro.notes;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** Short-lived, token-protected local HTTP server that casts a note to the LAN. */
final class LanCast {
  /**
   * Supplies the bytes of the viewer files; handle only ever asks for index.html, viewer.js and
   * viewer.css.
   */
  interface Assets {
    byte[] read(String name) throws IOException;
  }

  /**
   * Sent on every reply: scripts and fetches may come only from this server's own origin, and
   * framing, forms and base URLs are refused.
   */
  private static final String CSP = "default-src 'none'; script-src 'self'; style-src 'self' "
      + "'unsafe-inline'; img-src 'self' data: blob:; connect-src 'self'; frame-src 'none'; "
      + "base-uri 'none'; form-action 'none'; frame-ancestors 'none'";
  /**
   * Collects the 36-character media ids referenced in the note HTML; only these ids are later
   * fetched through /media/.
   */
  private static final Pattern IMAGE =
      Pattern.compile("/api/media/([a-f0-9-]{36})", Pattern.CASE_INSENSITIVE);
  private final Assets assets;
  /**
   * Volatile because the accept thread and pool workers run outside the monitor; each compares it
   * by identity with the session it was given, so a replaced or cleared session is seen at once.
   */
  private volatile Session active;

  LanCast(Assets assets) {
    this.assets = assets;
  }

  /** Minimal RFC-8259 string encoder used by the tiny built-in server. */
  static String quote(String s) {
    StringBuilder r = new StringBuilder().append('"');
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') r.append('\\').append(c);
      else if (c < 0x20) r.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
      else r.append(c);
    }
    return r.append('"').toString();
  }

  /**
   * Keeps only site-local IPv4 addresses of interfaces that are up and not loopback; any failure
   * during enumeration returns what was gathered so far, possibly an empty list.
   */
  static List<String> addresses() {
    List<String> r = new ArrayList<>();
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      while (ifaces.hasMoreElements()) {
        NetworkInterface n = ifaces.nextElement();
        if (!n.isUp() || n.isLoopback()) continue;
        Enumeration<InetAddress> as = n.getInetAddresses();
        while (as.hasMoreElements()) {
          InetAddress a = as.nextElement();
          if (a instanceof Inet4Address && a.isSiteLocalAddress() && !a.isLoopbackAddress())
            r.add(a.getHostAddress());
        }
      }
    } catch (Exception ignored) {
    }
    return r;
  }

  /**
   * A session past its expiry is stopped here, so the status never reports a dead cast as active;
   * each address is written twice, as address and as label.
   */
  synchronized String info() {
    Session s = active;
    if (s != null && System.currentTimeMillis() > s.expires) {
      stop();
      s = null;
    }
    StringBuilder a = new StringBuilder();
    for (String address : addresses()) {
      if (a.length() > 0) a.append(',');
      a.append("{\"address\":")
          .append(quote(address))
          .append(",\"label\":")
          .append(quote(address))
          .append('}');
    }
    return "{\"active\":" + (s != null) + ",\"url\":" + quote(s == null ? "" : s.url)
        + ",\"addresses\":[" + a + "]}";
  }

  /**
   * Fields set in start are written before active publishes the session; auth, json and images are
   * volatile because update replaces them while workers read them.
   */
  private static final class Session {
    String token;
    String url;
    String address;
    ServerSocket socket;
    ExecutorService pool;
    long expires;
    long revision;
    volatile String auth = "", json = "";
    volatile Set<String> images = Collections.emptySet();
  }

  /**
   * The address must be one that addresses() currently lists, and validation runs before the old
   * cast is stopped, so bad input leaves a running cast untouched.
   */
  synchronized String start(String title, String html, String auth, String address)
      throws Exception {
    validate(title, html, auth);
    if (!addresses().contains(address)) throw new IOException("请选择可用的局域网地址");
    // Closes the previous socket and pool and clears active, so the old accept loop and its
    // workers stop serving.
    stop();
    Session s = new Session();
    byte[] raw = new byte[32];
    new SecureRandom().nextBytes(raw);
    StringBuilder t = new StringBuilder();
    // Each of the 32 random bytes becomes two lowercase hex digits, giving a 64-character token.
    for (byte b : raw) t.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    s.token = t.toString();
    s.address = address;
    s.expires = System.currentTimeMillis() + 60 * 60L * 1000L;
    s.socket = new ServerSocket();
    // Port 0 lets the system pick a free port, which then goes into the URL.
    s.socket.bind(new InetSocketAddress(InetAddress.getByName(address), 0), 16);
    // The one-second accept timeout makes the loop recheck active and the expiry at least once a
    // second.
    s.socket.setSoTimeout(1000);
    // Four workers and a queue of 16; when both are full, execute throws and the connection is
    // closed unanswered.
    s.pool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
    s.url = "http://" + address + ":" + s.socket.getLocalPort() + "/#" + s.token;
    // Published before update, since update throws when no session is active.
    active = s;
    update(title, html, auth);
    Thread thread =
        new Thread(
            () -> {
              // Any IOException other than a timeout, such as the one raised when stop closes the
              // socket, ends the loop.
              while (active == s && System.currentTimeMillis() < s.expires) {
                try {
                  Socket c = s.socket.accept();
                  c.setSoTimeout(3000);
                  try {
                    s.pool.execute(() -> handle(s, c));
                  } catch (RejectedExecutionException refused) {
                    c.close();
                  }
                } catch (SocketTimeoutException ignored) {
                } catch (IOException e) {
                  break;
                }
              }
              // Only a loop whose session is still current tears it down, so an old loop never
              // stops a newer cast.
              if (active == s) stop();
            },
            "welsaro-lan-cast");
    thread.setDaemon(true);
    thread.start();
    return info();
  }

  private static void validate(String title, String html, String auth) throws IOException {
    // Title up to 200 characters, HTML up to 2 MiB as UTF-8, auth 8 to 8192 printable ASCII
    // characters with no spaces.
    if (title == null
        || html == null
        || auth == null
        || title.length() > 200
        || html.getBytes(StandardCharsets.UTF_8).length > 2 * 1024 * 1024
        || !auth.matches("[\\x21-\\x7e]{8,8192}")) {
      throw new IOException("投屏内容无效或过大");
    }
  }

  synchronized String update(String title, String html, String auth) throws IOException {
    validate(title, html, auth);
    Session s = active;
    if (s == null) throw new IOException("投屏未开始");
    s.auth = auth;
    // Revision rises on every update, so the first update after start gives 1 and viewers polling
    // /snapshot can tell new content.
    s.json =
        "{\"title\":"
            + quote(title)
            + ",\"html\":"
            + quote(html)
            + ",\"revision\":"
            + ++s.revision
            + "}";
    Set<String> ids = new HashSet<>();
    Matcher matcher = IMAGE.matcher(html);
    while (matcher.find()) ids.add(matcher.group(1));
    s.images = ids;
    return info();
  }

  /**
   * Secrets and the allowlist are emptied first, so workers still running read empty values;
   * closing the socket unblocks accept, and shutdownNow interrupts the workers.
   */
  synchronized String stop() {
    Session s = active;
    active = null;
    if (s != null) {
      s.auth = "";
      s.json = "";
      s.images = Collections.emptySet();
      try {
        s.socket.close();
      } catch (Exception ignored) {
      }
      s.pool.shutdownNow();
    }
    return "{\"active\":false,\"url\":\"\"}";
  }

  private void handle(Session s, Socket c) {
    try (c) {
      // Requests are read as ISO-8859-1, one char per byte; a missing or overlong line, a line not
      // split into exactly three parts, or headers over 8192 characters close the connection with
      // no reply.
      BufferedReader in =
          new BufferedReader(
              new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
      String request = line(in);
      if (request == null || request.length() > 2048) return;
      String[] p = request.split(" ");
      if (p.length != 3) return;
      String path = p[1], authorization = "";
      int headerBytes = request.length();
      for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
        headerBytes += h.length();
        if (headerBytes > 8192) return;
        // Header name matched case-insensitively; if several Authorization headers arrive, the
        // last one wins.
        if (h.regionMatches(true, 0, "Authorization:", 0, 14))
          authorization = h.substring(14).trim();
      }
      OutputStream out = c.getOutputStream();
      if (!"GET".equals(p[0])) {
        reply(out, 405, "text/plain", new byte[0]);
        return;
      }
      // Rechecked per request because a queued task may run after stop or expiry.
      if (active != s || System.currentTimeMillis() > s.expires) {
        reply(out, 403, "text/plain", new byte[0]);
        return;
      }
      // Browsers never send the URL fragment, so the viewer files must load before any token is
      // presented.
      String asset =
          "/".equals(path)
              ? "index.html"
              : "/viewer.js".equals(path)
                  ? "viewer.js"
                  : "/viewer.css".equals(path) ? "viewer.css" : null;
      if (asset != null) {
        reply(
            out,
            200,
            asset.endsWith(".js")
                ? "text/javascript; charset=utf-8"
                : asset.endsWith(".css") ? "text/css; charset=utf-8" : "text/html; charset=utf-8",
            assets.read(asset));
        return;
      }
      // MessageDigest.isEqual compares in time that does not depend on where the first mismatch
      // lies.
      if (!MessageDigest.isEqual(
          authorization.getBytes(StandardCharsets.UTF_8),
          ("Bearer " + s.token).getBytes(StandardCharsets.UTF_8))) {
        reply(out, 403, "text/plain", new byte[0]);
        return;
      }
      if ("/snapshot".equals(path)) {
        reply(
            out,
            200,
            "application/json; charset=utf-8",
            s.json.getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (path.matches("/media/[a-fA-F0-9-]{36}")) {
        // substring(7) drops "/media/"; the id must appear in the current note's image set.
        String id = path.substring(7);
        if (!s.images.contains(id)) {
          reply(out, 404, "text/plain", new byte[0]);
          return;
        }
        HttpsURLConnection media =
            (HttpsURLConnection)
                new URL("https://media-host.example/api/media/" + id).openConnection();
        // Redirects are not followed, so only a direct 200 from the media service counts.
        media.setInstanceFollowRedirects(false);
        media.setConnectTimeout(5000);
        media.setReadTimeout(10000);
        media.setRequestProperty("Authorization", "Bearer " + s.auth);
        try {
          String contentType = media.getContentType();
          // Anything but a 200 with a png, jpeg, gif or webp type becomes 404.
          if (media.getResponseCode() != 200
              || contentType == null
              || !contentType.matches("(?i)image/(png|jpeg|gif|webp)(;.*)?")) {
            reply(out, 404, "text/plain", new byte[0]);
            return;
          }
          byte[] body;
          try (InputStream upstream = media.getInputStream()) {
            // Over 10 MiB, read throws and the outer catch closes the connection without a reply.
            body = read(upstream, 10 * 1024 * 1024);
          }
          // Rechecked after the slow fetch so a cast stopped meanwhile sends nothing.
          if (active == s) reply(out, 200, contentType, body);
        } finally {
          media.disconnect();
        }
        return;
      }
      reply(out, 404, "text/plain", new byte[0]);
    } catch (Exception ignored) {
    }
  }

  /**
   * Accepts LF or CRLF and drops every CR; returns null only at end of stream with nothing read,
   * and throws past 2048 characters.
   */
  static String line(BufferedReader in) throws IOException {
    StringBuilder b = new StringBuilder();
    for (int ch = in.read(); ; ch = in.read()) {
      if (ch == -1) return b.length() == 0 ? null : b.toString();
      if (ch == '\n') return b.toString();
      if (ch != '\r') b.append((char) ch);
      if (b.length() > 2048) throw new IOException("Header too long");
    }
  }

  static byte[] read(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n = in.read(buf); n != -1; n = in.read(buf)) {
      // Throws as soon as the total would pass the limit: with limit 10, chunks of 8 then 4 fail
      // at 12.
      if (b.size() + n > limit) throw new IOException("内容过大");
      b.write(buf, 0, n);
    }
    return b.toByteArray();
  }

  private static void reply(OutputStream out, int code, String type, byte[] body)
      throws IOException {
    // The reason phrase is always "Result", and Connection: close with an exact Content-Length
    // marks the end of the body.
    String head =
        "HTTP/1.1 "
            + code
            + " Result\r\nConnection: close\r\nContent-Type: "
            + type
            + "\r\nContent-Length: "
            + body.length
            + "\r\nCache-Control: no-store, private\r\nX-Content-Type-Options: nosniff\r\n"
            + "X-Frame-Options: DENY\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: "
            + CSP
            + "\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(body);
    out.flush();
  }
}
