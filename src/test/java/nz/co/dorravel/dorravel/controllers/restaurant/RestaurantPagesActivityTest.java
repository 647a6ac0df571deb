/*
 * Robolectric tests for the staff screen that pages between pending, processed and recent orders,
 * using the shared TestSupport helpers. Each test starts from reset(), then either signs in the
 * staff user and calls open(), or builds the activity itself. open() sets up the activity and then
 * gives waitFor a check that the second page's table list has rows. list(page) reaches each page's
 * ListView through the fragment at that index in the fragment manager, so the tests depend on
 * fragments being held in the same order as the pager's pages. The table helper builds in-memory
 * tables that are handed straight to the fragments, never loaded from the server.
 */
package nz.co.dorravel.dorravel.controllers.restaurant;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.controllers.login.LoginActivity;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.restaurant_tables.RestaurantTablesFragment;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;

@RunWith(RobolectricTestRunner.class)
public class RestaurantPagesActivityTest {
    /**
     * Expected text for table 2's row. It appears on both the pending and processed pages, because
     * a table with service requested is listed on each of those pages, as the last test shows for
     * table C.
     */
    private static final String TABLE_2 = "Table 2 Service requested";
    /**
     * Text of the add row. In these assertions only the pending page, page 0, ends with it; the
     * processed page's list never contains it.
     */
    private static final String ADD = "+ Add a table";
    private RestaurantPagesActivity activity;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Finds the tables list inside the fragment at index page. Fragment.getView() is null until
     * that fragment's view has been created, so this only works after the activity is set up.
     */
    private ListView list(int page) {
        return activity.getSupportFragmentManager().getFragments().get(page).getView().findViewById(R.id.tables_table);
    }

    /**
     * A null intent opens the activity with no extras. The wait checks page 1's list only, so it
     * says nothing about whether page 0 has loaded.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(RestaurantPagesActivity.class, intent).setup().get();
        waitFor("tables", () -> list(1).getCount() > 0);
    }

    /**
     * Signs in as the staff user, then opens the activity with no intent.
     */
    private void open() {
        signIn(STAFF);
        open(null);
    }

