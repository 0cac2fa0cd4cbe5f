/*
 * Tests the two stats reports: the init report that a start sends to the stats endpoint, and the
 * request events uploaded in batches. The first two tests go through a full start. The others
 * drive a StatsDispatcher directly, built on a network state collector and a fresh CProxyJNI, with
 * events from add() that carry zero-filled timing arrays. Uploads are counted and inspected
 * through what the PortalServer recorded.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixmelor.cproxy.CProxyJNI;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StatsTest extends SdkTestBase {

  @Test
  public void initReportReachesTheStatsServer() throws Exception {
    start("key-1");
    assertEquals(1, portal.stats.size());
    JSONObject report = portal.stats.get(0).body;
    // Each span is stamped at both ends with ServerClock, which never repeats a millisecond, so
    // each must be positive. t_time runs from start() to the end of init, so it is at least
    // por_time.
    assertTrue(report.getLong("por_time") > 0 && report.getLong("cp_time") > 0 && report.getLong("t_time") > 0);
    assertTrue(report.getLong("t_time") >= report.getLong("por_time"));
    assertEquals("MOBILE", report.getString("net_type"));
    assertEquals("EDGE", report.getString("net_sub_type"));
    assertEquals("key-1", report.getString("clientkey"));
    assertEquals("android", report.getString("os"));
    assertEquals("1.0", report.getString("app_ver"));
    assertEquals("Robolectric", report.getString("model"));
    assertFalse(report.getBoolean("passthru"));
    // The Authorization header splits on spaces and colons into four parts: a scheme, a key id, a
    // third part longer than 20 characters and a Unix time in seconds within 5 of now.
    String[] auth = portal.stats.get(0).authorization.split("[ :]");
    assertEquals("IXMELOR", auth[0]);
    assertEquals("YOUR_STATS_KEY_ID", auth[1]);
    assertTrue(auth[2].length() > 20);
    assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(auth[3]), 5);
  }

  @Test
  public void requestStatsReachTheUploadServerInBatches() throws Exception {
    // With a batch size of 2, three requests must yield an upload whose first batch holds exactly
    // two events.
    portal.batchSize = 2;
    start("key-1");
    for (String path : new String[] {"/a", "/b", "/c"}) get(appUri(path));
    waitFor(() -> !portal.uploads.isEmpty());
    JSONObject upload = portal.uploads.get(0).body;
    assertEquals(2, upload.getJSONArray("requests").length());
    assertEquals("key-1", upload.getString("clientkey"));
    assertEquals("android", upload.getString("os"));
    assertEquals("35", upload.getString("os_ver"));
    assertEquals("Robolectric", upload.getString("model"));
    assertEquals("1.0", upload.getString("app_ver"));
    assertEquals("2.3.5", upload.getString("sdk_ver"));
    assertEquals(DeviceInfo.getDeviceId(), upload.getString("device_id"));
    assertEquals(sdk.networkState.clientIp, upload.getString("clientip"));
    assertFalse(upload.getBoolean("passthru"));
    JSONObject event = upload.getJSONArray("requests").getJSONObject(0);
    assertEquals("127.0.0.1", event.getString("host"));
    assertEquals("MOBILE", event.getString("net_type"));
  }

  private final CProxyJNI cproxy = new CProxyJNI();

  private StatsDispatcher dispatcher(int batchSize) {
    NetworkStateCollector state = new NetworkStateCollector(RuntimeEnvironment.getApplication(), "key-1", "1.0", "app");
    // Reads the current network state before the dispatcher uses the collector.
    state.updateNetworkState();
    cproxy.statsDispatcher = new StatsDispatcher(1, batchSize, "key-1", "1.0", state, cproxy);
    return cproxy.statsDispatcher;
  }

  private static void add(StatsDispatcher d, String path) {
    // Only host and path vary between events; every timing array is zero-filled at the length
    // given here.
    d.addRequestStats("h", path, 0, 0, new long[9], new long[8], new long[6], new long[12], "");
  }

  private int requests(int upload) throws Exception {
    return portal.uploads.get(upload).body.getJSONArray("requests").length();
  }

  @Test
  public void theEventPastTheBatchShipsTheBatchAndErrorsStopNothing() throws Exception {
    StatsDispatcher d = dispatcher(2);
    // From here stats answers fail with 500. The test checks that this stops neither batching nor
    // later uploads.
    portal.statsStatus = 500;
    d.flush();
    add(d, "/1");
    add(d, "/2");
    // /3 is the event past the batch size of 2, so adding it ships /1 and /2 while /3 stays
    // pending.
    add(d, "/3");
    waitFor(() -> portal.uploads.size() == 1);
    assertEquals(2, requests(0));
    portal.statsStatus = 204;
    // The first flush sends /3 alone. The second finds nothing pending, which is why exactly three
    // uploads are expected once /4 is flushed: [/1,/2], [/3], [/4].
    d.flush();
    d.flush();
    add(d, "/4");
    d.flush();
    waitFor(() -> portal.uploads.size() == 3);
    assertEquals(1, requests(1));
    assertTrue(uploaded("/3"));
    assertEquals(1, requests(2));
  }

  @Test
  public void theFlusherSendsOnItsPeriodUntilStopped() throws Exception {
    StatsDispatcher d = dispatcher(50);
    BackgroundFlusher flusher = new BackgroundFlusher(cproxy);
    add(d, "/1");
    // start() posts the task at once, so /1 goes out without waiting a period.
    flusher.start();
    waitFor(() -> uploaded("/1"));
    add(d, "/2");
    // Advancing the main looper by one period runs the reposted task, which sends /2.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FlushTask.PERIOD_MS));
    waitFor(() -> uploaded("/2"));
    flusher.stop();
    add(d, "/3");
    // After stop() the same advance sends nothing. /3 is therefore still pending when /4 is added,
    // and the manual flush ships both in one upload, the third.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FlushTask.PERIOD_MS));
    add(d, "/4");
    flusher.flush();
    waitFor(() -> uploaded("/4"));
    assertEquals(3, portal.uploads.size());
    assertEquals(2, requests(2));
  }
}
