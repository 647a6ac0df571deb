/*
 * Robolectric test of the sidebar's restaurant list. The guest first opens two restaurants, one
 * pick-up and one table restaurant. The list reached from the sidebar must then hold only the
 * pick-up restaurant, and tapping it starts the loading screen with that restaurant's token.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RestaurantListActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    @Test
    public void listsTheOpenedPickUpRestaurantsAndOpensOne() {
        UserSession session = signIn(GUEST);
        // Both restaurants are fetched first, so the test can show that the list keeps the pick-up
        // restaurant and leaves out the table one.
        await(Restaurant.get("pickup1", session));
        await(Restaurant.get("table1", session));
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        shadowOf(scan).getNextStartedActivity(); // the camera permission request
        // The drawer's opening animation never ends here, so the tap reaches the menu directly.
        ((SidebarView) scan.findViewById(R.id.sidebar)).getMenu().performIdentifierAction(R.id.restaurants, 0);

        Intent intent = nextStarted(scan, RestaurantListActivity.class);
        RestaurantListActivity list = Robolectric.buildActivity(RestaurantListActivity.class, intent).setup().get();
        // The list has no id of its own, so the ListView is taken as the first child of the
        // activity's content root.
        ListView view = (ListView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Arrays.asList("Quay Takeaway"), rows(view));
        view.performItemClick(null, 0, 0);
        // The tapped row passes the restaurant's token, here pickup1, in the LoadingActivity.TOKEN
        // extra.
        assertEquals("pickup1", nextStarted(list, LoadingActivity.class).getStringExtra(LoadingActivity.TOKEN));
    }
}
