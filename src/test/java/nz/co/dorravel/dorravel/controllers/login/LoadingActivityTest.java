/*
 * Tests LoadingActivity, which receives a token and optionally an order in its intent. With an
 * order for a known token it sends the order and opens StatusActivity. With an unknown token it
 * shows the server's error with try-again and cancel buttons. The load helper builds a fully
 * set-up activity from those two extras.
 */
package nz.co.dorravel.dorravel.controllers.login;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.status.StatusActivity;
import nz.co.dorravel.dorravel.model.orders.Order;

@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private static LoadingActivity load(String token, Order order) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class)
                .putExtra(LoadingActivity.TOKEN, token).putExtra(LoadingActivity.ORDER, order);
        return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
    }

    @Test
    public void sentOrderOpensStatus() {
        Order order = newOrder(signIn(GUEST), "room101");
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class,
                new Intent().putExtra(LoadingActivity.TOKEN, "room101").putExtra(LoadingActivity.ORDER, order));
        // Leaving and coming back while the order is on its way sends it once.
        synchronized (SERVER) {
            // Setup, stop and start all run while this thread holds SERVER's monitor. The
            // single-row assertion below then shows the order arrived only once.
            loading.setup().stop().start();
        }
        // nextStarted yields the intent the loading screen launched, checked to target
        // StatusActivity. Building that activity from it shows what the user would land on.
        Intent intent = nextStarted(loading.get(), StatusActivity.class);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
        // Exactly one row: the guest's pending order at $16.00.
        assertEquals(Arrays.asList("You (pending) $16.00"), rows(status.findViewById(R.id.orders_table)));
    }

    @Test
    public void unknownTokenShowsTheServersMessageWithTryAgainAndCancel() {
        signIn(GUEST);
        LoadingActivity activity = load("nope", null);
        TextView error = activity.findViewById(R.id.error_label);
        waitFor("the error", error::isShown);
        assertEquals("This QR code is not valid", error.getText().toString());

        activity.findViewById(R.id.try_again_button).performClick();
        // Try again hides the error at once; the repeated request then brings the same error back.
        assertFalse(error.isShown());
        waitFor("the error again", error::isShown);

        activity.findViewById(R.id.cancel_button).performClick();
        // Cancel finishes the loading screen instead of launching anything.
        assertTrue(activity.isFinishing());
    }
}
