/*
 * Timer task that marks the app as backgrounded. It stops the owner's health checker, turns off
 * its proxy selector, flushes the owner's flusher and sets the WAS_IN_BACKGROUND preference that
 * LifecycleTracker reads on the next resume.
 */
package com.ixmelor.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.TimerTask;

final class BackgroundTimerTask extends TimerTask {
    final Activity activity;
    final LifecycleTracker owner;

    BackgroundTimerTask(LifecycleTracker owner, Activity activity) {
        super();
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.owner.healthChecker.stop();
        this.owner.proxySelector.enabled = false;
        this.owner.flusher.flush();
        // The file name and key must match the ones LifecycleTracker reads, or a later resume will
        // not see the flag.
        this.activity.getSharedPreferences("com.ixmelor.NMActivityLifeCycleCallbacks", Context.MODE_PRIVATE).edit().
                putBoolean("WAS_IN_BACKGROUND", true).apply();
    }
}
