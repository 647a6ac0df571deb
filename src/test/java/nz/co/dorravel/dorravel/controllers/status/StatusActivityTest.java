/*
 * Robolectric tests for the guest's table status screen. They cover order rows with totals,
 * sending a pending order to be prepared, live updates, leaving the screen when no orders remain,
 * and links to order and restaurant details. status() builds the intent from the restaurant and
 * the table's order list, both fetched from the server for a token, then sets up the activity; it
 * is public and static so other test classes can use it. Each test starts from reset data with the
 * guest signed in.
 */
package nz.co.dorravel.dorravel.controllers.status;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.RequestServiceButtonTest;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.controllers.order_details.OrderDetailsActivity;
import nz.co.dorravel.dorravel.controllers.ordering.MenusActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
        signIn(GUEST);
    }

    /** The table's status screen as LoadingActivity opens it. */
    public static StatusActivity status(String token) {
        // The order list is cast to Serializable because it is stored as an intent extra with
        // putExtra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatusActivity.class)
                .putExtra(StatusActivity.RESTAURANT, await(Restaurant.get(token, UserSession.getCurrent())))
                .putExtra(StatusActivity.ORDERS, (Serializable) await(RestaurantTable.get(token, UserSession.getCurrent())).orders);
        return Robolectric.buildActivity(StatusActivity.class, intent).setup().get();
    }

    private static List<String> lines(StatusActivity activity) {
        return rows((ListView) activity.findViewById(R.id.orders_table));
    }

    @Test
    public void showsOwnAndOthersOrdersWithTotalsAndOpensNewOrder() {
        StatusActivity activity = status("table1");
        // The guest's own orders are labelled You. With only one own order there is no Your Total
        // row, just the table total: 22.50 + 4.50 = 27.00.
        assertEquals(Arrays.asList("You (waiting) $22.50", "Bob Guest (pending) $4.50", "Table Total $27.00"), lines(activity));
        assertFalse(activity.findViewById(R.id.status_notice).isShown());
        assertFalse(activity.findViewById(R.id.prepare_button).isShown());

        activity.findViewById(R.id.new_order_button).performClick();
        // The new order button passes fromStatus as true to the menus screen.
        assertTrue(nextStarted(activity, MenusActivity.class).getBooleanExtra("fromStatus", false));
    }

    @Test
    public void prepareSendsTheGuestsFirstPendingOrderAsWaiting() {
        // Sending two more orders gives the guest pending orders, so the prepare button is shown
        // and the new order button is hidden.
        sendOrder(UserSession.getCurrent(), "table1");
        sendOrder(UserSession.getCurrent(), "table1");
        StatusActivity activity = status("table1");
        assertTrue(activity.findViewById(R.id.normal_status_text).isShown());
        assertFalse(activity.findViewById(R.id.new_order_button).isShown());

        TextView prepare = activity.findViewById(R.id.prepare_button);
        prepare.performClick();
        // The button text goes back to Prepare once the send has finished. The screen is then
        // built again from the server to read the new state: only the first of the guest's pending
        // orders has become waiting. 22.50 + 18.50 + 18.50 = 59.50, and adding Bob's 4.50 gives
        // 64.00.
        waitFor("the order to be sent", () -> prepare.getText().toString().equals("Prepare"));
        // As the server has it now; Bob's pending order comes first at the table but is not the guest's.
        assertEquals(Arrays.asList("You (waiting) $22.50", "You (waiting) $18.50", "You (pending) $18.50", "Your Total $59.50",
                "Bob Guest (pending) $4.50", "Table Total $64.00"), lines(status("table1")));
    }

    @Test
    public void liveUpdatesShowOthersNewOrders() {
        StatusActivity activity = status("table1");
        // Sign-ins share one session object: Bob signs in and orders, then the guest returns.
        sendOrder(signIn("guest2@example.com"), "table1");
        signIn(GUEST);
        // Triggering the subscription for table1 makes the screen reload. Bob's new 18.50 order
        // adds a row and raises the table total from 27.00 to 45.50.
        Subscription.getCurrent().trigger(activity, "table1");
        waitFor("the new order", () -> lines(activity).size() == 4);
        assertEquals(Arrays.asList("Bob Guest (pending) $18.50", "Table Total $45.50"), lines(activity).subList(2, 4));
    }

    @Test
    public void noOrdersLeftReturnsToScan() throws Exception {
        sendOrder(UserSession.getCurrent(), "room101");
        StatusActivity activity = status("room101");
        // The server forgets the room's orders.
        SERVER.reset();
        signIn(GUEST);
        Subscription.getCurrent().trigger(activity, "room101");
        // With no orders left for the room, the screen starts the scan screen and finishes itself.
        nextStarted(activity, ScanActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rowOpensOrderDetails() {
        StatusActivity activity = status("table1");
        ((ListView) activity.findViewById(R.id.orders_table)).performItemClick(null, 1, 0);
        Intent intent = nextStarted(activity, OrderDetailsActivity.class);
        OrderDetailsActivity details = Robolectric.buildActivity(OrderDetailsActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("1 x Flat white $4.50"), rows(details.findViewById(R.id.order_items_table)));
        assertEquals("Request service", RequestServiceButtonTest.shown(details));
    }

    @Test
    public void infoOpensDetailsWithSmsAndMailto() {
        StatusActivity activity = status("table1");
        activity.findViewById(R.id.info_icon).performClick();
        RestaurantDetailsActivity details = Robolectric.buildActivity(RestaurantDetailsActivity.class,
                nextStarted(activity, RestaurantDetailsActivity.class)).setup().get();
        details.findViewById(R.id.phone_label).performClick();
        // The phone number opens an sms: URI rather than a dial one. The mailto URI is decoded
        // before comparing, since the @ in the address may be percent-encoded.
        assertEquals("sms:095550100", nextStarted(details).getData().toString());
        details.findViewById(R.id.email_label).performClick();
        assertEquals("mailto:cafe@example.com", Uri.decode(nextStarted(details).getData().toString()));
    }
}
