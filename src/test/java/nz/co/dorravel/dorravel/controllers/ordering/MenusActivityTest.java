/*
 * Drives the menu ordering screen end to end: browsing menus and items, building an order with
 * options, a comment and a removal, choosing rewards, staff ordering for a table, backing out of
 * an edit, and editing a recent order. open() sets the shared activity and list fields, and row,
 * tap and add then act on that list by position. Some tests continue into the confirm, loading and
 * restaurant pages screens, picking each started intent up with TestSupport.nextStarted and
 * running it by hand.
 */
package nz.co.dorravel.dorravel.controllers.ordering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.controllers.order_details.ConfirmActivity;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.order_details.orders.OrderHeaderCell;
import nz.co.dorravel.dorravel.controllers.ordering.get_rewards.GetRewardsActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.RestaurantPagesActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Menu;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * The tall screen qualifier gives the list room to lay out many rows as child views, which row()
 * reads with getChildAt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MenusActivityTest {
    /**
     * Set by open(), so any helper that uses the list must run after it.
     */
    private MenusActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * setup takes the activity through creation, start and resume before it is returned.
     */
    private static <T extends Activity> T run(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void open(Intent intent) {
        activity = run(MenusActivity.class, intent);
        // The fragment in menus_container has a list as its root view.
        list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.menus_container).getView();
    }

    private void open(Restaurant restaurant) {
        open(new Intent().putExtra(MenusActivity.RESTAURANT, restaurant));
    }

    private static Restaurant guestRestaurant() {
        // Signs in as a guest and loads the restaurant behind the "table1" token.
        return TestSupport.await(Restaurant.get("table1", TestSupport.signIn(TestSupport.GUEST)));
    }

    private View row(int position) {
        // Rows appear asynchronously, so this waits until the list has a child at that position.
        TestSupport.waitFor("row " + position, () -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    private void tap(int position) {
        // Clicks the row with id 0, as a finger tap on that list item would.
        list.performItemClick(row(position), position, 0);
    }

    private void add(int position) {
        // The add button is sent a bare ACTION_UP touch event at 0,0 rather than a performClick.
        row(position).findViewById(R.id.add_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Continue, then confirm: the order is sent and staff go back to the restaurant pages. */
    private Intent continueAndConfirmAsStaff() {
        activity.findViewById(R.id.continue_button).performClick();
        ConfirmActivity confirm = run(ConfirmActivity.class, TestSupport.nextStarted(activity));
        confirm.findViewById(R.id.confirm_order_button).performClick();
        return TestSupport.nextStarted(run(LoadingActivity.class, TestSupport.nextStarted(confirm)), RestaurantPagesActivity.class);
    }

    /** The menu's hours become a window starting and ending that many hours from now. */
    private static void hours(Menu menu, int from, int to) {
        // 3600000 ms is one hour; the long literal keeps the product in long arithmetic. For
        // example, from = -1 gives a start one hour ago.
        menu.from = new Date(System.currentTimeMillis() + from * 3600000L);
        menu.to = new Date(System.currentTimeMillis() + to * 3600000L);
    }

    @Test
    public void browsingOpensMenusAndItems() {
        Restaurant restaurant = guestRestaurant();
        // Menu 0 opens an hour from now, so it is closed; menu 1 runs from an hour ago to an hour
        // ahead, so it is open.
        hours(restaurant.menus.get(0), 1, 2);
        hours(restaurant.menus.get(1), -1, 1);
        open(restaurant);

        // The open "Late night" comes before the closed "All day", which shows its hours.
        assertEquals("Late night", text(row(0), R.id.name_label));
        assertFalse(row(0).findViewById(R.id.availability_label).isShown());
        assertEquals("All day", text(row(1), R.id.name_label));
        // A closed menu shows its window as times in h:mm AM/PM form.
        assertTrue(text(row(1), R.id.availability_label).matches("Available from \\d+:\\d\\d [AP]M to \\d+:\\d\\d [AP]M"));

        // Tapping the closed menu expands its items inline, taking the list from 2 rows to 4.
        tap(1);
        assertEquals(4, list.getCount());
        assertEquals("Burger", text(row(2), R.id.name_label));
        assertEquals("$18.50", text(row(2), R.id.price_label));
        // The closed menu's item shows no add button, and its description stays folded until
        // tapped.
        assertFalse(row(2).findViewById(R.id.add_button).isShown());
        assertFalse(row(2).findViewById(R.id.description_group).isShown());

        tap(2);
        assertTrue(row(2).findViewById(R.id.description_group).isShown());
        assertEquals("Beef patty, cheese and pickles", text(row(2), R.id.description_label));
        // The item image loads asynchronously, so the test waits for a bitmap.
        TestSupport.waitFor("the image", () -> ((BitmapDrawable) ((ImageView) row(2).findViewById(R.id.image_holder)).getDrawable()).getBitmap() != null);
        tap(2);
        assertFalse(row(2).findViewById(R.id.description_group).isShown());
        // Tapping the menu again collapses it back to its 2 menu rows.
        tap(1);
        assertEquals(2, list.getCount());
    }

    @Test
    public void addOptionsCommentAndRemoveBuildTheOrder() {
        // The seed hours are left as they are, so the first menu's items can be added.
        open(guestRestaurant());
        tap(0);
        // Each add inserts an order line under the item and raises the item's count.
        add(1);
        assertEquals("1", text(row(1), R.id.count_label));
        add(1);
        // Advancing the main looper by 300 ms lets the shake animation on the new line start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse("the new item shakes", shadowOf(row(3)).getAnimations().isEmpty());
        assertEquals("2", text(row(1), R.id.count_label));

        ViewGroup chips = row(2).findViewById(R.id.option_selector);
        // Choosing the second chip after the first replaces it: the price goes from $22.50 to
        // $22.00 and the order ends with the single option Salad.
        chips.getChildAt(0).performClick();
        assertEquals("Burger - $22.50", text(row(2), R.id.name_label));
        chips.getChildAt(1).performClick();
        assertEquals("Burger - $22.00", text(row(2), R.id.name_label));
        ((EditText) row(2).findViewById(R.id.comment_field)).setText("No pickles");

        // Removing the second burger line lowers the count to 1 and shifts the next menu item,
        // Flat white, up into row 3.
        row(3).findViewById(R.id.remove_button).performClick();
        assertEquals("1", text(row(1), R.id.count_label));
        assertEquals("Flat white", text(row(3), R.id.name_label));

        activity.findViewById(R.id.continue_button).performClick();
        // The continue button starts the confirm screen, with the order as a serializable extra.
        Order order = (Order) TestSupport.nextStarted(activity).getSerializableExtra(ConfirmActivity.ORDER);
        assertEquals(1, order.orderItems.size());
        OrderItem burger = order.orderItems.get(0);
        assertEquals("Salad", burger.menuOptions.get(0).name);
        assertEquals(1, burger.menuOptions.size());
        assertEquals("No pickles", burger.comment);
    }

    @Test
    public void chosenRewardsShowAsDiscountLines() {
        open(guestRestaurant());
        View rewardsButton = activity.findViewById(R.id.rewards_button);
        // The rewards button appears only after loading, so the test waits for it.
        TestSupport.waitFor("the rewards button", rewardsButton::isShown);
        tap(0);
        add(1);
        // After add(1) inserts a line at row 2, row 3 is the next item, so the order holds a
        // burger and a flat white.
        add(3);
        rewardsButton.performClick();

        // Only the available rewards are offered, not the one in progress or the used one.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Runs the rewards screen with the intent the menus screen started for a result.
        GetRewardsActivity rewards = run(GetRewardsActivity.class, intent);
        ListView rewardList = rewards.findViewById(R.id.reward_list);
        assertEquals(2, rewardList.getCount());
        assertEquals("Free burger", text(rewardList.getChildAt(0), R.id.deal_name_label));
        assertEquals("$5 off", text(rewardList.getChildAt(1), R.id.deal_name_label));
        TextView get = rewardList.getChildAt(1).findViewById(R.id.toggle_button);
        // Get toggles to Remove and back, so "$5 off" ends unselected and only the free burger is
        // kept.
        get.performClick();
        TestSupport.waitFor("Remove", () -> get.getText().toString().equals("Remove"));
        get.performClick();
        TestSupport.waitFor("Get", () -> get.getText().toString().equals("Get"));
        rewardList.getChildAt(0).findViewById(R.id.toggle_button).performClick();
        rewards.findViewById(R.id.done_button).performClick();
        Intent result = shadowOf(rewards).getResultIntent();
        assertEquals(Arrays.asList(1), result.getSerializableExtra(GetRewardsActivity.CURRENT_REWARD_IDS));
        // Hands the rewards result back to the menus screen, as returning from that screen would.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, result);

        activity.findViewById(R.id.continue_button).performClick();
        ConfirmActivity confirm = run(ConfirmActivity.class, TestSupport.nextStarted(activity));
        ListView lines = confirm.findViewById(R.id.order_items_table);
        // The confirm lines load asynchronously: burger, flat white, and the reward line.
        TestSupport.waitFor("three lines", () -> lines.getChildCount() == 3);
        assertEquals("1 x Free burger", text(lines.getChildAt(2), R.id.name_label));
        // The reward line takes off the burger's own price.
        assertEquals("$-18.50", text(lines.getChildAt(2), R.id.price_label));
        ViewGroup orders = (ViewGroup) lines.getParent();
        // The last child of the lines' parent is the total: 18.50 + 4.50 - 18.50 = 4.50.
        assertEquals("$4.50", ((TextView) orders.getChildAt(orders.getChildCount() - 1)).getText().toString());
    }

    @Test
    public void staffOrdersForATable() {
        UserSession staff = TestSupport.signIn(TestSupport.STAFF);
        RestaurantTable table = TestSupport.await(RestaurantTable.get("table1", staff));
        TableActivity tableActivity = run(TableActivity.class, new Intent().putExtra(TableActivity.TABLE, table));

        // A tap on an order header edits that order.
        ListView orders = tableActivity.findViewById(R.id.order_items_table);
        // Order rows arrive asynchronously, so the test waits for a header at position 0.
        TestSupport.waitFor("an order header", () -> orders.getChildAt(0) instanceof OrderHeaderCell);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        // The menus screen is started with one of the table's orders to edit; contains compares by
        // equals.
        assertTrue(table.orders.contains(TestSupport.nextStarted(tableActivity).getSerializableExtra(MenusActivity.ORDER)));

        View addButton = tableActivity.findViewById(R.id.add_button);
        TestSupport.waitFor("Add enabled", addButton::isEnabled);
        addButton.performClick();
        Intent menus = TestSupport.nextStarted(tableActivity);
        // The add button starts a fresh order for the table, passing the table itself.
        assertEquals("Table 1", ((RestaurantTable) menus.getSerializableExtra(MenusActivity.TABLE)).label);
        open(menus);
        tap(0);
        // After tap(0) expands the first menu, row 2 is the flat white.
        add(2);
        Intent pages = continueAndConfirmAsStaff();
        // Reloads the table from the server to find the order just sent, the last in its list,
        // which is pending.
        RestaurantTable sent = TestSupport.await(RestaurantTable.get("table1", staff));
        Order last = sent.orders.get(sent.orders.size() - 1);
        assertEquals(OrderStatus.PENDING, last.status);
        assertEquals("Flat white", last.orderItems.get(0).menuItem.name);
        // The restaurant pages screen then opens the same table's screen.
        Intent shown = TestSupport.nextStarted(run(RestaurantPagesActivity.class, pages));
        assertEquals("Table 1", ((RestaurantTable) shown.getSerializableExtra(TableActivity.TABLE)).label);
    }

    @Test
    public void backingOutOfAnEditGivesTheOrderBackToTheServer() {
        RestaurantTable table = TestSupport.await(RestaurantTable.get("table1", TestSupport.signIn(TestSupport.STAFF)));
        TableActivity tableActivity = run(TableActivity.class, new Intent().putExtra(TableActivity.TABLE, table));
        ListView orders = tableActivity.findViewById(R.id.order_items_table);
        TestSupport.waitFor("the restaurant", () -> tableActivity.findViewById(R.id.add_button).isEnabled());
        // Keeps the table's rows so they can be compared after the edit is dropped.
        List<String> before = TestSupport.rows(orders);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        Intent edit = TestSupport.nextStarted(tableActivity);
        // The edit intent carries the order that the menus screen will change.
        Order order = (Order) edit.getSerializableExtra(MenusActivity.ORDER);
        open(edit);
        tap(0);
        // Removing the only line empties the order read from the intent.
        row(2).findViewById(R.id.remove_button).performClick();
        assertTrue(order.orderItems.isEmpty());
        activity.onBackPressed();

        // The next update brings the server's items back.
        Subscription.getCurrent().triggerAll();
        TestSupport.waitFor("the server's items", () -> order.orderItems.size() == 1);
        assertEquals(before, TestSupport.rows(orders));
    }

    @Test
    public void staffEditsAnOrderOpenedFromRecentOrders() {
        UserSession staff = TestSupport.signIn(TestSupport.STAFF);
        // Takes the third recent order and opens the table screen for it alone.
        Order order = TestSupport.await(Order.getRecent(staff)).get(2);
        TableActivity tableActivity = run(TableActivity.class, new Intent().putExtra(TableActivity.ORDER, order));
        ListView orders = tableActivity.findViewById(R.id.order_items_table);
        // Tapping its header starts the menus screen to edit it.
        orders.performItemClick(orders.getChildAt(0), 0, 0);

        // The menu built from the order's items has no hours and opens.
        open(TestSupport.nextStarted(tableActivity));
        tap(0);
        ((ViewGroup) row(4).findViewById(R.id.option_selector)).getChildAt(0).performClick();
        // Chooses the first option on the order's item in row 4, then adds the item in row 1.
        add(1);
        // The confirm flow ends on restaurant pages, which is run so the flow completes.
        run(RestaurantPagesActivity.class, continueAndConfirmAsStaff());

        List<Order> recent = TestSupport.await(Order.getRecent(staff));
        // Still 4 recent orders: the edit updated order 3 instead of adding one. It now has three
        // items, and the first one carries Fries.
        assertEquals(4, recent.size());
        Order sent = recent.get(2);
        assertEquals(Integer.valueOf(3), sent.id);
        assertEquals(3, sent.orderItems.size());
        assertEquals("Fries", sent.orderItems.get(0).menuOptions.get(0).name);
    }
}
