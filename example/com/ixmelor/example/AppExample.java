/*
 * Runs the SDK end to end under Robolectric, the way a host app would. A PortalServer and a plain
 * loopback HTTP server are started, an activity is set up, and the SDK is started with the same
 * client key that was given to the PortalServer. The code then waits for useProxy and makes two
 * GETs to the app server. It pauses the activity and polls until the PortalServer has recorded an
 * upload, then prints the session forms, init stats and per-request stats it received. Nothing is
 * asserted, so the printed output is the whole result.
 */
package com.ixmelor.example;

import android.app.Activity;

import com.ixmelor.portal.PortalServer;
import com.ixmelor.sdk.SdkCore;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host app's part, run under Robolectric with the stand-ins in stubs/: it starts the SDK, makes
 * two requests of its own, goes to the background, and prints what came back and what the portal
 * stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

  @Test
  public void run() throws Exception {
    PortalServer portal = new PortalServer("example-key");
    portal.start();
    // Port 0 lets the system pick a free loopback port, which the requests below read back through
    // getAddress().
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", e -> {
      byte[] body = ("you asked for " + e.getRequestURI()).getBytes();
      e.sendResponseHeaders(200, body.length);
      e.getResponseBody().write(body);
      e.close();
    });
    server.start();

    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    SdkCore sdk = new SdkCore(RuntimeEnvironment.getApplication(), "example-key", "1.0");
    sdk.start();
    // Init runs on its own thread, so this polls up to 200 times at 50 ms, about ten seconds. If
    // useProxy never turns true, the loop still ends and the next line prints false.
    for (int i = 0; i < 200 && !sdk.useProxy; i++) Thread.sleep(50);
    System.out.println("SDK started, app traffic through the local proxy: " + sdk.useProxy);

    for (String path : new String[] {"/news", "/profile?id=7"}) {
      URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
      HttpURLConnection c = (HttpURLConnection) url.openConnection();
      c.setConnectTimeout(5000);
      c.setReadTimeout(5000);
      String body = new String(c.getInputStream().readAllBytes());
      // usingProxy() reports whether this connection was made through a proxy that the default
      // selection chose for the URL.
      System.out.println("GET " + path + " -> " + c.getResponseCode() + " \"" + body + "\", through the proxy: " + c.usingProxy());
    }

    activity.pause();
    // The upload arrives asynchronously after the pause, so this waits up to about ten seconds for
    // the first one to be recorded.
    for (int i = 0; i < 200 && portal.uploads.isEmpty(); i++) Thread.sleep(50);

    System.out.println("Portal stand-in, session form: " + portal.sessions);
    for (PortalServer.Received r : portal.stats) {
      System.out.println("Init stats (" + r.authorization + "): " + r.body);
    }
    for (PortalServer.Received r : portal.uploads) {
      // remove() takes the events array out of the body, so the summary line prints only the
      // shared fields; the events are printed one per line below.
      JSONArray requests = (JSONArray) r.body.remove("requests");
      System.out.println("Request stats (" + r.authorization + "): " + r.body);
      for (int i = 0; i < requests.length(); i++) {
        JSONObject e = requests.getJSONObject(i);
        // An event without a path prints as "(tunnel)" through optString's default.
        System.out.println("  " + e.getString("host") + " " + e.optString("path", "(tunnel)") + " https=" + e.getBoolean("https")
            + " status=" + e.getLong("rc_server") + " out=" + e.getLong("outbytes") + "B in=" + e.getLong("inbytes") + "B total=" + e.getLong("ttotal") + "ms");
      }
    }
    server.stop(0);
    portal.stop();
  }
}
