/*
 * Stand-in for the two outside HTTPS servers that the app calls and that can't be had here: the
 * notes server's download endpoints (api/attachments/<id>, api/meetings/<room>/files/<id>) and the
 * media host (api/media/<id>). It serves the files of one folder by id, the last part of the path,
 * with a content type guessed from the file's first bytes; a request whose "Authorization: Bearer"
 * token is not the one it was started with gets 403, an id with no file 404. Runs and tests point
 * app.welsaro.example and media-host.example at this machine with a JVM hosts file
 * (-Djdk.net.hosts.file) and trust its keytool-made certificate; the app's URLs stay as they are.
 *
 * By hand (as root, for port 443): java stubs/server/stub/StubServer.java FOLDER TOKEN KEYSTORE PASSWORD
 */
package stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
  private final HttpsServer server;

  public StubServer(Path folder, String token, Path keystore, char[] password) throws Exception {
    var keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      keys.load(in, password);
    }
    var managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    var tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/api/", exchange -> {
      try (exchange) {
        String path = exchange.getRequestURI().getPath();
        Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          exchange.sendResponseHeaders(403, -1);
        } else if (!Files.isRegularFile(file) || !folder.equals(file.getParent())) {
          exchange.sendResponseHeaders(404, -1);
        } else {
          String type;
          try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            type = URLConnection.guessContentTypeFromStream(in);
          }
          exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
          exchange.sendResponseHeaders(200, Files.size(file));
          Files.copy(file, exchange.getResponseBody());
        }
      }
    });
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    new StubServer(Path.of(args[0]).toAbsolutePath(), args[1], Path.of(args[2]), args[3].toCharArray());
    System.out.println("serving " + args[0] + " on https://127.0.0.1:443/api/");
  }
}
