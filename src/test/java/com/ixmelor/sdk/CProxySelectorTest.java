/*
 * Tests CProxySelector's routing without a running proxy. Each selector is built with one wildcard
 * host and one exact host, and its local proxy is set to a fixed Proxy for port 4321. It is then
 * asked for URIs under each mode. A URI counts as proxied when the first Proxy returned equals
 * that local one.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;

import org.junit.Test;

public class CProxySelectorTest {
  private static final Proxy LOCAL = ProxyConfigTask.createProxy(4321);

  private static boolean proxied(CProxySelector selector, String url) {
    return selector.select(URI.create(url)).get(0).equals(LOCAL);
  }

  private static CProxySelector selector(int mode) {
    CProxySelector s = new CProxySelector(null, mode, Arrays.asList("*.example.com", "api.test.org"));
    s.setLocalProxy(LOCAL);
    s.enabled = true;
    return s;
  }

  @Test
  public void routesEachHostByMode() {
    CProxySelector off = selector(ProxyMode.OFF);
    assertTrue(proxied(off, "http://anything.org/"));
    assertTrue(proxied(off, "https://cdn.example.com/x"));

    CProxySelector except = selector(ProxyMode.EXCEPT);
    assertFalse(proxied(except, "https://cdn.example.com/x"));
    // Host matching ignores case, so API.test.org matches the listed api.test.org.
    assertFalse(proxied(except, "http://API.test.org/"));
    assertTrue(proxied(except, "http://anything.org/"));
    // *.example.com covers subdomains but not example.com itself, so in EXCEPT mode the bare
    // domain is still proxied.
    assertTrue(proxied(except, "http://example.com/"));
    // User info, a port and an underscore in the host still leave it matched by *.example.com, so
    // it goes direct.
    assertFalse(proxied(except, "http://user@my_host.example.com:8080/"));

    // Mode 2 is neither OFF nor EXCEPT, so only the listed hosts are proxied.
    CProxySelector only = selector(2);
    assertTrue(proxied(only, "https://a.b.example.com/"));
    assertFalse(proxied(only, "http://anything.org/"));
  }

  @Test
  public void ownHostsAndADisabledSelectorGoDirect() {
    CProxySelector off = selector(ProxyMode.OFF);
    // The SDK's own session and upload hosts go direct even in OFF mode. Other hosts under the
    // same domains are still proxied.
    assertEquals(Proxy.NO_PROXY, off.select(URI.create("https://portal.ixmelor.com/session")).get(0));
    assertEquals(Proxy.NO_PROXY, off.select(URI.create("https://stats.ixmelor.net/upload")).get(0));
    assertTrue(proxied(off, "http://probe.ixmelor.com/"));
    assertTrue(proxied(off, "https://httpstest.ixmelor.net/"));

    off.enabled = false;
    assertEquals(Proxy.NO_PROXY, off.select(URI.create("http://anything.org/")).get(0));
    // A null host list with no local proxy set gives NO_PROXY.
    CProxySelector none = new CProxySelector(null, ProxyMode.OFF, null);
    none.enabled = true;
    assertEquals(Proxy.NO_PROXY, none.select(URI.create("http://anything.org/")).get(0));
    // Port 0 yields no Proxy at all.
    assertNull(ProxyConfigTask.createProxy(0));
  }
}
