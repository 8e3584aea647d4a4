/*
 * Stand-in for FreeRDP's native engine on Android, which no registry serves and whose remote
 * desktop can't be had here; it keeps only the members that RdpActivity calls. A session opens a
 * plain TCP connection to the /v: endpoint instead of an RDP one, then asks for the login and about
 * the peer as the engine does, reports a /w: by /h: frame painted in one solid colour, and writes
 * the login and each pointer and key event to the connection as one text line, so the peer sees
 * what the user did. The peer closing, or a disconnect, ends the session.
 */
package com.freerdp.freerdpcore.services;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public final class LibFreeRDP {
  /** Callbacks of one session; they arrive on the session's own thread. */
  public interface Listener {
    void connected();

    void ended(String reason);

    boolean authenticate(StringBuilder username, StringBuilder domain, StringBuilder password);

    int certificate(String host, long port, String subject, String issuer, String fingerprint,
        long extra, boolean changed);

    void resized(int width, int height);

    void graphics(int x, int y, int width, int height);
  }

  private static final class Session {
    String host;
    int port;
    int width = 1024;
    int height = 768;
    int timeout = 15000;
    final Socket socket = new Socket();
    volatile OutputStream out;
  }

  private static final AtomicLong NEXT = new AtomicLong();
  private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();
  private static final Map<Long, Listener> LISTENERS = new ConcurrentHashMap<>();
  /** Events are written off the caller's thread, one after another in the order they were sent. */
  private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "freerdp-stub-writer");
    t.setDaemon(true);
    return t;
  });

  private LibFreeRDP() {}

  public static String freerdp_get_version() {
    return "stub-1.0";
  }

  public static long freerdp_new(Context context) {
    long id = NEXT.incrementAndGet();
    SESSIONS.put(id, new Session());
    return id;
  }

  public static void listen(long id, Listener listener) {
    LISTENERS.put(id, listener);
  }

  public static void forget(long id) {
    LISTENERS.remove(id);
  }

  /** Reads /v:host:port (an IPv6 host in brackets), /w:, /h: and /timeout:; other options pass. */
  public static boolean freerdp_parse_arguments(long id, String[] args) {
    Session s = SESSIONS.get(id);
    if (s == null) return false;
    try {
      for (String a : args) {
        if (a.startsWith("/v:")) {
          int colon = a.lastIndexOf(':');
          s.host = a.substring(3, colon).replace("[", "").replace("]", "");
          s.port = Integer.parseInt(a.substring(colon + 1));
        } else if (a.startsWith("/w:")) s.width = Integer.parseInt(a.substring(3));
        else if (a.startsWith("/h:")) s.height = Integer.parseInt(a.substring(3));
        else if (a.startsWith("/timeout:")) s.timeout = Integer.parseInt(a.substring(9));
      }
    } catch (RuntimeException e) {
      return false;
    }
    return s.host != null;
  }

  /** Returns at once; the session runs on its own thread and reports through its listener. */
  public static boolean freerdp_connect(long id) {
    Session s = SESSIONS.get(id);
    if (s == null || s.host == null) return false;
    new Thread(() -> run(id, s), "freerdp-stub-" + id).start();
    return true;
  }

  private static void run(long id, Session s) {
    String reason = null;
    try {
      s.socket.connect(new InetSocketAddress(InetAddress.getByName(s.host), s.port), s.timeout);
      StringBuilder user = new StringBuilder(), domain = new StringBuilder(), password = new StringBuilder();
      if (!listener(id).authenticate(user, domain, password)) throw new IOException("未提供登录信息");
      // A plain TCP peer shows no certificate: the prompt names the peer's address, and the
      // fingerprint is the SHA-256 of that address and port.
      String peer = s.socket.getInetAddress().getHostAddress() + ":" + s.socket.getPort();
      StringBuilder fingerprint = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(peer.getBytes(StandardCharsets.UTF_8))) {
        if (fingerprint.length() > 0) fingerprint.append(':');
        fingerprint.append(String.format("%02X", b & 0xff));
      }
      if (listener(id).certificate(s.host, s.port, "CN=" + peer, "CN=" + peer, fingerprint.toString(), 0, false) == 0)
        throw new IOException("证书未获信任");
      s.out = s.socket.getOutputStream();
      send(id, "login " + domain + " " + user);
      listener(id).resized(s.width, s.height);
      listener(id).connected();
      listener(id).graphics(0, 0, s.width, s.height);
      // The session lasts until the peer closes the connection or a disconnect closes the socket.
      while (s.socket.getInputStream().read() != -1) {}
    } catch (Exception e) {
      if (!s.socket.isClosed()) reason = e.getMessage() == null ? e.toString() : e.getMessage();
    }
    freerdp_disconnect(id);
    Listener l = LISTENERS.get(id);
    if (l != null) l.ended(reason);
  }

  private static Listener listener(long id) throws IOException {
    Listener l = LISTENERS.get(id);
    if (l == null) throw new IOException("会话已释放");
    return l;
  }

  public static boolean freerdp_disconnect(long id) {
    Session s = SESSIONS.get(id);
    if (s == null) return false;
    try {
      s.socket.close();
    } catch (IOException ignored) {
    }
    return true;
  }

  public static void freerdp_free(long id) {
    freerdp_disconnect(id);
    SESSIONS.remove(id);
  }

  /** Paints the asked rectangle of the remote frame in the stand-in's one colour. */
  public static boolean freerdp_update_graphics(long id, Bitmap bitmap, int x, int y, int width, int height) {
    int[] pixels = new int[width * height];
    Arrays.fill(pixels, 0xFF2F6FA8);
    bitmap.setPixels(pixels, 0, width, x, y, width, height);
    return true;
  }

  public static boolean freerdp_send_cursor_event(long id, int x, int y, int flags) {
    return send(id, "cursor " + x + " " + y + " 0x" + Integer.toHexString(flags));
  }

  public static boolean freerdp_send_key_event(long id, int keycode, boolean down) {
    return send(id, "key " + keycode + (down ? " down" : " up"));
  }

  public static boolean freerdp_send_unicodekey_event(long id, int keycode, boolean down) {
    return send(id, "unicode " + keycode + (down ? " down" : " up"));
  }

  private static boolean send(long id, String line) {
    Session s = SESSIONS.get(id);
    OutputStream out = s == null ? null : s.out;
    if (out == null) return false;
    WRITER.execute(() -> {
      try {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (IOException ignored) {
      }
    });
    return true;
  }
}
