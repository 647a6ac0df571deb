/*
 * Robolectric tests for the guest's loyalty screens: the list of groups opened from the sidebar,
 * and the rewards list for one group. The h1000dp qualifier makes the screen tall; ListView only
 * creates child views for rows it lays out, so a tall screen lets the tests reach all the cells
 * they read through getChildAt. assertReward checks one reward cell's progress text, progress bar
 * percentage, date and background colour. A second test checks the message a guest with no rewards
 * sees.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.controllers.sidebar.rewards.RewardsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LoyaltyGroupsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * date is a regular expression matched against the date title and the date joined with no
     * space between them. colour is a colour resource id, which is resolved through the cell's
     * context and compared with the colour of the background's ColorDrawable.
     */
    private static void assertReward(View cell, String progress, int percent, String date, int colour) {
        assertEquals(progress, text(cell, R.id.progress_label));
        assertEquals(percent, ((ProgressBar) cell.findViewById(R.id.progress_bar)).getProgress());
        String shown = text(cell, R.id.date_title_label) + text(cell, R.id.date_label);
        assertTrue(shown, shown.matches(date));
        assertEquals(cell.getContext().getColor(colour), ((ColorDrawable) cell.findViewById(R.id.background).getBackground()).getColor());
    }

    @Test
    public void sidebarRewardsListsGroupsAndTheirRewards() {
        TestSupport.signIn(TestSupport.GUEST);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        ((SidebarView) scan.findViewById(R.id.sidebar)).getMenu().performIdentifierAction(R.id.rewards, 0);
        // The activity is created, started and resumed but not made visible. Before layout, the
        // adapter's first cell is built directly and shows the Loading... placeholder.
        ActivityController<LoyaltyGroupsActivity> groups = Robolectric.buildActivity(LoyaltyGroupsActivity.class, TestSupport.nextStarted(scan)).create().start().resume();
        ListView list = groups.get().findViewById(R.id.content);
        assertEquals("Loading...", text(list.getAdapter().getView(0, null, list), R.id.loyalty_group_name_label));

        // Making the activity visible lets the list lay out child views, so the loaded group can
        // be read through getChildAt(0).
        groups.visible();
        TestSupport.waitFor("the group", () -> text(list.getChildAt(0), R.id.loyalty_group_name_label).equals("Harbour Cafe Rewards"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        RewardsActivity rewards = Robolectric.buildActivity(RewardsActivity.class, TestSupport.nextStarted(groups.get())).setup().get();
        ListView cells = rewards.findViewById(R.id.content);
        TestSupport.waitFor("the rewards", () -> cells.getChildCount() == 4);
        // Cells 0 and 3 are full, 10 of 10 at 100 percent, and cell 2 is half full, 5 of 10 at 50
        // percent, with nothing after "Expires: ". Cell 3's used date may be either 9 or 10 Jan;
        // cell 1 is not checked.
        assertReward(cells.getChildAt(0), "10 of 10 stamps", 100, "Expires: 31 Dec 2030", R.color.orange);
        assertReward(cells.getChildAt(2), "5 of 10 stamps", 50, "Expires: ", R.color.turquoise);
        assertReward(cells.getChildAt(3), "10 of 10 stamps", 100, "Used: (9|10) Jan 2026", android.R.color.darker_gray);
    }

    @Test
    public void userWithoutRewardsIsTold() {
        // This second guest has no rewards, so the list's first cell carries the message in its
        // group name label.
        TestSupport.signIn("guest2@example.com");
        ListView list = Robolectric.setupActivity(LoyaltyGroupsActivity.class).findViewById(R.id.content);
        TestSupport.waitFor("the message", () -> text(list.getChildAt(0), R.id.loyalty_group_name_label).equals("You don't currently have any rewards"));
    }
}
