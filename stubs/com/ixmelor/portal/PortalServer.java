/*
 * Stand-in for the SDK's portal, stats and upload servers, which can't be had here: one HTTPS
 * server on 127.0.0.1 (its key made at start with keytool) with the paths /session, /stats and
 * /upload. start() points the SDK's settings at it and makes HttpsURLConnection trust its key.
 * Session: answers the form with a SessionInit for the ClientKey it was sent, "OK" only for the
 * client key the stand-in was made with. Stats and upload: keep each gunzipped JSON body with its
 * Authorization header for the caller to read.
 */
package com.ixmelor.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer {

  /** A stats or upload request as the stand-in received it. */
  public static final class Received {
    public final JSONObject body;
    public final String authorization;

    Received(JSONObject body, String authorization) {
      this.body = body;
      this.authorization = authorization;
    }
  }

  private static final char[] PASSWORD = "standin".toCharArray();
  private static SSLContext sslContext;

  private final String clientKey;
  private HttpsServer server;

  /** The session settings the stand-in hands out. */
  public volatile int proxyMode = 0;
  public volatile String proxyHosts = "";
  public volatile int batchSize = 50;
  /** The status the stats and upload paths answer with. */
  public volatile int statsStatus = 204;

  public final List<JSONObject> sessions = new CopyOnWriteArrayList<>();
  public final List<Received> stats = new CopyOnWriteArrayList<>();
  public final List<Received> uploads = new CopyOnWriteArrayList<>();

  public PortalServer(String clientKey) {
    this.clientKey = clientKey;
  }

  public void start() throws Exception {
    SSLContext context = sslContext();
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/session", this::session);
    server.createContext("/stats", exchange -> receive(exchange, stats));
    server.createContext("/upload", exchange -> receive(exchange, uploads));
    server.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "PortalStandIn");
      t.setDaemon(true);
      return t;
    }));
    server.start();
    String base = "https://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("ixmelor.session.url", base + "/session");
    System.setProperty("ixmelor.stats.url", base + "/stats");
    System.setProperty("ixmelor.upload.url", base + "/upload");
    HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
  }

  public void stop() {
    server.stop(0);
  }

  private void session(HttpExchange exchange) throws IOException {
    JSONObject form = new JSONObject();
    try {
      for (String pair : read(exchange.getRequestBody()).split("&")) {
        String[] kv = pair.split("=", 2);
        form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
      sessions.add(form);
      String key = form.optString("ClientKey");
      JSONObject init = new JSONObject()
          .put("ClientKey", key)
          .put("Status", clientKey.equals(key) ? "OK" : "UNKNOWN_CLIENT")
          .put("SessionID", UUID.randomUUID().toString())
          .put("NProxyList", "127.0.0.1:" + server.getAddress().getPort())
          .put("EpochTime", System.currentTimeMillis() / 1000L)
          .put("AppID", Math.abs(key.hashCode()))
          .put("BatchSize", batchSize)
          .put("ProxyMode", proxyMode)
          .put("ProxyHosts", proxyHosts)
          .put("Passthrough", false)
          .put("KeepAlive", true)
          .put("DNSCache", true)
          .put("Token", UUID.randomUUID().toString())
          .put("Timeout", 30);
      answer(exchange, 200, new JSONObject().put("SessionInit", init).toString().getBytes(StandardCharsets.UTF_8));
    } catch (JSONException e) {
      answer(exchange, 400, new byte[0]);
    }
  }

  private void receive(HttpExchange exchange, List<Received> into) throws IOException {
    InputStream body = exchange.getRequestBody();
    if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      body = new GZIPInputStream(body);
    }
    try {
      into.add(new Received(new JSONObject(read(body)), exchange.getRequestHeaders().getFirst("Authorization")));
      answer(exchange, statsStatus, new byte[0]);
    } catch (JSONException e) {
      answer(exchange, 400, new byte[0]);
    }
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    // Closing each connection lets the local proxy's tunnels end, and so be reported, at once.
    exchange.getResponseHeaders().set("Connection", "close");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static String read(InputStream in) throws IOException {
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** A key pair for 127.0.0.1 made once with keytool, trusted by the same context. */
  private static synchronized SSLContext sslContext() throws Exception {
    if (sslContext != null) return sslContext;
    File store = new File(Files.createTempDirectory("portal").toFile(), "portal.p12");
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "portal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
        "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
        "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    if (keytool.waitFor() != 0) throw new IOException("keytool failed");
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(store)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keys);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    sslContext = context;
    return context;
  }
}
