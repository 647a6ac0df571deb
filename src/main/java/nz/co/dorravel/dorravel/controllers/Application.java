/*
 * Counts started activities to tell when the app leaves the foreground and comes back, and raises
 * a one-shot flag when it stayed away for at least an hour. onCreate stores the instance as the
 * static current and registers it for its own lifecycle callbacks. onActivityStopped stamps the
 * time when the count falls to zero, onActivityStarted checks that gap when the count rises from
 * zero, and shouldReturnToScan reads the flag and clears it.
 */
package nz.co.dorravel.dorravel.controllers;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Counts started activities to learn when the app goes to the background and comes back.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {

    /**
     * 60 * 60 * 1000 = 3,600,000 ms, compared against differences of SystemClock.elapsedRealtime.
     */
    private static final long RETURN_TO_SCAN_DELAY = 60 * 60 * 1000; // an hour in the background

    /**
     * Null until onCreate runs.
     */
    private static Application current;

    private int startedActivities = 0;
    /**
     * 0 means the app has not gone to the background yet, so the first start never raises the
     * flag.
     */
    private long backgroundSince = 0;
    private boolean returnToScan = false;

    public static Application getCurrent() {
        return current;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * True once after the app came back from a long time in the background.
     */
    public boolean shouldReturnToScan() {
        boolean ret = returnToScan;
        // Cleared on read, so only the first caller after a return sees true.
        returnToScan = false;
        return ret;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the count from before this start, so only the step from 0 to 1
        // checks the gap. Stopped at 1,000,000 and started at 4,700,000 gives 3,700,000 ≥
        // 3,600,000, so the flag is set.
        if (startedActivities++ == 0 && backgroundSince > 0 && SystemClock.elapsedRealtime() - backgroundSince >= RETURN_TO_SCAN_DELAY) {
            returnToScan = true;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement: the timestamp is taken when the last started activity stops.
        if (--startedActivities == 0) {
            backgroundSince = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
