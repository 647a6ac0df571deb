/*
 * Checks that a Promise settles once and hands that one outcome to callbacks added before or after
 * settling. Any later resolve or reject calls are ignored. An error goes only to catchError
 * callbacks, which run on the main thread. Each test polls the shared seen list with
 * TestSupport.waitFor before going on, so callbacks need not run inside the call that settles the
 * promise.
 */
package nz.co.dorravel.dorravel.model.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {

    @Test
    public void firstResultReachesCallbacksAddedBeforeAndAfterSettling() {
        // The empty run body leaves the promise unsettled until the test resolves it through this
        // action from outside.
        Promise.PromiseAction<String> action = new Promise.PromiseAction<String>() {
            @Override
            public void run() {}
        };
        Promise<String> promise = new Promise<>(action);
        List<String> seen = new ArrayList<>();
        // then and catchError both return the promise itself, so they chain. The error callback is
        // there so that a wrong rejection would show up as "error" in seen.
        assertSame(promise, promise.then(seen::add).catchError(e -> seen.add("error")));
        action.resolve("first");
        // This resolve and the reject below come after settling. The final equality proves that
        // neither reached a callback.
        action.resolve("second");
        action.reject(new Exception("late"));
        TestSupport.waitFor("the result", () -> seen.size() == 1);
        promise.then(r -> seen.add("after " + r));
        TestSupport.waitFor("the late callback", () -> seen.size() == 2);
        assertEquals(Arrays.asList("first", "after first"), seen);
    }

    @Test
    public void errorReachesOnlyErrorCallbacksOnTheMainThreadAlsoWhenAddedLate() {
        Exception failure = new Exception("failed");
        Promise<String> promise = new Promise<>(new Promise.PromiseAction<String>() {
            @Override
            public void run() {
                // Rejects and then resolves inside run. The resolve must be ignored, so neither
                // then callback adds "late".
                reject(failure);
                resolve("late");
            }
        });
        List<Object> seen = new ArrayList<>();
        promise.then(seen::add).catchError(e -> seen.add(onMain(e)));
        TestSupport.waitFor("the error", () -> seen.size() == 1);
        promise.then(seen::add).catchError(e -> seen.add(onMain(e)));
        TestSupport.waitFor("the late callback", () -> seen.size() == 2);
        assertEquals(Arrays.asList(failure, failure), seen);
    }

    /**
     * Gives back the exception only on the main looper's thread. A callback run elsewhere adds a
     * string instead, which fails the equality.
     */
    private static Object onMain(Exception e) {
        return Looper.myLooper() == Looper.getMainLooper() ? e : "off the main thread";
    }
}
