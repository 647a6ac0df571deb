/*
 * Robolectric tests for the recent orders page, the third page of the staff pages activity. setUp
 * resets the data, signs in the staff user, opens the activity, moves the pager to page 2, and
 * waits until the orders list holds four rows, so each test starts with the recent orders loaded.
 * The tests check the row text, that a status chosen in the selector reaches the server, and that
 * a row opens its order on the table screen.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.orders;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.RestaurantPagesActivity;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RecentOrdersFragmentTest {
    private RestaurantPagesActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        reset();
        signIn(STAFF);
        activity = Robolectric.setupActivity(RestaurantPagesActivity.class);
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        list = activity.findViewById(R.id.orders_table);
        waitFor("orders", () -> list.getCount() == 4);
    }

    @Test
    public void rowsShowTableTimeUserAndStatus() {
        List<String> rows = rows(list);
        // The clock time changes from run to run, so the pattern accepts one or two hour digits,
        // then minutes, then one word with no spaces, before the dash and the guest's name and
        // status.
        assertTrue(rows.get(0), rows.get(0).matches("Table 1 \\d\\d?:\\d\\d \\S+ - Bob Guest Pending"));
        assertTrue(rows.get(3), rows.get(3).matches("Table 2 \\d\\d?:\\d\\d \\S+ - Alice Guest Served"));
    }

    @Test
    public void statusButtonChangesTheOrderOnTheServer() throws Exception {
        // Choosing row 2 in the status list sets the first order to PREPARING. The test fetches
        // the recent orders from the server again until the first one has that status, then checks
        // the row text.
        list.getAdapter().getView(0, null, list).findViewById(R.id.status_selector_button).performClick();
        chooseRow(activity, R.id.statuses_table, 2);
        waitFor("the server", () -> await(Order.getRecent(UserSession.getCurrent())).get(0).status == OrderStatus.PREPARING);
        assertTrue(rows(list).get(0).endsWith("Preparing"));
    }

    @Test
    public void rowOpensTheOrder() {
        // Row 3 is Alice Guest's served order at table 2, as the row format test also shows.
        list.performItemClick(null, 3, 0);
        Intent intent = nextStarted(activity, TableActivity.class);
        TableActivity table = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        assertEquals("Table 2", ((TextView) table.findViewById(R.id.name_label)).getText().toString());
        assertEquals("Served", ((TextView) table.findViewById(R.id.status_label)).getText().toString());
        // The order's header row, its items and its subtotal row.
        List<String> rows = rows(table.findViewById(R.id.order_items_table));
        assertTrue(rows.get(0), rows.get(0).startsWith("Alice Guest "));
        // The subtotal row joins the Print GST and Subtotal labels with a newline, and both
        // amounts come after them.
        assertEquals(Arrays.asList("1 x Flat white $4.50", "Print GST\nSubtotal $0.59 $4.50"), rows.subList(1, 3));
    }
}
