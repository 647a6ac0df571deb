/*
 * Tests the splash screen reached from the loading screen with a table token. The status button
 * appears only when the signed-in guest has orders there, and the screen shows the restaurant's
 * name, logo and banner and opens its menus. splash() starts from LoadingActivity, so each test
 * takes the same path from the token to the splash.
 */
package nz.co.dorravel.dorravel.controllers.ordering;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.controllers.status.StatusActivity;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /** The splash screen that LoadingActivity opens for the token. */
    private static SplashActivity splash(String token) {
        // The token rides on an explicit LoadingActivity intent; loading then starts the splash,
        // and nextStarted picks up that intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class).putExtra(LoadingActivity.TOKEN, token);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
        return Robolectric.buildActivity(SplashActivity.class, nextStarted(loading, SplashActivity.class)).setup().get();
    }

    @Test
    public void loadingOpensSplashWithOrdersOnlyWhenOneMatched() {
        // A second guest sends an order to room 101 before the test guest signs in, so that room
        // holds an order that is not the guest's own.
        sendOrder(signIn("guest2@example.com"), "room101");
        signIn(GUEST);
        // Room 101 has only Bob's pending order; table 1 has the guest's own.
        assertFalse(splash("room101").findViewById(R.id.status_button).isShown());
        // At table 1 the guest's own orders make the button visible, and the status screen
        // receives them as a list of two.
        SplashActivity splash = splash("table1");
        splash.findViewById(R.id.status_button).performClick();
        assertEquals(2, ((List<?>) nextStarted(splash, StatusActivity.class).getSerializableExtra(StatusActivity.ORDERS)).size());
    }

    @Test
    public void showsTheRestaurantAndOpensMenus() {
        signIn(GUEST);
        SplashActivity splash = splash("table1");
        assertEquals("Harbour Cafe", ((TextView) splash.findViewById(R.id.name_label)).getText().toString());
        ImageView logo = splash.findViewById(R.id.logo_holder);
        ImageView banner = splash.findViewById(R.id.banner_holder);
        // The logo and banner load asynchronously, so the test waits for both drawables.
        waitFor("the logo and banner", () -> logo.getDrawable() != null && banner.getDrawable() != null);
        splash.findViewById(R.id.menus_button).performClick();
        // The menus screen receives the whole restaurant as a serializable extra.
        Intent menus = nextStarted(splash, MenusActivity.class);
        assertEquals("Harbour Cafe", ((Restaurant) menus.getSerializableExtra(MenusActivity.RESTAURANT)).name);
    }
}