    @Test
    public void signInCreatesTheChannelAndOpensThePages() {
        // Drives the whole sign-in path: the login form starts the loading screen, the loading
        // screen starts the pages activity, and the intent it sends is reused to open the pages
        // here.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.email_field)).setText(STAFF);
        ((EditText) login.findViewById(R.id.password_field)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Intent loading = nextStarted(login);
        // Right after login, before the loading screen runs, a notification channel must exist
        // whose id is the package name followed by ".restaurant".
        assertNotNull(login.getSystemService(NotificationManager.class).getNotificationChannel(login.getPackageName() + ".restaurant"));
        Intent pages = nextStarted(Robolectric.buildActivity(LoadingActivity.class, loading).setup().get(), RestaurantPagesActivity.class);
        open(pages);

        // The activity title follows the pager: page 0 is Pending Orders, page 1 Processed Orders
        // and page 2 Recent Orders.
        assertEquals("Pending Orders", activity.getTitle());
        assertEquals(Arrays.asList("Table 1 Pending", TABLE_2, ADD), rows(list(0)));
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(1);
        assertEquals("Processed Orders", activity.getTitle());
        assertEquals(Arrays.asList(TABLE_2), rows(list(1)));
        pager.setCurrentItem(2);
        assertEquals("Recent Orders", activity.getTitle());
    }

    @Test
    public void recreatedPagesKeepTheirTitles() {
        signIn(STAFF);
        // recreate() destroys the set-up activity and builds it again, so this checks that the
        // page titles still work after the fragments are restored.
        activity = Robolectric.buildActivity(RestaurantPagesActivity.class).setup().recreate().get();
        waitFor("tables", () -> list(1).getCount() > 0);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        assertEquals("Processed Orders", activity.getTitle());
    }

    @Test
    public void pullingReloads() throws Exception {
        open();
        // Cancels table 2's service request on the server before the pull. The reload can then
        // only be seen if the list is fetched again, because table 2 will then show its order
        // status, Preparing, instead of Service requested.
        await(RestaurantTable.cancelService("table2"));
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        refresh.setRefreshing(true);
        // SwipeRefreshLayout keeps its listener in the private field mListener and has no public
        // getter for it. Reflection reads that field so the test can fire onRefresh the way a pull
        // gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        waitFor("the reload", () -> rows(list(0)).contains("Table 2 Preparing"));
        // The refresh indicator must be turned off once the reload has finished.
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void searchFiltersTablesByLabel() {
        open();
        ((SearchView) activity.findViewById(R.id.search)).setQuery("TABLE 2", false);
        assertEquals(Arrays.asList(TABLE_2, ADD), rows(list(0)));
    }

    @Test
    public void statusButtonSetsTheStatusAndMovesTheTable() throws Exception {
        open();
        // Builds the first row's view straight from the adapter so its status button can be
        // clicked, then picks row 3 in the status selector.
        list(0).getAdapter().getView(0, null, list(0)).findViewById(R.id.status_selector_button).performClick();
        Intent selector = chooseRow(activity, R.id.statuses_table, 3);
        // The selector receives the table's current status, PENDING, in the currentStatus extra.
        // Choosing row 3 sets table 1 to Served, so it leaves the pending page and joins the
        // processed page ahead of table 2.
        assertEquals(PENDING, selector.getSerializableExtra("currentStatus"));
        waitFor("the move", () -> rows(list(1)).size() == 2);
        assertEquals(Arrays.asList("Table 1 Served", TABLE_2), rows(list(1)));
        assertEquals(Arrays.asList(TABLE_2, ADD), rows(list(0)));
    }

    @Test
    public void addRowOffersTheOtherTables() throws Exception {
        // Serving table 1 first takes it off the pending page. That leaves table 2 at row 0 and
        // the add row at row 1, and the selector opened from the add row must offer exactly table
        // 1.
        RestaurantTable table1 = await(RestaurantTable.get("table1", signIn(STAFF)));
        await(table1.setStatus(SERVED));
        open(null);
        list(0).performItemClick(null, 1, 0);
        Intent selector = chooseRow(activity, R.id.tables_table, 0);
        assertEquals(Arrays.asList(table1), selector.getSerializableExtra("tables"));
        // Choosing row 0 in the selector starts TableActivity, passing the chosen table in the
        // table extra.
        Intent table = nextStarted(activity, TableActivity.class);
        assertEquals(table1, table.getSerializableExtra("table"));
    }

    @Test
    public void pagesListTablesWithOrdersInTheirStatusesOrServiceRequested() {
        open();
        // A has one pending order; B has one served and one waiting order; C has service requested
        // and one served order; D has no orders and no request. Page 0 lists A, B (shown as
        // waiting) and C; page 1 lists B (shown as served) and C; D appears on neither page.
        List<RestaurantTable> tables = Arrays.asList(table("A", false, PENDING), table("B", false, SERVED, WAITING),
                table("C", true, SERVED), table("D", false));
        // Marks A as updating; the last assertions expect its row to be drawn at half opacity.
        tables.get(0).updating = true;
        // Feeds the same list to the first two page fragments directly, so no server data is
        // involved.
        for (int i = 0; i < 2; i++) {
            ((RestaurantTablesFragment) activity.getSupportFragmentManager().getFragments().get(i)).tablesUpdated(tables);
        }
        assertEquals(Arrays.asList("A Pending", "B Waiting to be prepared", "C Service requested", ADD), rows(list(0)));
        assertEquals(Arrays.asList("B Served", "C Service requested"), rows(list(1)));
        // Only the updating table's row is dimmed.
        waitFor("the rows", () -> list(0).getChildCount() == 4);
        assertEquals(.5f, list(0).getChildAt(0).getAlpha(), 0);
        assertEquals(1f, list(0).getChildAt(1).getAlpha(), 0);
    }

    /**
     * Builds a table with one order per given status. With no statuses the table gets an empty
     * order list rather than null.
     */
    private static RestaurantTable table(String label, boolean serviceRequested, OrderStatus... statuses) {
        RestaurantTable table = new RestaurantTable();
        table.label = label;
        table.serviceRequested = serviceRequested;
        table.orders = new ArrayList<>();
        for (OrderStatus status : statuses) {
            Order order = new Order();
            order.status = status;
            table.orders.add(order);
        }
        return table;
    }
}
