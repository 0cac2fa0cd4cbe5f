/*
 * Stand-in for the native local proxy (the Java face com.ixmelor.cproxy.CProxyJNI and its JNI
 * library), which can't be had here. init() opens a plain HTTP proxy listener on 127.0.0.1 on a
 * free port. It answers a request for its own address with 200 (the health probe), forwards
 * absolute-form HTTP requests and CONNECT tunnels to their target, and reports each one to
 * statsDispatcher.addRequestStats with what it measured. The other setters keep what they are given.
 */
package com.ixmelor.cproxy;

import com.ixmelor.sdk.CProxySelector;
import com.ixmelor.sdk.StatsDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CProxyJNI {

  private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "PATCH", "CONNECT"};
  private static final int TIMEOUT_MS = 30000;

  private static ServerSocket listener;
  private static Thread acceptor;
  private static volatile int listenPort;
  /** The instance whose statsDispatcher the listener reports to: the one created last. */
  private static volatile CProxyJNI current;

  public static volatile Object[] configuration;
  public static final Map<String, String> options = new ConcurrentHashMap<>();
  public static final Map<Integer, Integer> values = new ConcurrentHashMap<>();
  public static volatile String clientKey;
  public static volatile long serverTime;
  public static volatile String[] serverList;
  public static final AtomicInteger networkChanges = new AtomicInteger();

  public boolean libraryLoaded = true;
  public volatile boolean initialized;
  public boolean passthrough, passThru, keepAlive, dnsCache, setting4, setting13;
  public volatile boolean serverListReady;
  public int port, timeout, flags;
  public String token;
  public volatile CProxySelector proxySelector;
  public volatile StatsDispatcher statsDispatcher;

  public CProxyJNI() {
    current = this;
  }

  public static int getPort() {
    return listenPort;
  }

  public static void configure(int maxConnections, String name, int a, String name2, int b, int c,
      long[] perfMap, long[] sizesMap, long[] metaMap, long[] sslMap, String alpn) {
    configuration = new Object[] {maxConnections, name, a, name2, b, c, perfMap, sizesMap, metaMap, sslMap, alpn};
  }

  public static void setOption(String name, String value) {
    options.put(name, value);
  }

  public static void setValue(int option, int value) {
    values.put(option, value);
  }

  public static void setClientKey(String key) {
    clientKey = key;
  }

  public static void setServerTime(long time) {
    serverTime = time;
  }

  public static void setServerList(String[] servers) {
    serverList = servers;
  }

  public static void onNetworkChange() {
    networkChanges.incrementAndGet();
  }

  /** Opens a new listener in place of any earlier one; 0 on success, -1 when it can't listen. */
  public static synchronized int init() {
    close();
    try {
      ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      listener = server;
      listenPort = server.getLocalPort();
      acceptor = daemon(() -> accept(server));
      return 0;
    } catch (IOException e) {
      return -1;
    }
  }

  /** Closes the listener; getPort() keeps its old port. */
  public static synchronized void close() {
    try {
      if (listener != null) listener.close();
      // A blocked accept() keeps the socket listening until it returns.
      if (acceptor != null) acceptor.join(TIMEOUT_MS);
    } catch (IOException e) {
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Opens the listener again, on a new port. */
  public static void refreshListener() {
    init();
  }

  /** Restarts the proxy; true when it listens. */
  public boolean restart() {
    refreshListener();
    synchronized (CProxyJNI.class) {
      return !listener.isClosed();
    }
  }

  private static Thread daemon(Runnable r) {
    Thread t = new Thread(r, "CProxyStandIn");
    t.setDaemon(true);
    t.start();
    return t;
  }

  private static void accept(ServerSocket server) {
    while (!server.isClosed()) {
      try {
        Socket client = server.accept();
        daemon(() -> serve(client, server.getLocalPort()));
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void serve(Socket client, int ownPort) {
    try (Socket c = client) {
      c.setSoTimeout(TIMEOUT_MS);
      long start = System.currentTimeMillis();
      InputStream in = c.getInputStream();
      OutputStream out = c.getOutputStream();
      String head = readHead(in);
      if (head == null) return;
      String[] lines = head.split("\r\n");
      String[] request = lines[0].split(" ");
      if (request[0].equals("CONNECT")) {
        tunnel(request[1], in, out, start);
        return;
      }
      URI uri = URI.create(request[1]);
      if (uri.getHost() == null || (uri.getPort() == ownPort && InetAddress.getByName(uri.getHost()).isLoopbackAddress())) {
        out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      forward(request, lines, uri, in, out, start, System.currentTimeMillis() - start);
    } catch (IOException | RuntimeException e) {
    }
  }

  private static void forward(String[] request, String[] lines, URI uri, InputStream in, OutputStream out,
      long start, long headerTime) throws IOException {
    long t0 = System.currentTimeMillis();
    try (Socket up = new Socket()) {
      try {
        up.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()), TIMEOUT_MS);
      } catch (IOException e) {
        out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      up.setSoTimeout(TIMEOUT_MS);
      long connected = System.currentTimeMillis();
      String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
      String target = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
      long bodyLength = 0;
      StringBuilder sb = new StringBuilder(request[0] + " " + target + " " + request[2] + "\r\n");
      for (int i = 1; i < lines.length; i++) {
        String name = lines[i].substring(0, Math.max(lines[i].indexOf(':'), 0)).trim().toLowerCase();
        if (name.equals("connection") || name.equals("proxy-connection")) continue;
        if (name.equals("content-length")) bodyLength = Long.parseLong(lines[i].substring(lines[i].indexOf(':') + 1).trim());
        sb.append(lines[i]).append("\r\n");
      }
      byte[] header = sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
      OutputStream upOut = up.getOutputStream();
      upOut.write(header);
      long bodyOut = copy(in, upOut, bodyLength);
      upOut.flush();
      long sent = System.currentTimeMillis();

      InputStream upIn = up.getInputStream();
      String responseHead = readHead(upIn);
      if (responseHead == null) throw new IOException("no response");
      long firstByte = System.currentTimeMillis();
      String[] responseLines = responseHead.split("\r\n");
      int status = Integer.parseInt(responseLines[0].split(" ")[1]);
      StringBuilder rb = new StringBuilder();
      for (String line : responseLines) {
        if (!line.toLowerCase().startsWith("connection:")) rb.append(line).append("\r\n");
      }
      byte[] responseHeader = rb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1);
      out.write(responseHeader);
      long bodyIn = copy(upIn, out, Long.MAX_VALUE);
      out.flush();
      long end = System.currentTimeMillis();

      long[] perf = {start, headerTime, 0, connected - t0, firstByte - sent, 0, end - firstByte, sent - connected, end - start};
      long[] sizes = {0, 0, 0, 0, header.length, bodyOut, responseHeader.length, bodyIn};
      report(uri.getHost(), target, request[0], perf, sizes, status);
    }
  }

  private static void tunnel(String authority, InputStream in, OutputStream out, long start) throws IOException {
    int colon = authority.lastIndexOf(':');
    String host = authority.substring(0, colon);
    long t0 = System.currentTimeMillis();
    try (Socket up = new Socket()) {
      up.connect(new InetSocketAddress(host, Integer.parseInt(authority.substring(colon + 1))), TIMEOUT_MS);
      up.setSoTimeout(TIMEOUT_MS);
      long connected = System.currentTimeMillis();
      out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      AtomicLong bytesOut = new AtomicLong();
      Thread upstream = new Thread(() -> {
        try {
          bytesOut.set(copy(in, up.getOutputStream(), Long.MAX_VALUE));
          up.shutdownOutput();
        } catch (IOException e) {
        }
      });
      upstream.setDaemon(true);
      upstream.start();
      long bytesIn = copy(up.getInputStream(), out, Long.MAX_VALUE);
      try {
        upstream.join(TIMEOUT_MS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      long end = System.currentTimeMillis();
      long[] perf = {start, 0, 0, connected - t0, 0, 0, 0, 0, end - start};
      long[] sizes = {0, 0, 0, 0, 0, bytesOut.get(), 0, bytesIn};
      report(host, null, "CONNECT", perf, sizes, 200);
    }
  }

  private static void report(String host, String path, String method, long[] perf, long[] sizes, int status) {
    CProxyJNI owner = current;
    StatsDispatcher dispatcher = owner == null ? null : owner.statsDispatcher;
    if (dispatcher != null) {
      dispatcher.addRequestStats(host, path, Arrays.asList(METHODS).indexOf(method), 0, perf, sizes,
          new long[] {0, 0, 0, 0, status, status}, new long[12], "");
    }
  }

  /** Reads up to the blank line that ends a header block; null at end of stream. */
  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int b, last = 0;
    while ((b = in.read()) != -1) {
      head.write(b);
      last = (last << 8) | b;
      if (last == 0x0D0A0D0A) {
        return head.toString(StandardCharsets.ISO_8859_1).substring(0, head.size() - 4);
      }
    }
    return null;
  }

  /** Copies at most limit bytes, or up to the end of the stream; returns the count. */
  private static long copy(InputStream in, OutputStream out, long limit) throws IOException {
    byte[] buf = new byte[8192];
    long total = 0;
    int n;
    while (total < limit && (n = in.read(buf, 0, (int) Math.min(buf.length, limit - total))) != -1) {
      out.write(buf, 0, n);
      out.flush();
      total += n;
    }
    return total;
  }
}
