/*
 * Loads what the next screen needs and picks that screen. If it holds an unsent order it sends
 * that order first. Owners then go to the restaurant pages. Diners get the restaurant if it was
 * not passed in, then the table's orders, and go to StatusActivity or SplashActivity. The state
 * fields come from the intent extras on first creation or from the saved bundle after recreation.
 * nextAction is entered from onStart, from the try-again button and again after a successful send,
 * and each entry checks the state in the same order.
 */
package nz.co.dorravel.dorravel.controllers.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.Objects;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.ordering.SplashActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.RestaurantPagesActivity;
import nz.co.dorravel.dorravel.controllers.status.StatusActivity;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class LoadingActivity extends AppCompatActivity {
    /**
     * These keys are shared by the intent extras and the saved bundle, so a caller's extras and
     * this screen's saved state are read the same way.
     */
    public static final String RESTAURANT = "restaurant";
    public static final String ORDER = "order";
    public static final String TABLE = "table";
    public static final String TOKEN = "token";
    /**
     * The empty default is overwritten in onCreate and becomes null when neither the intent nor
     * the bundle holds a token.
     */
    private String token = "";
    private Restaurant restaurant;
    private Order order;
    private RestaurantTable table;
    private TextView errorLabel;
    private Button tryAgainButton;
    private Button cancelButton;
    private View loadingIndicator;
    /**
     * Set after an order is sent and saved across recreation, so a rebuilt screen still routes the
     * table's orders to StatusActivity.
     */
    private boolean hadOrder = false;
    /**
     * Guards against a second send starting while one is in flight; it is not saved, so a
     * recreated screen starts with false.
     */
    private boolean sending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_loading_activity);

        // The bundle wins over the intent because the order is cleared after a successful send and
        // saved as null, while the intent would still carry it.
        if (savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            token = savedInstanceState.getString(LoadingActivity.TOKEN);
            restaurant = (Restaurant) savedInstanceState.getSerializable(LoadingActivity.RESTAURANT);
            order = (Order) savedInstanceState.getSerializable(LoadingActivity.ORDER);
            table = (RestaurantTable) savedInstanceState.getSerializable(TABLE);
            hadOrder = savedInstanceState.getBoolean("hadOrder");
        } else {
            token = getIntent().getStringExtra(TOKEN);
            restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
            order = (Order) getIntent().getSerializableExtra(ORDER);
            table = (RestaurantTable) getIntent().getSerializableExtra(TABLE);
        }

        errorLabel = findViewById(R.id.error_label);
        tryAgainButton = findViewById(R.id.try_again_button);
        cancelButton = findViewById(R.id.cancel_button);
        loadingIndicator = findViewById(R.id.loading_indicator);

        // Every pass starts in the loading state; only display reveals the error label and
        // buttons.
        errorLabel.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        tryAgainButton.setOnClickListener(v -> nextAction());
        cancelButton.setOnClickListener(v -> cancelPressed());
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so coming back to this screen repeats the whole flow with
        // whatever state is left; an order send still in flight is not repeated.
        nextAction();
    }

    public void nextAction() {
        // A start while the order is still being sent leaves that send to finish the flow.
        if (sending) {
            return;
        }

        errorLabel.setVisibility(View.GONE);
        tryAgainButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        // Branch order matters. Any held order is sent before anything else. For example, a diner
        // coming in with a restaurant and an order sends the order first, then falls through to
        // downloadOrders. A diner arriving from a scan with only a token reaches
        // downloadRestaurant.
        if (order != null) {
            sending = true;
            order.send(UserSession.getCurrent(), this.token).then(o -> {
                sending = false;
                // Clearing order before calling nextAction again makes the second pass skip the
                // send branch and move on to loading orders.
                order.editing = false;
                hadOrder = true;
                order = null;
                nextAction();
            }).catchError(error -> {
                sending = false;
                display(error);
            });
        } else if (UserSession.getCurrent().isOwner) {
            Intent intent = new Intent(LoadingActivity.this, RestaurantPagesActivity.class);
            // table may be null here when no table extra was passed.
            intent.putExtra("tableToDisplay", table);
            startActivity(intent);
        } else if (restaurant != null) {
            downloadOrders(restaurant, UserSession.getCurrent());
        } else {
            downloadRestaurant();
        }
    }

    /**
     * Shows the failure message and brings back try-again, which reruns nextAction from the
     * current state, and cancel.
     */
    private void display(Exception error) {
        errorLabel.setVisibility(View.VISIBLE);
        errorLabel.setText(error.getMessage());
        tryAgainButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        loadingIndicator.setVisibility(View.GONE);
    }

    private void downloadOrders(Restaurant restaurant, UserSession user) {
        RestaurantTable.get(token, user).then(table -> {
            // pass the orders on if any is no longer pending or belongs to the current user
            boolean found = false;
            // Example: a table holding only another user's pending order leaves found false, so
            // SplashActivity gets no orders; one non-pending order sets it true.
            for (Order order : table.orders) {
                // Objects.equals also matches when both users are null, which a plain equals call
                // on order.user would not allow.
                if (order.status != OrderStatus.PENDING || Objects.equals(order.user, UserSession.getCurrent().user)) {
                    found = true;
                    break;
                }
            }

            Intent intent;
            // hadOrder wins over found: after sending an order, the table's orders always go to
            // StatusActivity.
            if (hadOrder) {
                intent = new Intent(LoadingActivity.this, StatusActivity.class);
                intent.putExtra("orders", (Serializable) table.orders);
                intent.putExtra(LoadingActivity.RESTAURANT, restaurant);
            } else {
                intent = new Intent(LoadingActivity.this, SplashActivity.class);
                intent.putExtra(LoadingActivity.RESTAURANT, restaurant);
                if (found) {
                    intent.putExtra("orders", (Serializable) table.orders);
                }
            }
            startActivity(intent);
        }).catchError(this::display);
    }

    /**
     * A failure to fetch the restaurant is shown through display. Failures while loading orders
     * are handled inside downloadOrders.
     */
    private void downloadRestaurant() {
        Restaurant.get(token, UserSession.getCurrent())
                .then(restaurant -> downloadOrders(restaurant, UserSession.getCurrent()))
                .catchError(this::display);
    }

    private void cancelPressed() {
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is stored in the same bundle as the flow state so onCreate can restore both
        // together.
        UserSession.storeSession(outState);
        outState.putString(LoadingActivity.TOKEN, this.token);
        outState.putSerializable(LoadingActivity.RESTAURANT, restaurant);
        outState.putSerializable(LoadingActivity.ORDER, order);
        outState.putSerializable(TABLE, table);
        outState.putBoolean("hadOrder", hadOrder);
    }

    @Override
    public void onBackPressed() {
        // only allow going back once an error is shown
        if (cancelButton.getVisibility() == View.VISIBLE) {
            finish();
        }
    }
}
