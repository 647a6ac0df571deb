package nz.co.dorravel.dorravel.controllers.elements;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.LoginActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.ServiceRequestsActivity;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * The options menu shared by the staff screens: service requests and log out. The activity
 * forwards its menu callbacks here.
 */
public class RestaurantNavigationHandler {
    private final Activity activity;

    public RestaurantNavigationHandler(Activity activity) {
        this.activity = activity;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.restaurant_navigation, menu);
        return true;
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.service_requests) {
            activity.startActivity(new Intent(activity, ServiceRequestsActivity.class));
            return true;
        } else if (item.getItemId() == R.id.log_out) {
            UserSession.getCurrent().logout();
            Intent intent = new Intent(activity, LoginActivity.class);
            // Finishes the activities above LoginActivity, as the sidebar's log out does.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            return true;
        }

        return false;
    }
}
