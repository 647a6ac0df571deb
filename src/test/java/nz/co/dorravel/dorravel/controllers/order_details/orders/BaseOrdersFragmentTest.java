/*
 * Checks how the orders fragment turns orders into rows: merging equal order items into quantity
 * rows, grouping orders per user, and the rows a pick-up order gets. The helpers build bare model
 * objects with only the fields these paths read. rows() flattens combine's output into one string,
 * so a single assertEquals checks both row order and quantities.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.util.Pair;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.User;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class BaseOrdersFragmentTest {

    @Before
    public void setUp() throws Exception {
        // Runs TestSupport's reset before each test so every test starts from the same shared
        // state.
        reset();
    }

    /**
     * Sets only the menu item id, comment and options; with no options Arrays.asList gives an
     * empty list, so rows() counts 0 for it.
     */
    private static OrderItem item(int menuItem, String comment, MenuOption... options) {
        OrderItem item = new OrderItem();
        item.menuItem = new MenuItem();
        item.menuItem.id = menuItem;
        item.comment = comment;
        item.menuOptions = Arrays.asList(options);
        return item;
    }

    /** Each row as menu item id, comment, option count, "x" and quantity. */
    private static String rows(List<BaseOrdersFragment.OrderItemQuantity> rows) {
        String s = "";
        for (BaseOrdersFragment.OrderItemQuantity row : rows) {
            // The id, comment and option count run together, so item 1 with no comment, one option
            // and quantity 2 reads "11x2", and item 1 with comment "rare" reads "1rare0x1".
            s += row.orderItem.menuItem.id + row.orderItem.comment + row.orderItem.menuOptions.size() + "x" + row.getQuantity() + " ";
        }
        return s;
    }

    @Test
    public void combineMergesEqualItemsWithoutComments() {
        MenuOption fries = new MenuOption();
        List<OrderItem> items = Arrays.asList(item(1, "", fries), item(1, ""), item(1, ""),
                item(1, "rare"), item(2, ""), item(1, "rare"), item(1, "", fries));
        // combine runs here on a fragment that was never attached to an activity.
        BaseOrdersFragment fragment = new OrdersFragment();
        // Without the flag, equal items with empty comments merge even when they are apart: the
        // fries items in first and last place become 11x2 and the two plain ones 10x2, while each
        // "rare" item keeps its own row in its own place.
        assertEquals("11x2 10x2 1rare0x1 20x1 1rare0x1 ", rows(fragment.combine(items, false)));
        // With the flag, comments no longer keep rows apart: the two "rare" items join the two
        // plain ones, 2 + 2 giving 10x4, and the merged row shows an empty comment.
        assertEquals("11x2 10x4 20x1 ", rows(fragment.combine(items, true)));
    }

    /**
     * Sets only the user and creation date; the test reads the time back to tell the orders apart.
     */
    private static Order order(User user, long time) {
        Order order = new Order();
        order.user = user;
        order.creationDate = new Date(time);
        return order;
    }

    private static User user(String name) {
        User user = new User();
        user.updateFromForm(name, "", "", false);
        return user;
    }

    @Test
    public void ordersAreGroupedPerUserByNameWithUnownedOnesUnderTheSession() {
        signIn(STAFF);
        // Opens the table screen for a single order that has no user; setOrders then replaces the
        // fragment's orders.
        Intent intent = new Intent().putExtra("order", order(null, 0));
        BaseOrdersFragment fragment = (BaseOrdersFragment) Robolectric.buildActivity(TableActivity.class, intent).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.orders_fragment);
        User bob = user("Bob");
        // From Bob 3, Alice 2, no user 4 and Bob 1, the groups come out as Alice, then Bob with
        // his orders in time order 1 then 3, then the unowned order under the signed-in staff
        // user, whose name reads "You".
        fragment.setOrders(Arrays.asList(order(bob, 3), order(user("Alice"), 2), order(null, 4), order(bob, 1)));
        String s = "";
        for (Pair<User, List<Pair<Order, List<BaseOrdersFragment.OrderItemQuantity>>>> group : fragment.displayedOrderItems) {
            s += group.first.getName(UserSession.getCurrent());
            for (Pair<Order, List<BaseOrdersFragment.OrderItemQuantity>> order : group.second) {
                s += " " + order.first.creationDate.getTime();
            }
            s += "; ";
        }
        assertEquals("Alice 2; Bob 1 3; You 4; ", s);
    }

    @Test
    public void pickUpOrderWithoutUserHasNoPhoneRow() {
        RestaurantTable table = await(RestaurantTable.get("pickup1", signIn(PICKUP_STAFF)));
        TableActivity activity = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("table", table)).setup().get();
        // Per the wait's label, the enabled add button signals that the restaurant has loaded
        // before setOrders runs.
        waitFor("the restaurant", () -> activity.findViewById(R.id.add_button).isEnabled());
        ((BaseOrdersFragment) activity.getSupportFragmentManager().findFragmentById(R.id.orders_fragment)).setOrders(Arrays.asList(order(null, 0)));
        // The order's header and its subtotal.
        assertEquals(2, TestSupport.rows(activity.findViewById(R.id.order_items_table)).size());
    }
}
