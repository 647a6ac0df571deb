/*
 * Hosts three swipeable restaurant pages in a ViewPager: pending tables, processed tables and
 * recent orders. The window title follows the selected page. onCreate restores the user session
 * and a table to display, either from saved state or from the launching intent, and hands that
 * table to the pending page only. It then fills the pages list that PagesAdapter serves. When the
 * user selects a page, the listener sets the title from that page and calls its onResume, and
 * options-menu handling is passed to RestaurantNavigationHandler.
 */
package nz.co.dorravel.dorravel.controllers.restaurant;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.RestaurantNavigationHandler;
import nz.co.dorravel.dorravel.controllers.elements.TitledFragment;
import nz.co.dorravel.dorravel.controllers.restaurant.orders.RecentOrdersFragment;
import nz.co.dorravel.dorravel.controllers.restaurant.restaurant_tables.RestaurantTablesFragment;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class RestaurantPagesActivity extends AppCompatActivity {


    /**
     * Pages in pager order: index 0 is pending, 1 is processed and 2 is recent orders.
     * PagesAdapter reads its count and items from this list and overwrites entries with the
     * fragments the pager actually shows.
     */
    private final List<TitledFragment> pages = new ArrayList<>();
    private final RestaurantNavigationHandler restaurantNavigationHandler = new RestaurantNavigationHandler(this);

    private RestaurantTable tableToDisplay;
    public static final String TABLE_TO_DISPLAY = "tableToDisplay";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurant_restaurant_pages_activity);
        if (savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            // On recreation the table comes from the bundle written by onSaveInstanceState; on a
            // fresh start it comes from the intent under the same key.
            tableToDisplay = (RestaurantTable) savedInstanceState.getSerializable(TABLE_TO_DISPLAY);
        } else {
            tableToDisplay = (RestaurantTable) getIntent().getSerializableExtra(TABLE_TO_DISPLAY);
        }

        Bundle pendingBundle = new Bundle();
        // The same fragment class serves two pages, told apart only by the "fragmentType"
        // argument: "Pending" here and "Processed" below.
        pendingBundle.putString("fragmentType", "Pending");
        RestaurantTablesFragment pendingFragment = new RestaurantTablesFragment();
        pendingFragment.setArguments(pendingBundle);
        // The table is set on the fragment's field rather than in its arguments, so only this
        // pending page receives it.
        pendingFragment.tableToDisplay = tableToDisplay;
        // Clearing the field passes the table on once; a later onSaveInstanceState therefore
        // stores null under TABLE_TO_DISPLAY.
        tableToDisplay = null;
        pages.add(pendingFragment);

        Bundle processedBundle = new Bundle();
        processedBundle.putString("fragmentType", "Processed");
        RestaurantTablesFragment processedFragment = new RestaurantTablesFragment();
        processedFragment.setArguments(processedBundle);
        pages.add(processedFragment);

        pages.add(new RecentOrdersFragment());

        PagesAdapter pagesAdapter = new PagesAdapter(getSupportFragmentManager());
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(pagesAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                pageSelected(pages.get(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // ViewPager does not report the initial page through onPageSelected, so the first page's
        // title is set here.
        setTitle(pages.get(0).getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return restaurantNavigationHandler.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return restaurantNavigationHandler.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; the navigation handler's answer decides whether the
        // item was handled.
        super.onOptionsItemSelected(item);
        return restaurantNavigationHandler.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
        outState.putSerializable(TABLE_TO_DISPLAY, tableToDisplay);
    }

    private void pageSelected(TitledFragment fragment) {
        setTitle(fragment.getTitle());
        // onResume is called directly on each selection, so a page re-runs its resume logic
        // whenever it becomes visible, not only on lifecycle resumes.
        fragment.onResume();
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fragmentManager) {
            // With this behaviour only the current page reaches the RESUMED state; neighbouring
            // pages stay STARTED.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int i) {
            // The fragment manager calls this only when it has no fragment for position i yet.
            return pages.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int i) {
            // After a recreation the pager shows the fragments it restored, not getItem's; the
            // pages list takes them so that titles and resumes reach the shown pages.
            TitledFragment fragment = (TitledFragment) super.instantiateItem(container, i);
            pages.set(i, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }
}
