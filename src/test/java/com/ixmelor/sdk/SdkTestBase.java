/*
 * Gives each SDK test a fresh PortalServer and a loopback app server that answers 200 with "hello"
 * and the request path. Afterwards it restores the JVM-wide default ProxySelector. start() builds
 * and starts an SdkCore and blocks until its init thread ends, so tests can assert on the outcome
 * at once. The helpers make app requests, ask the default selector where a URI goes, and poll for
 * conditions.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertTrue;

import com.ixmelor.portal.PortalServer;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A portal stand-in for client key "key-1", a plain app server, and the SDK as an app starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
  /**
   * Captured when the test instance is built, so stopAll can put it back; otherwise a selector
   * installed in one test would route the next.
   */
  private final ProxySelector original = ProxySelector.getDefault();
  protected PortalServer portal;
  protected HttpServer app;
  protected SdkCore sdk;

  @Before
  public void startServers() throws Exception {
    portal = new PortalServer("key-1");
    portal.start();
    app = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    app.createContext("/", e -> {
      byte[] b = ("hello " + e.getRequestURI().getPath()).getBytes();
      e.sendResponseHeaders(200, b.length);
      e.getResponseBody().write(b);
      e.close();
    });
    app.start();
  }

  @After
  public void stopAll() {
    // fail() undoes the SDK's setup before the servers it talks to are stopped.
    if (sdk != null) sdk.fail();
    portal.stop();
    app.stop(0);
    ProxySelector.setDefault(original);
  }

  protected SdkCore start(String clientKey) throws Exception {
    sdk = new SdkCore(RuntimeEnvironment.getApplication(), clientKey, "1.0");
    sdk.start();
    // initThread stays null when start() found no connectivity, so there is nothing to join. The
    // 20-second join bounds a hung init.
    if (sdk.initThread != null) sdk.initThread.join(20000);
    return sdk;
  }

  protected URI appUri(String path) {
    return URI.create("http://127.0.0.1:" + app.getAddress().getPort() + path);
  }

  /** The app's own request, as an app makes it; returns the status. */
  protected int get(URI uri) throws Exception {
    // With no Proxy argument, the default ProxySelector chooses the route, as it would for app
    // code.
    HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(5000);
    try {
      c.getInputStream().readAllBytes();
      return c.getResponseCode();
    } finally {
      c.disconnect();
    }
  }

  protected static int proxyPort(URI uri) {
    Proxy p = ProxySelector.getDefault().select(uri).get(0);
    // 0 means direct; otherwise this is the proxy's port, which tests compare with
    // CProxyJNI.getPort().
    return p.type() == Proxy.Type.DIRECT ? 0 : ((InetSocketAddress) p.address()).getPort();
  }

  /** Whether an uploaded request event holds this path. */
  protected boolean uploaded(String path) {
    // Matches the path as it appears in the array's JSON text, where org.json writes each slash as
    // backslash-slash. For /hello the text searched for is "path":"\/hello".
    return portal.uploads.stream().anyMatch(u -> u.body.optJSONArray("requests").toString().contains("\"path\":\"" + path.replace("/", "\\/") + "\""));
  }

  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    // Polls every 50 ms for up to 15 seconds, then fails with "timed out". An exception thrown by
    // the condition ends the wait at once.
    long end = System.currentTimeMillis() + 15000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }
}
