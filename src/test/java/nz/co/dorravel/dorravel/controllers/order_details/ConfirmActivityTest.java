/*
 * Tests ConfirmActivity, which takes an Order and its Restaurant as extras. It lists the order's
 * lines with rewards and fee, refuses empty or incomplete orders in a dialog, and sends the order
 * through LoadingActivity to StatusActivity. order stores the fetched restaurant in a field that
 * open then passes on, so order must run before open for the same token. lines and total read the
 * rows as they are displayed.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.controllers.status.StatusActivity;
import nz.co.dorravel.dorravel.model.loyalty.LoyaltyGroup;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class ConfirmActivityTest {
    private UserSession session;
    /**
     * Written by order() and read by open(), so both use the same restaurant fetch.
     */
    private Restaurant restaurant;
    private ActivityController<ConfirmActivity> controller;
    private ConfirmActivity activity;
    /**
     * The order list of the most recently opened activity, replaced by each open().
     */
    private ListView lines;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        session = TestSupport.signIn(TestSupport.GUEST);
    }

    /** A new order, as MenusActivity builds it, of the restaurant's first menu's items at those indexes. */
    private Order order(String token, int... items) {
        // Only items of the restaurant's first menu can be picked, by their index in that menu.
        restaurant = TestSupport.await(Restaurant.get(token, session));
        Order order = new Order();
        order.user = session.user;
        order.feeName = restaurant.feeName;
        order.feePrice = restaurant.feePrice;
        for (int item : items) {
            // Each index adds its own OrderItem, so indexes 1, 1 make two items of the same dish.
            order.orderItems.add(new OrderItem());
            order.orderItems.get(order.orderItems.size() - 1).menuItem = restaurant.menus.get(0).menuItems.get(item);
        }
        return order;
    }

    private void open(Order order) {
        Intent intent = new Intent().putExtra(ConfirmActivity.RESTAURANT, restaurant).putExtra(ConfirmActivity.ORDER, order);
        controller = Robolectric.buildActivity(ConfirmActivity.class, intent).setup();
        activity = controller.get();
        lines = activity.findViewById(R.id.order_items_table);
    }

    private List<String> lines() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < lines.getChildCount(); i++) {
            View line = lines.getChildAt(i);
            // Each row reads as name, a space, then price, as in "2 x Flat white $9.00".
            texts.add(((TextView) line.findViewById(R.id.name_label)).getText() + " " + ((TextView) line.findViewById(R.id.price_label)).getText());
        }
        return texts;
    }

    private String total() {
        ViewGroup orders = (ViewGroup) lines.getParent();
        // The total is the last child of the list's parent layout, so this depends on that layout
        // order.
        return ((TextView) orders.getChildAt(orders.getChildCount() - 1)).getText().toString();
    }

    private String confirmRefused() {
        activity.findViewById(R.id.confirm_order_button).performClick();
        // A refused confirm starts no activity and shows a dialog; its message text is returned.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void confirmSendsTheOrderAndOpensItsStatus() {
        Order order = order("table1", 1, 1);
        // Attaches the first two rewards of the user's first loyalty group.
        order.rewards = new ArrayList<>(TestSupport.await(Reward.get(TestSupport.await(LoyaltyGroup.get(session)).get(0), session)).subList(0, 2));
        open(order);

        // The free burger drops out: the order has no burger.
        TestSupport.waitFor("the lines", () -> lines.getChildCount() == 2);
        // Two flat whites at $4.50 make $9.00; the $5 off reward leaves a $4.00 total.
        assertEquals(List.of("2 x Flat white $9.00", "1 x $5 off $-5.00"), lines());
        assertEquals("$4.00", total());

        ((EditText) activity.findViewById(R.id.comment_field)).setText("By the window");
        // The pause and resume between typing and sending check that the comment survives a
        // lifecycle round trip.
        controller.pause().resume();
        activity.findViewById(R.id.confirm_order_button).performClick();
        Intent sending = TestSupport.nextStarted(activity);
        assertEquals(LoadingActivity.class.getName(), sending.getComponent().getClassName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, sending).setup().get();
        Intent status = TestSupport.nextStarted(loading);
        assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
        // The status screen receives every order; the one just sent is the last entry.
        List<Order> orders = (List<Order>) status.getSerializableExtra(StatusActivity.ORDERS);
        Order sent = orders.get(orders.size() - 1);
        assertEquals(OrderStatus.PENDING, sent.status);
        assertEquals("By the window", sent.comment);
        // The two identical items stay two OrderItems even though they show as one "2 x" line.
        assertEquals(2, sent.orderItems.size());
        assertEquals("$5 off", sent.rewards.get(0).label);
    }

    @Test
    public void emptyOrderAndMissingPickUpTimeAreRefused() {
        open(order("table1"));
        assertEquals("Your order contains no items", confirmRefused());

        open(order("pickup1", 0));
        // For a pickup restaurant the label above the comment field asks for a pick-up time, and
        // leaving it empty is refused.
        assertEquals("Preferred pick up time:", ((TextView) ((ViewGroup) activity.findViewById(R.id.comment_field).getParent()).getChildAt(0)).getText().toString());
        assertEquals("Please enter your preferred pick up time", confirmRefused());
    }

    @Test
    public void feeOnlyWithoutPendingOrders() {
        // With no pending order at the table the order takes the restaurant's fee.
        Order order = order("room101", 0);
        // Zeroing the order's own fee shows the screen applies the restaurant's fee itself rather
        // than the order's value.
        order.feePrice = 0;
        open(order);
        // The $16.00 club sandwich plus the $5.00 delivery fee gives $21.00.
        TestSupport.waitFor("the fee", () -> total().equals("$21.00") && lines.getChildCount() == 2);
        assertEquals("1 x Delivery $5.00", lines().get(1));

        // Sending another order first leaves one pending at room101, so the next confirm shows no
        // fee.
        TestSupport.await(order("room101", 1).send(session, "room101"));
        open(order("room101", 0));
        TestSupport.waitFor("the fee to go", () -> total().equals("$16.00"));
        assertEquals(List.of("1 x Club sandwich $16.00"), lines());
    }
}
