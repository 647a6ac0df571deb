/*
 * Navigation drawer that starts the restaurant list, profile or rewards screen for the matching
 * menu item, and logs out for any other item. Each constructor registers the view as its own item
 * listener. After handling a selection, it forwards every selection to an optional auxiliary
 * listener. Static helpers let a host activity inflate the toolbar menu, choosing the gift variant
 * for a signed-in user, and open the drawer when the hamburger item is tapped.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.LoginActivity;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class SidebarView extends NavigationView implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Optional; when set, it is called after this view has handled each selection, and its return
	 * value is ignored.
	 */
	public NavigationView.OnNavigationItemSelectedListener auxiliaryNavigationItemSelectedListener;

	public static void setupHamburger(final Menu menu, final MenuInflater inflater, final boolean isUserLoggedIn) {
		inflater.inflate(isUserLoggedIn ? R.menu.hamburger_menu_gift : R.menu.hamburger_menu, menu);
	}

	public static void openDrawer(final DrawerLayout drawer) {
		drawer.openDrawer(Gravity.END,true); // Pull the menu out from the end side
	}

	public static void handleMenuClick(final MenuItem item, final DrawerLayout drawer) {
		if (item.getItemId() == R.id.hamburger) {
			openDrawer(drawer);
		}
	}

	public SidebarView(Context context) {
		super(context);
		this.setNavigationItemSelectedListener(this);
	}

	public SidebarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setNavigationItemSelectedListener(this);
	}

	public SidebarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.setNavigationItemSelectedListener(this);
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		final int id = item.getItemId();

		if (id == R.id.restaurants) {
			this.getContext().startActivity(new Intent(this.getContext(), RestaurantListActivity.class));
		} else if (id == R.id.profile) {
			this.getContext().startActivity(new Intent(this.getContext(), ProfileActivity.class));
		} else if (id == R.id.rewards) {
			this.getContext().startActivity(new Intent(this.getContext(), LoyaltyGroupsActivity.class));
		} else {
			// Any id not matched above, not only a logout item, ends the session.
			UserSession.getCurrent().logout();
			final Intent intent = new Intent(this.getContext(), LoginActivity.class);
			// If a LoginActivity already sits in the task, the activities above it are finished
			// instead of a new one being stacked on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.getContext().startActivity(intent);
		}

		if (auxiliaryNavigationItemSelectedListener != null) {
			auxiliaryNavigationItemSelectedListener.onNavigationItemSelected(item);
		}

		// Returning false leaves the tapped item unhighlighted rather than marking it as the
		// selected item.
		return false;
	}



}
