/*
 * Robolectric tests for the staff pages activity's options menu: opening the service requests
 * screen and logging out. setUp resets the data, signs in the staff user and sets up the pages
 * activity. The menu helper fills a RoboMenu through onCreateOptionsMenu, selects every item whose
 * title matches, and returns the next started intent for the expected screen class.
 */
package nz.co.dorravel.dorravel.controllers.restaurant;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.LoginActivity;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsActivityTest {
    private RestaurantPagesActivity pages;

    @Before
    public void setUp() throws Exception {
        reset();
        signIn(STAFF);
        pages = Robolectric.setupActivity(RestaurantPagesActivity.class);
    }

    /** Opens the options menu, taps the item with that title and returns the screen it starts. */
    private Intent menu(String title, Class<?> screen) {
        // RoboMenu lets onCreateOptionsMenu and onOptionsItemSelected be called directly, without
        // opening a real menu.
        Menu menu = new RoboMenu(pages);
        pages.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Every item with a matching title is selected, not only the first; a title that
            // matches no item selects nothing.
            if (menu.getItem(i).getTitle().equals(title)) {
                pages.onOptionsItemSelected(menu.getItem(i));
            }
        }
        return nextStarted(pages, screen);
    }

    @Test
    public void menuListsTablesWithServiceRequestedAndARowOpensIt() {
        Intent intent = menu("Service requests", ServiceRequestsActivity.class);
        ServiceRequestsActivity activity = Robolectric.buildActivity(ServiceRequestsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.tables_table);
        waitFor("tables", () -> list.getCount() > 0);
        // Table 2 is the only table with service requested in this data, so it is the only row.
        assertEquals(Arrays.asList("Table 2"), rows(list));
        list.performItemClick(null, 0, 0);
        Intent table = nextStarted(activity, TableActivity.class);
        // Tapping the row starts TableActivity and passes that table in the table extra.
        assertEquals("Table 2", ((RestaurantTable) table.getSerializableExtra("table")).label);
    }

    @Test
    public void menuLogsOut() {
        menu("Log out", LoginActivity.class);
        // Logging out must clear both the current session and the stored one.
        assertNull(UserSession.getCurrent());
        assertFalse(UserSession.hasStored());
    }
}
