/*
 * The welcome screen for a scanned restaurant. It shows the restaurant's name, logo and banner,
 * opens MenusActivity for a new order, and opens StatusActivity with the orders when they came
 * along. State comes from the intent at first and from the saved bundle after recreation, under
 * the same keys that onSaveInstanceState writes.
 */
package nz.co.dorravel.dorravel.controllers.ordering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.controllers.status.StatusActivity;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * The restaurant's welcome screen. It leads to the menus, and to the table's orders when some came
 * with the intent.
 */
public class SplashActivity extends AppCompatActivity {
    public static final String RESTAURANT = "restaurant";
    /**
     * Used both as an intent extra and as a saved-state key.
     */
    public static final String ORDERS = "orders";

    private Restaurant restaurant;
    /**
     * Null when no orders were passed; this hides the status button.
     */
    private List<Order> orders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordering_splash_activity);

        if (savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            restaurant = (Restaurant) savedInstanceState.getSerializable(RESTAURANT);
            orders = (List<Order>) savedInstanceState.getSerializable(ORDERS);
        } else {
            restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
            orders = (List<Order>) getIntent().getSerializableExtra(ORDERS);
        }

        TextView nameLabel = findViewById(R.id.name_label);
        ImageView logoHolder = findViewById(R.id.logo_holder);
        ImageView bannerHolder = findViewById(R.id.banner_holder);

        nameLabel.setText(restaurant.name);
        // The images load in the background and are set on the main looper when they arrive.
        restaurant.downloadLogo().then(bitmap -> logoHolder.setImageBitmap(bitmap));
        restaurant.downloadBanner().then(bitmap -> bannerHolder.setImageBitmap(bitmap));

        findViewById(R.id.menus_button).setOnClickListener(view -> menusPressed());

        // The orders button shows only when LoadingActivity passed the table's orders.
        View statusButton = findViewById(R.id.status_button);
        statusButton.setVisibility(orders != null ? View.VISIBLE : View.GONE);
        statusButton.setOnClickListener(view -> statusPressed());
    }

    private void menusPressed() {
        Intent intent = new Intent(this, MenusActivity.class);
        // Only the restaurant is passed, so MenusActivity finds no order extra and starts a new
        // order.
        intent.putExtra(MenusActivity.RESTAURANT, restaurant);
        startActivity(intent);
    }

    private void statusPressed() {
        Intent intent = new Intent(this, StatusActivity.class);
        // The cast is needed because List is not Serializable itself. It works when the list's
        // class is serializable, as ArrayList is.
        intent.putExtra(StatusActivity.ORDERS, (Serializable) orders);
        intent.putExtra(StatusActivity.RESTAURANT, restaurant);
        startActivity(intent);
    }

    /**
     * Back returns to scanning, as on the status screen: LoadingActivity below would only bring
     * this screen back.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ScanActivity.class);
        // CLEAR_TOP finishes the activities above an existing ScanActivity, and finish removes
        // this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is saved with the screen state, as in MenusActivity.
        UserSession.storeSession(outState);
        outState.putSerializable(RESTAURANT, restaurant);
        outState.putSerializable(ORDERS, (Serializable) orders);
    }
}
