/*
 * Read-only view of one order: the restaurant and order come from saved state or intent extras,
 * the request-service button is tied to the restaurant's token, and the orders fragment shows just
 * that order. Saved state holds the session and both objects.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.RequestServiceButton;
import nz.co.dorravel.dorravel.controllers.order_details.orders.OrdersFragment;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class OrderDetailsActivity extends AppCompatActivity {

  public static final String RESTAURANT = "restaurant";
  public static final String ORDER = "order";

  private Restaurant restaurant;
  private Order order;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.order_details_order_details_activity);
    // Saved state wins over the intent, and the session is restored before anything else reads it.
    if (savedInstanceState != null) {
      UserSession.restoreSession(savedInstanceState);
      restaurant = (Restaurant) savedInstanceState.getSerializable(RESTAURANT);
      order = (Order) savedInstanceState.getSerializable(ORDER);
    } else {
      restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
      order = (Order) getIntent().getSerializableExtra(ORDER);
    }
    RequestServiceButton requestService = findViewById(R.id.request_service_button);
    requestService.setToken(restaurant.token);

    // Hidden when the restaurant does not allow service requests.
    if (!restaurant.canRequestService()) {
      requestService.setVisibility(View.GONE);
    }

    OrdersFragment ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentById(R.id.orders_fragment);
    ordersFragment.restaurant = restaurant;
    // The fragment gets the restaurant before its single order.
    ordersFragment.setOrders(Collections.singletonList(order));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the same keys onCreate reads on recreation.
    UserSession.storeSession(outState);
    outState.putSerializable(RESTAURANT, restaurant);
    outState.putSerializable(ORDER, order);
  }
}
