package nz.co.dorravel.dorravel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * Shared by the tests: the stub API server (started once, before any model class reads api.url),
 * sign-in, and waiting on the main looper for work that the app does on background threads.
 */
public final class TestSupport {
    public static final String GUEST = "guest@example.com";
    public static final String STAFF = "staff@example.com";
    public static final String PASSWORD = "password";
    public static final ApiServer SERVER;

    static {
        try {
            SERVER = ApiServer.start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("api.url", SERVER.getUrl());
    }

    private TestSupport() {}

    /** Fresh seed data, no session, no polling. */
    public static void reset() throws Exception {
        SERVER.reset();
        Subscription.getCurrent().destroy();
        if (UserSession.getCurrent() != null) {
            UserSession.getCurrent().logout();
        }
    }

    public static UserSession signIn(String email) {
        return await(UserSession.login(email, PASSWORD));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The promise's result; its error fails the test. */
    public static <T> T await(Promise<T> promise) {
        AtomicReference<Object> outcome = new AtomicReference<>();
        promise.then(outcome::set).catchError(outcome::set);
        waitFor("a promise", () -> outcome.get() != null);
        if (outcome.get() instanceof Exception) {
            throw new AssertionError((Exception) outcome.get());
        }
        return (T) outcome.get();
    }

    /** The promise's error message; success fails the test. */
    public static String awaitError(Promise<?> promise) {
        AtomicReference<Exception> error = new AtomicReference<>();
        AtomicReference<Boolean> resolved = new AtomicReference<>(false);
        promise.then(result -> resolved.set(true)).catchError(error::set);
        waitFor("a promise", () -> resolved.get() || error.get() != null);
        assertNotNull("expected an error", error.get());
        return error.get().getMessage();
    }

    /** Waits for the activity to start another one, and returns that intent. */
    public static Intent nextStarted(Activity activity) {
        waitFor("an activity to start", () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }
}
