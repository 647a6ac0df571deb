/*
 * Shows the orders at a table or room, split into the current user's orders and everyone else's,
 * and lets the user send a pending order or start a new one. The Restaurant and order list come
 * from the intent or, after recreation, from the saved state. The list is replaced whenever the
 * table subscription reports a change. Every change runs through updateDisplay, which sets the
 * buttons and notices, refreshes the two-section list, and goes back to the scan screen once the
 * orders, or the user's own orders, are gone. Rows open order details, and the info icon opens the
 * restaurant details.
 */
package nz.co.dorravel.dorravel.controllers.status;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.Application;
import nz.co.dorravel.dorravel.controllers.elements.RequestServiceButton;
import nz.co.dorravel.dorravel.controllers.elements.SectionedBaseAdapter;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.controllers.order_details.OrderDetailsActivity;
import nz.co.dorravel.dorravel.controllers.ordering.MenusActivity;
import nz.co.dorravel.dorravel.controllers.sidebar.SidebarView;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class StatusActivity extends AppCompatActivity implements Subscription.TableSubscriber {
    /**
     * These keys serve both the launching intent's extras and the saved instance state, so
     * onCreate reads either source the same way.
     */
    public static final String RESTAURANT = "restaurant";
    public static final String ORDERS = "orders";

    /**
     * Titles for the total rows: the user's section always uses USER_TOTAL, and the others'
     * section picks ROOM_TOTAL or TABLE_TOTAL by restaurant type.
     */
    private static final String USER_TOTAL = "Your Total";
    private static final String ROOM_TOTAL = "Room Total";
    private static final String TABLE_TOTAL = "Table Total";

    /**
     * Section indices in the orders list: the current user's orders come first and everyone else's
     * second.
     */
    private static final int USER_ORDERS_INDEX = 0;
    private static final int OTHER_ORDERS_INDEX = 1;

    private final SectionedBaseAdapter adapter = new OrdersAdapter();

    private Restaurant restaurant;
    /**
     * tableUpdated replaces this list as a whole, and the adapter and the helpers read it again on
     * each call, so no stale copy is kept.
     */
    private List<Order> orders = new ArrayList<>();
    private View statusNotice;
    private View normalStatusText;
    private View roomServiceStatusText;
    private ImageView logoHolder;
    private ImageView bannerHolder;
    private TextView normalButtonPrompt;
    private TextView roomServiceButtonPrompt;
    private Button prepareButton;
    private RequestServiceButton requestServiceButton;
    private Button newOrderButton;

    /**
     * Set to true the first time the current user is seen with an order and never cleared, so
     * updateDisplay can tell "never ordered" apart from "orders have gone".
     */
    private boolean hadOrders = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_status_activity);

        // A saved bundle is used before the intent, so a recreated activity keeps the user session
        // and the latest order list, not the list it was first started with.
        if(savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            restaurant = (Restaurant) savedInstanceState.getSerializable(RESTAURANT);
            orders = (List<Order>) savedInstanceState.getSerializable(ORDERS);
        } else {
            restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
            orders = (List<Order>) getIntent().getSerializableExtra(ORDERS);
        }

        statusNotice = findViewById(R.id.status_notice);
        normalStatusText = findViewById(R.id.normal_status_text);
        roomServiceStatusText  = findViewById(R.id.room_service_status_text);
        logoHolder = findViewById(R.id.logo_holder);
        bannerHolder = findViewById(R.id.banner_holder);
        ListView ordersTable = findViewById(R.id.orders_table);
        normalButtonPrompt = findViewById(R.id.normal_button_prompt);
        roomServiceButtonPrompt = findViewById(R.id.room_service_button_prompt);
        prepareButton = findViewById(R.id.prepare_button);
        newOrderButton = findViewById(R.id.new_order_button);
        requestServiceButton = findViewById(R.id.request_service_button);

        DrawerLayout drawer = findViewById(R.id.drawer);
        ordersTable.setAdapter(adapter);

        // Both images load asynchronously and are set as each download completes.
        restaurant.downloadLogo().then(bitmap -> logoHolder.setImageBitmap(bitmap));
        restaurant.downloadBanner().then(bitmap -> bannerHolder.setImageBitmap(bitmap));

        requestServiceButton.setToken(restaurant.token);
        // Runs before subscribing, so the first render uses the orders that were passed in.
        updateDisplay();

        // Registers for updates on the restaurant's token; they arrive through tableUpdated and
        // entitiesUpdated.
        Subscription.getCurrent().subscribe(this, restaurant.token);

        prepareButton.setOnClickListener(view -> preparePressed());

        ordersTable.setOnItemClickListener((adapterView, view, i, l) -> {
            Pair<Integer, Integer> sectionAndRow = adapter.getSectionAndRow(i);
            List<Order> list = sectionAndRow.first == USER_ORDERS_INDEX ? getOrdersForCurrentUser() : getOrdersForOthers();

            // A row past the end of its section's list is that section's total row, and tapping it
            // only refreshes the display. Example: with two user orders the user section has rows
            // 0, 1 and 2, and row 2 is the total.
            if(sectionAndRow.second < 0 || sectionAndRow.second >= list.size())
                updateDisplay();
            else
                orderPressed(list.get(sectionAndRow.second));
        });

        newOrderButton.setOnClickListener(view -> newOrderPressed());

        findViewById(R.id.sidebar_button).setOnClickListener(view -> SidebarView.openDrawer(drawer));

        findViewById(R.id.info_icon).setOnClickListener(view -> {
            Intent intent = new Intent(StatusActivity.this, RestaurantDetailsActivity.class);
            intent.putExtra(RestaurantDetailsActivity.RESTAURANT, restaurant);
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked each time the screen returns to the foreground, so it closes if the application
        // has asked for a return to scanning in the meantime.
        if(Application.getCurrent().shouldReturnToScan()) {
            startActivity(new Intent(StatusActivity.this, ScanActivity.class));
            finish();
        }
    }

    /**
     * True when some order is pending and either the restaurant skips the pending step, so
     * anyone's pending order counts, or that order belongs to the current user.
     */
    private boolean isPending() {
        for(Order order : orders) {
            if(order.status == OrderStatus.PENDING) {
                if(restaurant.willSkipPendingStep())
                    return true;
                else if(Objects.equals(order.user, UserSession.getCurrent().user))
                    return true;
            }
        }

        return false;
    }

    private void updateDisplay() {
        // The first pass shows either the prepare controls or the new order button, by pending
        // state; the restaurant-type block below then overrides some of these.
        if(isPending()) {
            statusNotice.setVisibility(View.VISIBLE);
            normalButtonPrompt.setVisibility(View.VISIBLE);
            roomServiceButtonPrompt.setVisibility(View.VISIBLE);
            prepareButton.setVisibility(View.VISIBLE);
            newOrderButton.setVisibility(View.GONE);
        } else {
            statusNotice.setVisibility(View.GONE);
            normalButtonPrompt.setVisibility(View.GONE);
            roomServiceButtonPrompt.setVisibility(View.GONE);
            prepareButton.setVisibility(View.GONE);
            newOrderButton.setVisibility(View.VISIBLE);
        }

        // When the pending step is skipped, the normal text and prompt are hidden and the new
        // order button shows even while orders are pending. Otherwise the room service text and
        // prompt are hidden.
        if (restaurant.willSkipPendingStep()) {
            normalStatusText.setVisibility(View.GONE);
            normalButtonPrompt.setVisibility(View.GONE);
            newOrderButton.setVisibility(View.VISIBLE);
        } else {
            roomServiceStatusText.setVisibility(View.GONE);
            roomServiceButtonPrompt.setVisibility(View.GONE);
        }

        requestServiceButton.setVisibility(restaurant.canRequestService() ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();

        // Counts the current user's orders. Example: the user had one order and a table update
        // removes it, so userOrders is 0 while hadOrders is still true, and the screen goes back
        // to scanning.
        int userOrders = 0;
        for(Order order : orders)
            if(Objects.equals(order.user, UserSession.getCurrent().user))
                hadOrders = ++userOrders > 0;

        // Also leaves when the table has no orders at all, whether or not the user ever ordered.
        if(orders.size() == 0 || (hadOrders && userOrders == 0)) {
            startActivity(new Intent(StatusActivity.this, ScanActivity.class));
            finish();
        }
    }

    /**
     * Only the first of the current user's pending orders is sent per press. Its status becomes
     * WAITING locally before the send completes, and goes back to PENDING if the send fails.
     */
    private void preparePressed() {
        // Kept so the label can be restored after the send finishes.
        CharSequence prepareText = prepareButton.getText();
        prepareButton.setText("Sending...");

        for(Order order : orders) {
            if(Objects.equals(order.user, UserSession.getCurrent().user) && order.status == OrderStatus.PENDING) {
                order.status = OrderStatus.WAITING;
                order.send(UserSession.getCurrent())
                        .then(sentOrder -> {
                            // Asks the subscription to refresh this restaurant's table before
                            // redrawing with the local status change.
                            Subscription.getCurrent().trigger(this, restaurant.token);
                            updateDisplay();
                            prepareButton.setText(prepareText);
                        })
                        .catchError(error -> {
                            order.status = OrderStatus.PENDING;
                            // The error dialog appears only while this activity's window is shown;
                            // the status is reverted in either case.
                            if(!StatusActivity.this.getWindow().getDecorView().getRootView().isShown())
                                return;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Error");
                            builder.setMessage(error.getMessage());
                            builder.setNeutralButton("Okay", null);
                            builder.show();

                            prepareButton.setText(prepareText);
                        });
                return;
            }
        }
    }

    /**
     * Passes the restaurant and the chosen order under literal keys, not the RESTAURANT constant.
     */
    private void orderPressed(Order order) {
        Intent intent = new Intent(this, OrderDetailsActivity.class);
        intent.putExtra("restaurant", restaurant);
        intent.putExtra("order", order);
        startActivity(intent);
    }

    private void newOrderPressed() {
        Intent intent = new Intent(this, MenusActivity.class);
        intent.putExtra("restaurant", restaurant);
        // Tells the menu screen that it was opened from the status screen.
        intent.putExtra("fromStatus", true);
        startActivity(intent);
    }

    /**
     * Both helpers split the orders by comparing each order's user with the session user through
     * Objects.equals. Orders with no user therefore fall among the others unless the session user
     * is also null. Each call builds a new list.
     */
    private List<Order> getOrdersForCurrentUser() {
        List<Order> list = new ArrayList<>();
        for(Order order : orders) {
            if(Objects.equals(order.user, UserSession.getCurrent().user))
                list.add(order);
        }

        return list;
    }

    private List<Order> getOrdersForOthers() {
        List<Order> list = new ArrayList<>();
        for(Order order : orders) {
            if(!Objects.equals(order.user, UserSession.getCurrent().user))
                list.add(order);
        }

        return list;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, ScanActivity.class);
        // If the scan screen is already in the task, the activities above it are closed, so going
        // back lands on scanning.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        UserSession.storeSession(outState);
        outState.putSerializable(RESTAURANT, restaurant);
        // The list is stored by casting it to Serializable, so it must be a serializable list
        // type, such as the ArrayList it starts as.
        outState.putSerializable(ORDERS, (Serializable) orders);
    }

    /**
     * Redraws from the current list without replacing it.
     */
    @Override
    public void entitiesUpdated() {
        updateDisplay();
    }

    // TableSubscriber
    @Override
    public void tableUpdated(RestaurantTable restaurantTable) {
        // The table's list becomes the new source for every section and total.
        orders = restaurantTable.orders;
        updateDisplay();
    }

    /**
     * Presents two sections, each with an optional total row at the end. It rebuilds the per-user
     * lists on every call, so it always follows the current orders field.
     */
    private class OrdersAdapter extends SectionedBaseAdapter {
        @Override
        protected int numberOfSections() {
            return 2;
        }

        @Override
        protected int numberOfRowsInSection(int section) {
            // The user section gets a total row only when the user has more than one order: two
            // orders give 3 rows, one gives 1. The others' section gets a total row when it is
            // non-empty and the table holds more than one order overall: one own order plus one
            // other gives 2 rows, while no own orders and one other gives 1.
            List<Order> userOrders = getOrdersForCurrentUser();
            List<Order> otherOrders = getOrdersForOthers();

            if(section == USER_ORDERS_INDEX) {
                if(userOrders.size() > 1)
                    return userOrders.size() + 1;
                else
                    return userOrders.size();
            } else {
                if(userOrders.size() + otherOrders.size() > 1 && otherOrders.size() > 0)
                    return otherOrders.size() + 1;
                else
                    return otherOrders.size();
            }
        }

        @Override
        protected View getView(int section, int index, View view, ViewGroup viewGroup) {
            List<Order> current = section == USER_ORDERS_INDEX ? getOrdersForCurrentUser() : getOrdersForOthers();
            // An index at or past the list size is the total row. A recycled view is reused only
            // if it is the right cell type; otherwise a new one is inflated.
            if (index >= current.size()) {
                if (!(view instanceof OrdersTotalCell)) {
                    view = getLayoutInflater().inflate(R.layout.status_status_orders_total_cell, viewGroup, false);
                }

                // The user's total sums only the user's orders. The others' total sums every order
                // at the table, the user's included, and is labelled by restaurant type.
                if(section == USER_ORDERS_INDEX) {
                    ((OrdersTotalCell) view).update(current, USER_TOTAL);
                } else {
                    ((OrdersTotalCell) view).update(orders, restaurant.type == Restaurant.RestaurantType.ROOM_SERVICE ? ROOM_TOTAL : TABLE_TOTAL);
                }

                return view;
            } else {
                if (!(view instanceof OrderCell)) {
                    view = getLayoutInflater().inflate(R.layout.status_status_order_cell, viewGroup, false);
                }

                ((OrderCell) view).update(current.get(index));
                return view;
            }
        }
    }
}
