/*
 * Shows one table, or a single order when no table is given, as a coloured header with status, a
 * service-requested switch and an orders list; subclasses supply what printing does. The table and
 * order come from saved state or intent extras, and when a table is present the restaurant is
 * fetched by the table's token before adding, printing and live table updates are enabled. The
 * header is redrawn by updateTableDetails after every change: restaurant load, switch result,
 * status result and subscription callbacks. A status change goes out to StatusSelectorActivity and
 * comes back through onActivityResult.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Collections;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.RestaurantNavigationHandler;
import nz.co.dorravel.dorravel.controllers.order_details.orders.BaseOrdersFragment;
import nz.co.dorravel.dorravel.controllers.order_details.orders.OrdersFragment;
import nz.co.dorravel.dorravel.controllers.ordering.MenusActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.status_selection.StatusSelectorActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public abstract class BaseTableActivity extends AppCompatActivity
    implements Subscription.TableSubscriber, BaseOrdersFragment.OrdersFragmentListener {
  /**
   * Request code that matches onActivityResult to the status picker started by statusPressed.
   */
  private static final int STATUS_REQUEST = 14228;
  /**
   * Replaces the order status message in the status label whenever the table has service
   * requested.
   */
  private static final String SERVICE_REQUESTED = "Service Requested";

  /**
   * These keys are used both for intent extras and for saved-state entries, so onCreate reads
   * either source with the same key.
   */
  public static final String TABLE = "table";
  public static final String ORDER = "order";

  /**
   * True only while setServiceRequested moves the switch from code, so serviceRequestedSwitched
   * can tell that change from a user tap and skip the request.
   */
  private boolean ignoreSwitchChange = false;
  private final RestaurantNavigationHandler restaurantNavigationHandler =
      new RestaurantNavigationHandler(this);
  private TextView nameLabel;
  private TextView statusLabel;
  private ImageButton statusButton;
  private Switch serviceRequestedSwitch;
  private View tableHeaderContainer;
  private Button addButton;

  /**
   * Stays null until Restaurant.get resolves, and is only fetched when a table was supplied;
   * adding and default printing wait on it.
   */
  protected Restaurant restaurant;
  protected RestaurantTable table;
  protected Order order;
  protected OrdersFragment ordersFragment;
  protected Button printButton;

  /**
   * Default rule, which subclasses may override: printing is allowed once the restaurant has been
   * fetched.
   */
  protected boolean printShouldBeEnabled() {
    return restaurant != null;
  }

  /**
   * Needs printButton to be assigned already; it runs once in onCreate and again after the
   * restaurant arrives.
   */
  protected void updatePrintButton() {
    if (printShouldBeEnabled()) {
      printButton.setAlpha(1f);
      printButton.setEnabled(true);
    } else {
      printButton.setAlpha(0.5f);
      printButton.setEnabled(false);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.order_details_table_activity);

    // Saved state wins over the intent, and the session is restored first so
    // UserSession.getCurrent() works in the fetch below.
    if (savedInstanceState != null) {
      UserSession.restoreSession(savedInstanceState);
      table = (RestaurantTable) savedInstanceState.getSerializable(TABLE);
      order = (Order) savedInstanceState.getSerializable(ORDER);
    } else {
      table = (RestaurantTable) getIntent().getSerializableExtra(TABLE);
      order = (Order) getIntent().getSerializableExtra(ORDER);
    }

    printButton = findViewById(R.id.print_button);
    addButton = findViewById(R.id.add_button);
    serviceRequestedSwitch = findViewById(R.id.service_requested_switch);
    tableHeaderContainer = findViewById(R.id.table_header_container);
    nameLabel = findViewById(R.id.name_label);
    statusButton = findViewById(R.id.status_button);
    statusLabel = findViewById(R.id.status_label);
    ordersFragment = (OrdersFragment) getSupportFragmentManager().findFragmentById(R.id.orders_fragment);

    // Fills the header before the restaurant loads, using the table or order at hand, or "Unknown"
    // and PENDING when neither exists.
    updateTableDetails();

    // Adding stays disabled until the restaurant is known, because addPressed passes it to
    // MenusActivity.
    addButton.setAlpha(0.5f);
    addButton.setEnabled(false);

    updatePrintButton();

    // The fragment's fields are set before any orders are handed to it.
    ordersFragment.displayMultiple = true;
    ordersFragment.table = table;
    ordersFragment.listener = this;

    // The table's orders show at once; subscribing waits until the restaurant is set, and
    // tableUpdated skips the list refresh while restaurant is still null.
    if (table != null) {
      ordersFragment.setOrders(table.orders);
      Restaurant.get(table.token, UserSession.getCurrent()).then((fetchedRestaurant) -> {
        restaurant = fetchedRestaurant;
        ordersFragment.restaurant = fetchedRestaurant;
        updateTableDetails();
        addButton.setAlpha(1f);
        addButton.setEnabled(true);
        updatePrintButton();

        Subscription.getCurrent().subscribe(this, table.token);
        Subscription.getCurrent().trigger(this, table.token);
      });
    } else if (order != null) {
      // An order with no table gets no restaurant fetch and no subscription, so adding and default
      // printing remain disabled.
      ordersFragment.setOrders(Collections.singletonList(order));
    }

    // Service requests are sent by table token, so without a table the switch is greyed out.
    if (table == null) {
      serviceRequestedSwitch.setEnabled(false);
      serviceRequestedSwitch.setAlpha(0.5f);
    }

    // Listeners are attached last, so the setServiceRequested call inside the earlier
    // updateTableDetails ran before the switch had a listener.
    statusButton.setOnClickListener((view) -> statusPressed());
    serviceRequestedSwitch.setOnCheckedChangeListener(
            (buttonView, isChecked) -> serviceRequestedSwitched(isChecked));
    printButton.setOnClickListener((view) -> printPressed());
    addButton.setOnClickListener((view) -> addPressed());
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // The result of super is ignored; the navigation handler alone decides the menu.
    return restaurantNavigationHandler.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    return restaurantNavigationHandler.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    return restaurantNavigationHandler.onOptionsItemSelected(item);
  }

  protected abstract void printPressed();

  /**
   * Order of preference: the table's label, then the order's table label, then "Unknown".
   */
  protected final String getLabel() {
    String label;
    if (table != null) {
      label = table.label;
    } else if (order != null) {
      label = order.tableLabel;
    } else {
      label = "Unknown";
    }
    return label;
  }

  /**
   * Status follows the same table, order, PENDING precedence as getLabel, and service requested is
   * only known from a table. A table with serviceRequested true shows "Service Requested" on
   * orange; otherwise the status message shows on turquoise. statusLabel is null-checked because
   * the layout may lack it. The last step syncs the switch without sending a request.
   */
  protected void updateTableDetails() {
    String label = getLabel();

    OrderStatus orderStatus;
    boolean serviceRequested = false;

    if (table != null) {
      orderStatus = table.getStatus();
      serviceRequested = table.serviceRequested;
    } else if (order != null) {
      orderStatus = order.status;
    } else {
      orderStatus = OrderStatus.PENDING;
    }

    nameLabel.setText(label);
    setTitle(label);
    statusButton.setImageResource(orderStatus.icon);
    if (statusLabel != null) {
      statusLabel.setText(serviceRequested ? SERVICE_REQUESTED : orderStatus.message);
    }

    @ColorRes
    int backgroundColour = (serviceRequested ? R.color.orange : R.color.turquoise);
    tableHeaderContainer.setBackgroundColor(ContextCompat.getColor(this, backgroundColour));

    setServiceRequested(serviceRequested);
  }

  /**
   * Uses the same status precedence as updateTableDetails and passes it as "currentStatus"; the
   * choice comes back to onActivityResult under STATUS_REQUEST.
   */
  private void statusPressed() {
    final OrderStatus currentStatus;
    if (table != null) {
      currentStatus = table.getStatus();
    } else if (order != null) {
      currentStatus = order.status;
    } else {
      currentStatus = OrderStatus.PENDING;
    }

    Intent intent = new Intent(this, StatusSelectorActivity.class);
    intent.putExtra("currentStatus", currentStatus);

    startActivityForResult(intent, STATUS_REQUEST);
  }

  private void addPressed() {
    Intent i = new Intent(this, MenusActivity.class);
    i.putExtra("restaurant", restaurant);
    i.putExtra("table", table);
    startActivity(i);
  }

  /**
   * The flag is cleared right after setChecked, so only this one programmatic change is ignored.
   */
  private void setServiceRequested(boolean serviceRequested) {
    // otherwise this would trigger rpc call
    ignoreSwitchChange = true;
    serviceRequestedSwitch.setChecked(serviceRequested);
    ignoreSwitchChange = false;
  }

  private void serviceRequestedSwitched(boolean isChecked) {
    if (ignoreSwitchChange) {
      return;
    }

    // Without a table there is nothing to send, so the switch is put back off.
    if (table == null) {
      setServiceRequested(false);
      return;
    }

    // Disabled while the call is in flight so a second tap cannot start another request.
    serviceRequestedSwitch.setEnabled(false);
    serviceRequestedSwitch.setAlpha(0.5f);

    (isChecked
        ? RestaurantTable.requestService(table.token)
              .then((nil) -> table.serviceRequested = true)
              .catchError((err) -> setServiceRequested(false))
        : RestaurantTable.cancelService(table.token)
              .then((nil) -> table.serviceRequested = false)
              .catchError((err) -> setServiceRequested(true)))
        .then((nil) -> {
          // Success records the new state on the table, and a failed call flips the switch back
          // without a request; either outcome re-enables the switch, and only this branch redraws
          // the header.
          serviceRequestedSwitch.setEnabled(true);
          serviceRequestedSwitch.setAlpha(1f);
          updateTableDetails();
        }).catchError((err) -> {
          serviceRequestedSwitch.setEnabled(true);
          serviceRequestedSwitch.setAlpha(1f);
        });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled picker or any other request code leaves the status as it was.
    if (requestCode == STATUS_REQUEST && resultCode == RESULT_OK) {
      OrderStatus selectedStatus = (OrderStatus) data.getSerializableExtra("status");

      // For a table the new status is saved by token, then trigger is called for this subscriber;
      // for a lone order the status is set locally and the header and list refresh only after send
      // succeeds.
      if (table != null) {
        table.setStatus(selectedStatus)
           .then((nil) -> Subscription.getCurrent().trigger(this, table.token));
      } else if (order != null) {
        order.status = selectedStatus;
        order.send(UserSession.getCurrent())
            .then((nil) -> {
              updateTableDetails();
              if (ordersFragment != null) {
                ordersFragment.setOrders(Collections.singletonList(order));
              }
            });
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Stores the session plus the table and order under the keys onCreate reads back.
    super.onSaveInstanceState(outState);
    UserSession.storeSession(outState);
    outState.putSerializable(TABLE, table);
    outState.putSerializable(ORDER, order);
  }

  @Override
  public void entitiesUpdated() {
    // Posts to the main looper so the view updates run on the UI thread whichever thread calls
    // this.
    new Handler(getMainLooper()).post(this::updateTableDetails);
  }

  @Override
  public void tableUpdated(RestaurantTable updatedTable) {
    // The list takes the incoming table's orders only once the restaurant is loaded; the header is
    // redrawn from the table field, not from updatedTable.
    if (restaurant != null && ordersFragment != null) {
      ordersFragment.restaurant = restaurant;
      ordersFragment.setOrders(updatedTable.orders);
    }
    updateTableDetails();
  }
}
