package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Infers whether the app is in the foreground from pause and resume events. A pause arms a timer,
 * and a resume that comes within backgroundDelayMs cancels it, so moving between activities does
 * not count as going to the background.
 */
public class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private final String TAG = LifecycleTracker.class.getSimpleName();

    private final String backgroundKey = "WAS_IN_BACKGROUND";
    private final String prefsName = "com.ixmelor.NMActivityLifeCycleCallbacks";


    HealthChecker healthChecker;
    CProxySelector proxySelector;
    BackgroundFlusher flusher;

    // Delay after a pause before the app is treated as being in the background.
    private final long backgroundDelayMs = 2000;

    private Timer timer;
    private TimerTask timerTask;

    public LifecycleTracker(HealthChecker healthChecker,
                            CProxySelector proxySelector,
                            BackgroundFlusher flusher) {

        this.healthChecker = healthChecker;
        this.proxySelector = proxySelector;
        this.flusher = flusher;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // The background flag is kept in SharedPreferences, so it also lasts across process
        // restarts.
        SharedPreferences sharedPreferences =
                activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // To help us keep track of the app state we use sharedPreferences
        boolean wasInBackground = sharedPreferences.getBoolean(backgroundKey, false);

        // Restart tracking when the app comes back from the background
        if (wasInBackground) {
            healthChecker.restart();
        }
        // Cancelling here stops the pending task from marking the app as in the background after
        // it has resumed.
        if (timerTask != null) {
            timerTask.cancel();
        }

        if (timer != null) timer.cancel();
        // The flag is cleared after every resume, so healthChecker.restart() runs only once per return
        // to the foreground.
        sharedPreferences.edit().putBoolean(backgroundKey, false).apply();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Each pause creates a new Timer, and with it a new thread. An earlier timer is not
        // cancelled here.
        timer = new Timer();
        timerTask = new BackgroundTimerTask(this, activity);
        timer.schedule(timerTask, backgroundDelayMs);
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
