/*
 * Drives the request-service button on the status and confirm screens. Its label is read only once
 * the button is enabled, and the table's stored serviceRequested flag is checked after each tap.
 * setUp resets shared state and signs in the guest before every test, so each test starts from the
 * same seeded tables, where table2 already has a request.
 */
package nz.co.dorravel.dorravel.controllers.elements;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.order_details.ConfirmActivity;
import nz.co.dorravel.dorravel.controllers.status.StatusActivityTest;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceButtonTest {

    @Before
    public void setUp() throws Exception {
        reset();
        signIn(GUEST);
    }

    /** The button's text once its check has answered. */
    public static String shown(Activity activity) {
        TextView button = activity.findViewById(R.id.request_service_button);
        // The button stays disabled while its check is in flight. Reading the text before waitFor
        // sees it enabled would race the asynchronous reply.
        waitFor("the check", button::isEnabled);
        return button.getText().toString();
    }

    private static boolean requested() {
        // Fetches the table again under the current session and blocks on it, so the flag reflects
        // what the server stored, not what the screen shows.
        return await(RestaurantTable.get("table1", UserSession.getCurrent())).serviceRequested;
    }

    @Test
    public void tapRequestsServiceAndASecondTapCancelsIt() {
        Activity status = StatusActivityTest.status("table1");
        assertEquals("Request service", shown(status));
        // Each tap is followed by shown(), which waits for the button to re-enable, so every label
        // is compared only after the server has answered that tap.
        status.findViewById(R.id.request_service_button).performClick();
        assertEquals("Cancel request", shown(status));
        assertTrue(requested());
        status.findViewById(R.id.request_service_button).performClick();
        assertEquals("Request service", shown(status));
        assertFalse(requested());
    }

    @Test
    public void confirmShowsWhetherServiceCanBeRequested() {
        // Table 2 has asked for service already; the hotel takes no requests.
        assertEquals("Cancel request", shown(confirm("table2")));
        // For the hotel room the button is not shown at all, rather than merely disabled.
        assertFalse(confirm("room101").findViewById(R.id.request_service_button).isShown());
    }

    private static ConfirmActivity confirm(String token) {
        // The screen needs two extras: a fresh order and the restaurant fetched for the same token
        // under the same session.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmActivity.class)
                .putExtra(ConfirmActivity.ORDER, newOrder(UserSession.getCurrent(), token))
                .putExtra(ConfirmActivity.RESTAURANT, await(Restaurant.get(token, UserSession.getCurrent())));
        return Robolectric.buildActivity(ConfirmActivity.class, intent).setup().get();
    }
}
