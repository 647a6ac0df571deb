/*
 * Tests the staff TableActivity: the header's status and colour, the service switch, and orders
 * grouped per user with GST subtotals. It also covers per-order status changes, the pickup phone
 * row that texts a chosen message, and updates pushed through Subscription. open waits until the
 * add button is enabled and the list has a subtotal, then settles. Each test therefore starts
 * after the asynchronous loads have landed.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class TableActivityTest {
    private TableActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    private void open(String token, String staff) {
        // The table is fetched under the staff session that signIn returns and handed to the
        // screen as the "table" extra.
        RestaurantTable table = await(RestaurantTable.get(token, signIn(staff)));
        activity = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("table", table)).setup().get();
        // Add waits for the restaurant, fetched after the screen opens.
        waitFor("the orders", () -> activity.findViewById(R.id.add_button).isEnabled() && rows(list()).toString().contains("Subtotal"));
        // The table updates that follow the restaurant land before the test changes anything.
        settle();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_label)).getText().toString();
    }

    private int colour() {
        return ((ColorDrawable) activity.findViewById(R.id.table_header_container).getBackground()).getColor();
    }

    private Switch serviceSwitch() {
        return activity.findViewById(R.id.service_requested_switch);
    }

    private ListView list() {
        return activity.findViewById(R.id.order_items_table);
    }

    @Test
    public void statusButtonSetsTheWholeTable() throws Exception {
        open("table1", STAFF);
        activity.findViewById(R.id.status_button).performClick();
        // chooseRow picks row 3 of the status chooser and returns its intent; currentStatus shows
        // table1 was pending before the label turns Served.
        assertEquals(OrderStatus.PENDING, chooseRow(activity, R.id.statuses_table, 3).getSerializableExtra("currentStatus"));
        waitFor("the table served", () -> status().equals("Served"));
    }

    @Test
    public void serviceSwitchClearsAndSpringsBackOnFailure() throws Exception {
        open("table2", STAFF);
        // Table 2 starts with service requested, so this tap clears it; the switch stays disabled
        // until the server replies.
        serviceSwitch().performClick();
        waitFor("the request", () -> serviceSwitch().isEnabled());
        // With the request cleared, the header shows Preparing in turquoise instead of Service
        // Requested in orange.
        assertEquals("Preparing", status());
        assertEquals(activity.getColor(R.color.turquoise), colour());
        assertTrue(await(RestaurantTable.checkService("table2")));

        // After the server is reset the next tap fails, and the switch springs back to unchecked
        // once it re-enables.
        SERVER.reset();
        serviceSwitch().performClick();
        waitFor("the failure", () -> serviceSwitch().isEnabled());
        assertFalse(serviceSwitch().isChecked());
    }

    @Test
    public void showsHeaderAndOrdersGroupedPerUser() {
        open("table2", STAFF);
        assertEquals("Table 2", ((TextView) activity.findViewById(R.id.name_label)).getText().toString());
        assertEquals("Service Requested", status());
        assertEquals(activity.getColor(R.color.orange), colour());
        assertTrue(serviceSwitch().isChecked());
        // Each user gets a header row, then their item lines, then a row with the GST and
        // subtotal; the second user's order also has an extra text row.
        List<String> rows = rows(list());
        assertTrue(rows.get(0), rows.get(0).startsWith("Alice Guest "));
        // The GST figures equal 3/23 of each subtotal: $4.50 × 3/23 ≈ $0.59 and $26.50 × 3/23 ≈
        // $3.46.
        assertEquals(Arrays.asList("1 x Flat white $4.50", "Print GST\nSubtotal $0.59 $4.50"), rows.subList(1, 3));
        assertTrue(rows.get(3), rows.get(3).startsWith("Bob Guest "));
        assertEquals(Arrays.asList("1 x Burger Salad $22.00", "1 x Flat white $4.50", "Birthday", "Print GST\nSubtotal $3.46 $26.50"), rows.subList(4, 8));
    }

    @Test
    public void orderHeaderStatusButtonChangesThatOrder() throws Exception {
        open("table2", STAFF);
        // Builds row 3, the second user's header, whose status button changes only that order.
        list().getAdapter().getView(3, null, list()).findViewById(R.id.status_button).performClick();
        chooseRow(activity, R.id.statuses_table, 3);
        // Polls the server until the table's status reads Served.
        waitFor("the server", () -> await(RestaurantTable.get("table2", UserSession.getCurrent())).getStatus() == OrderStatus.SERVED);
    }

    @Test
    public void pickUpPhoneRowTextsTheChosenMessage() throws Exception {
        UserSession guest = signIn(GUEST);
        Order order = newOrder(guest, "pickup1");
        order.orderItems.add(new OrderItem());
        // A second item of the same dish makes the single "2 x" line, priced 2 × $14.00 = $28.00.
        order.orderItems.get(1).menuItem = order.orderItems.get(0).menuItem;
        await(order.send(guest, "pickup1"));
        open("pickup1", PICKUP_STAFF);
        assertEquals(Arrays.asList("2 x Fish and chips $28.00", "021 555 0101"), rows(list()).subList(1, 3));

        // Tapping row 2, the phone number, opens the message chooser.
        list().performItemClick(null, 2, 0);
        MessageSelectionActivity messages = Robolectric.buildActivity(MessageSelectionActivity.class, nextStarted(activity, MessageSelectionActivity.class)).setup().get();
        ComponentName sms = new ComponentName("sms", "sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("sms");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registers an activity that accepts sms: view intents so the texting intent has somewhere
        // to resolve.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(sms, filter);
        ListView list = (ListView) ((ViewGroup) messages.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Arrays.asList("None", "Your order is ready to collect", "Your order will be 10 more minutes"), rows(list));
        list.performItemClick(null, 1, 0);
        Intent intent = nextStarted(messages);
        // The number loses its spaces in the sms: URI, and the chosen message goes in sms_body.
        assertEquals("sms:0215550101", intent.getDataString());
        assertEquals("Your order is ready to collect", intent.getStringExtra("sms_body"));
    }

    @Test
    public void serverChangeShowsAfterATrigger() {
        open("table1", STAFF);
        // A collected subscriber of another table, which the trigger prunes.
        Subscription.TableSubscriber gone = new Subscription.TableSubscriber() {
            public void entitiesUpdated() {}
            public void tableUpdated(RestaurantTable table) {}
        };
        Subscription.getCurrent().subscribe(gone, "table2");
        // Drops the only strong reference and runs System.gc until the weak reference clears, so
        // the subscriber is collected before the trigger.
        WeakReference<Object> collected = new WeakReference<>(gone);
        gone = null;
        while (collected.get() != null) {
            System.gc();
        }
        // The change is made on the server directly; the screen sees it only after triggerAll
        // notifies subscribers.
        await(RestaurantTable.requestService("table1"));
        Subscription.getCurrent().triggerAll();
        waitFor("the change", () -> status().equals("Service Requested"));
        assertTrue(serviceSwitch().isChecked());
    }
}
