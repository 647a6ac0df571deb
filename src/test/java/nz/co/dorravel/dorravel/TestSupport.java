package nz.co.dorravel.dorravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * Shared by the tests: the stub API server (started once, before any model class reads api.url),
 * sign-in, and waiting on the main looper for work that the app does on background threads.
 */
public final class TestSupport {
    public static final String GUEST = "guest@example.com";
    public static final String STAFF = "staff@example.com";
    public static final String PICKUP_STAFF = "pickup@example.com";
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
        Subscription.getCurrent().destroy();
        // Requests still in flight from the last test (polls, images) finish with its session.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getClass().getName().equals("java.util.TimerThread") || runsAppCode(thread)) {
                thread.getKey().join(2000);
            }
        }
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // what the last test's screens make of those answers is not this test's concern
        }
        SERVER.reset();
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

    /** Runs the main looper until no request of the app is in flight and nothing is left to run. */
    public static void settle() {
        waitFor("the app's requests", () -> {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (runsAppCode(thread)) {
                    return false;
                }
            }
            return shadowOf(Looper.getMainLooper()).isIdle();
        });
    }

    /** Another thread with the app's code on its stack, such as a request in flight. */
    private static boolean runsAppCode(Map.Entry<Thread, StackTraceElement[]> thread) {
        return thread.getKey() != Thread.currentThread() && Arrays.toString(thread.getValue()).contains("dorravel");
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

    /** nextStarted, checked to be that screen. */
    public static Intent nextStarted(Activity activity, Class<?> screen) {
        Intent intent = nextStarted(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The texts each row of the list shows, one string a row, e.g. "Table 1 Pending". */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0 ? " " + ((TextView) view).getText() : "";
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts += texts(((ViewGroup) view).getChildAt(i));
        }
        return texts;
    }

    /**
     * Runs the screen the activity started for a result, taps a row of its list, hands the result
     * back to the activity and returns the intent that started the screen.
     */
    public static Intent chooseRow(Activity activity, int listId, int row) throws Exception {
        Intent intent = nextStarted(activity);
        Activity chooser = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        ((ListView) chooser.findViewById(listId)).performItemClick(null, row, 0);
        shadowOf(activity).receiveResult(intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        return intent;
    }

    /** A new order of the first item on the first menu of the token's restaurant. */
    public static Order newOrder(UserSession session, String token) {
        Order order = new Order();
        order.orderItems.add(new OrderItem());
        order.orderItems.get(0).menuItem = await(Restaurant.get(token, session)).menus.get(0).menuItems.get(0);
        return order;
    }

    /** Sends a newOrder for that session's user; the server keeps it as pending. */
    public static Order sendOrder(UserSession session, String token) {
        return await(newOrder(session, token).send(session, token));
    }
}
