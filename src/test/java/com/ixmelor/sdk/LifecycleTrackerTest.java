/*
 * Tests that sending the only activity to the background disables the selector and uploads the
 * pending stats, and that a resume undoes both. The background state is read from the
 * shared-preferences flag that the tracker writes.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LifecycleTrackerTest extends SdkTestBase {

  private static boolean wasInBackground() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks",
        Context.MODE_PRIVATE).getBoolean("WAS_IN_BACKGROUND", false);
  }

  @Test
  public void theBackgroundStopsTheProxyAndTheReturnRestartsIt() throws Exception {
    start("key-1");
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    get(appUri("/before-background"));
    activity.pause();
    // Going to the background is not immediate after pause, so the test waits for the flag instead
    // of checking at once.
    waitFor(LifecycleTrackerTest::wasInBackground);
    assertFalse(sdk.proxySelector.enabled);
    waitFor(() -> uploaded("/before-background"));

    activity.resume();
    assertTrue(sdk.proxySelector.enabled);
    assertFalse(sdk.cproxy.statsDispatcher.stopped);
    assertFalse(wasInBackground());
  }

  @Test
  public void aQuickPauseAndResumeChangesNothing() throws Exception {
    start("key-1");
    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    activity.pause();
    activity.resume();
    // The sleep outlasts the delay that a pause waits through; a resume inside that delay leaves
    // the proxy on and the flag unset.
    Thread.sleep(2500);
    assertTrue(sdk.proxySelector.enabled);
    assertFalse(wasInBackground());
  }
}
