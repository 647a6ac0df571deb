/*
 * Checks when the Application reports that the user should go back to scanning. Time when some
 * activity is still started never counts. Under an hour with none started does not trigger it, but
 * a full hour does, and the answer is given once.
 */
package nz.co.dorravel.dorravel.controllers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void returnsToScanOnceAfterAnHourInTheBackground() {
        Application application = Application.getCurrent();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();

        // Moving between screens is no trip to the background, however long it takes.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // The second activity started before the first stopped, so one activity stays started
        // through the two hours and none of it counts as background time.
        first.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        first.restart();
        assertFalse(application.shouldReturnToScan());

        first.stop();
        second.stop();
        // With both stopped, 59 minutes in the background is one minute short of the threshold.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(59));
        second.restart();
        assertFalse(application.shouldReturnToScan());

        second.stop();
        // Exactly one hour with nothing started is enough to trigger it.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        second.restart();
        assertTrue(application.shouldReturnToScan());
        // An immediate second query answers false, so the first true answer clears the flag.
        assertFalse(application.shouldReturnToScan());
    }
}
