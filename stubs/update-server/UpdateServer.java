/*
 * Stand-in for the update server at https://updates.example (not the real server). It serves, over
 * HTTPS with the self-signed certificate that ./certificate makes:
 *   GET /android-release.json                      release.json of this folder, with url, bytes and
 *                                                  sha256 of the package file added
 *   GET /downloads/B2-Flight-Lab-<versionName>.apk that package file, from this folder
 * and 404 for anything else. Both files are read once, when the server starts. The package file is not signed with the release key, so the app
 * refuses it when it verifies the download.
 *
 * By hand: stubs/update-server/certificate target/update-server
 *          java -Dupdate.server.keystore=target/update-server/server.p12 stubs/update-server/UpdateServer.java
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private UpdateServer() {}

  public static void main(String[] args) throws Exception {
    start(443);
    System.out.println("Update server stand-in on https://127.0.0.1:443");
  }

  /** Starts the server on 127.0.0.1 at the given port; the caller stops it. */
  public static HttpsServer start(int port) throws Exception {
    Path folder = Path.of(System.getProperty("update.server.dir", "stubs/update-server"));
    String release = Files.readString(folder.resolve("release.json")).trim();
    Matcher version = Pattern.compile("\"versionName\"\\s*:\\s*\"([^\"]+)\"").matcher(release);
    if (!version.find()) throw new IOException("release.json has no versionName");
    String name = "B2-Flight-Lab-" + version.group(1) + ".apk";
    byte[] apk = Files.readAllBytes(folder.resolve(name));
    byte[] releaseBody = (release.substring(0, release.lastIndexOf('}')) + ",\"url\":\"/downloads/" + name
        + "\",\"bytes\":" + apk.length + ",\"sha256\":\"" + sha256(apk) + "\"}").getBytes(StandardCharsets.UTF_8);
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("update.server.keystore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try (exchange) {
        String route = exchange.getRequestURI().getPath();
        if (!"GET".equals(exchange.getRequestMethod())) send(exchange, 405, new byte[0]);
        else if (route.equals("/android-release.json")) send(exchange, 200, releaseBody);
        else if (route.equals("/downloads/" + name)) send(exchange, 200, apk);
        else send(exchange, 404, new byte[0]);
      }
    });
    server.start();
    return server;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  private static String sha256(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
    return hex.toString();
  }
}
