/*
 * Final review screen before an order is placed: it restores the restaurant, table and order,
 * shows the order with deletion allowed and a comment field, and drops rewards whose linked item
 * has left the order. Confirming checks the order, then hands everything to LoadingActivity and
 * closes this screen.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Collections;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.Application;
import nz.co.dorravel.dorravel.controllers.elements.RequestServiceButton;
import nz.co.dorravel.dorravel.controllers.login.LoadingActivity;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.controllers.order_details.orders.OrdersFragment;
import nz.co.dorravel.dorravel.controllers.sidebar.SidebarView;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class ConfirmActivity extends AppCompatActivity {

  /**
   * Keys shared by incoming extras, saved state and the intent sent to LoadingActivity.
   */
  public static final String RESTAURANT = "restaurant";
  public static final String TABLE = "table";
  public static final String ORDER = "order";

  private EditText commentField;
  private DrawerLayout drawer;
  private Restaurant restaurant;
  private RestaurantTable table;
  private Order order;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.order_details_confirm_activity);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // Saved state wins over the intent; the session is restored before UserSession.getCurrent() is
    // read below.
    if (savedInstanceState != null) {
      UserSession.restoreSession(savedInstanceState);
      restaurant = (Restaurant) savedInstanceState.getSerializable(RESTAURANT);
      table = (RestaurantTable) savedInstanceState.getSerializable(TABLE);
      order = (Order) savedInstanceState.getSerializable(ORDER);
    } else {
      restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
      table = (RestaurantTable) getIntent().getSerializableExtra(TABLE);
      order = (Order) getIntent().getSerializableExtra(ORDER);
    }

    commentField = findViewById(R.id.comment_field);
    // Filled once; a resume or a recreation keeps what the user has typed since.
    commentField.setText(order.comment);
    RequestServiceButton requestService = findViewById(R.id.request_service_button);
    // Two separate checks can hide this button: the user being an owner, or the restaurant not
    // allowing service requests.
    requestService.setToken(restaurant.token);

    if (UserSession.getCurrent().isOwner) {
      requestService.setVisibility(View.GONE);
    }

    // iterate over a copy so rewards can be removed while looping
    for (Reward reward : new ArrayList<>(order.rewards)) {
      // Rewards with null itemIds are kept; a reward tied to items is dropped when
      // getAssociatedItem finds none in the order, as after the user deleted that item.
      if (reward.itemIds != null  && reward.getAssociatedItem(order) == null) {
        order.rewards.remove(reward);
      }
    }

    View confirmOrderButton = findViewById(R.id.confirm_order_button);
    confirmOrderButton.setOnClickListener(view -> confirmOrderPressed());

    OrdersFragment ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentById(R.id.orders_fragment);
    // Items can be deleted here, which is why confirmOrderPressed checks for an empty order.
    ordersFragment.allowDelete = true;
    ordersFragment.restaurant = restaurant;
    ordersFragment.setOrders(Collections.singletonList(order));

    drawer = findViewById(R.id.drawer);

    if (!restaurant.canRequestService()) {
      requestService.setVisibility(View.GONE);
    }


    // For pick-up orders the comment field holds the pick-up time, and confirming then requires
    // it.
    if (restaurant.type == Restaurant.RestaurantType.PICK_UP) {
      TextView commentLabel = findViewById(R.id.comment_label);
      commentLabel.setText("Preferred pick up time:");
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Owners are never redirected; other users go to scanning whenever the application says to
    // return there.
    if (!UserSession.getCurrent().isOwner && Application.getCurrent().shouldReturnToScan()) {
      Intent i = new Intent(this, ScanActivity.class);
      startActivity(i);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    SidebarView.setupHamburger(menu, getMenuInflater(), false);
    // Returns true so the hamburger menu is shown whatever super returned.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    SidebarView.handleMenuClick(item, drawer);
    return true;
  }

  private void confirmOrderPressed() {
    // The comment is copied into the order before validation, so a rejected attempt still keeps
    // the text in the order and its saved state.
    order.comment = commentField.getText().toString();

    // Checks run in order: no items first, then an empty pick-up time; an exact "" is rejected but
    // whitespace passes.
    if (order.orderItems.size() == 0) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle("Error");
      alertBuilder.setMessage("Your order contains no items");
      alertBuilder.setNeutralButton(android.R.string.ok, null);
      alertBuilder.show();
    } else if (restaurant.type == Restaurant.RestaurantType.PICK_UP && commentField.getText().toString().equals("")) {
      AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
      alertBuilder.setTitle("Error");
      alertBuilder.setMessage("Please enter your preferred pick up time");
      alertBuilder.setNeutralButton(android.R.string.ok, null);
      alertBuilder.show();
    } else {
      Intent intent = new Intent(this, LoadingActivity.class);
      intent.putExtra("token", restaurant.token);
      intent.putExtra(ConfirmActivity.RESTAURANT, restaurant);
      intent.putExtra(ConfirmActivity.ORDER, order);
      intent.putExtra(ConfirmActivity.TABLE, table);
      // CLEAR_TOP closes any activities above an existing LoadingActivity in the task, and finish
      // removes this screen from the back stack.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(intent);
      finish();
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Saves the session and all three objects under the keys onCreate restores.
    super.onSaveInstanceState(outState);
    UserSession.storeSession(outState);
    outState.putSerializable(RESTAURANT, restaurant);
    outState.putSerializable(TABLE, table);
    outState.putSerializable(ORDER, order);
  }
}
