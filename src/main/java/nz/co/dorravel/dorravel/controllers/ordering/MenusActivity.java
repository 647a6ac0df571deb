/*
 * A screen where a guest builds a new order, or edits one passed in, from the restaurant's menus.
 * On first creation its state comes from the intent; after recreation it comes from the saved
 * bundle, which onSaveInstanceState fills with the same keys. MenusTableFragment shows the menus
 * and reports taps through the listener methods, and each change regroups the order's items and
 * hands them back to it. The user's usable rewards download in the background, and the rewards
 * picked in GetRewardsActivity come back through onActivityResult.
 */
package nz.co.dorravel.dorravel.controllers.ordering;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.order_details.ConfirmActivity;
import nz.co.dorravel.dorravel.controllers.ordering.get_rewards.GetRewardsActivity;
import nz.co.dorravel.dorravel.controllers.ordering.menu_tables.MenuItemCell;
import nz.co.dorravel.dorravel.controllers.ordering.menu_tables.MenuOrderItemCell;
import nz.co.dorravel.dorravel.controllers.ordering.menu_tables.MenusTableFragment;
import nz.co.dorravel.dorravel.model.loyalty.LoyaltyGroup;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * Builds an order from the restaurant's menus: a new one, or the "order" extra to edit. Rewards
 * are picked through GetRewardsActivity, and Continue hands the order to ConfirmActivity.
 */
public class MenusActivity extends AppCompatActivity implements MenusTableFragment.MenusTableFragmentListener {
    public static final String RESTAURANT = "restaurant";
    public static final String TABLE = "table";
    public static final String ORDER = "order";
    /**
     * Only a saved-state key, never an intent extra.
     */
    private static final String AVAILABLE_REWARDS = "availableRewards";

    /**
     * Checked in onActivityResult to recognise the rewards screen's answer.
     */
    private static final int REWARDS_REQUEST = 61;

    private Restaurant restaurant;
    private RestaurantTable table;
    private Order order;
    /**
     * Starts empty, so the rewards button stays hidden until a download finds a usable reward.
     */
    private ArrayList<Reward> availableRewards = new ArrayList<>();
    private MenusTableFragment menusTable;
    private View rewardsButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ordering_menus_activity);

        if (savedInstanceState != null) {
            // The session is restored before anything else because downloadRewards reads
            // UserSession.getCurrent().
            UserSession.restoreSession(savedInstanceState);
            restaurant = (Restaurant) savedInstanceState.getSerializable(RESTAURANT);
            table = (RestaurantTable) savedInstanceState.getSerializable(TABLE);
            order = (Order) savedInstanceState.getSerializable(ORDER);
            availableRewards = (ArrayList<Reward>) savedInstanceState.getSerializable(AVAILABLE_REWARDS);
        } else {
            restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
            table = (RestaurantTable) getIntent().getSerializableExtra(TABLE);
            order = (Order) getIntent().getSerializableExtra(ORDER);

            if (order != null) {
                // With editing set, Order.mapping returns early, so a fresh download of this order
                // does not overwrite the guest's changes.
                order.editing = true;
            } else {
                // A new order is built on the device and carries the restaurant's fee.
                order = new Order();
                order.user = UserSession.getCurrent().user;
                order.feeName = restaurant.feeName;
                order.feePrice = restaurant.feePrice;
            }
        }

        // A recreated activity gets its fragment back from the fragment manager.
        menusTable = (MenusTableFragment) getSupportFragmentManager().findFragmentById(R.id.menus_container);
        if (menusTable == null) {
            menusTable = new MenusTableFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.menus_container, menusTable).commit();
        }
        // Set on both paths, so a fragment found in the manager is also wired to this activity
        // instance.
        menusTable.listener = this;
        menusTable.canOrder = true;
        menusTable.setMenus(restaurant.menus);
        // Fills the fragment with the items already in an edited or restored order.
        updateOrderItems();

        rewardsButton = findViewById(R.id.rewards_button);
        rewardsButton.setOnClickListener(view -> rewardsPressed());
        findViewById(R.id.continue_button).setOnClickListener(view -> continuePressed());

        downloadRewards();
    }

    /**
     * Keeps the user's rewards of the restaurant's loyalty group that can be used now. The rewards
     * button shows only when there is one.
     */
    private void downloadRewards() {
        // After recreation availableRewards comes from saved state, so the button is right before
        // any download answers.
        rewardsButton.setVisibility(availableRewards.isEmpty() ? View.GONE : View.VISIBLE);

        if (restaurant.loyaltyGroupId == null) {
            return;
        }

        // First fetches all the user's groups, then fetches rewards only for the group whose id
        // matches the restaurant's. Promise callbacks run on the main looper, so the views can be
        // touched here.
        LoyaltyGroup.get(UserSession.getCurrent()).then(groups -> {
            for (LoyaltyGroup group : groups) {
                if (group.id.equals(restaurant.loyaltyGroupId)) {
                    Reward.get(group, UserSession.getCurrent()).then(rewards -> {
                        ArrayList<Reward> available = new ArrayList<>();
                        for (Reward reward : rewards) {
                            // Progress 0.5 is not yet earned; progress 1 with a used date was
                            // already redeemed. Neither is kept.
                            if (reward.progressAmount >= 1 && reward.used == null) {
                                available.add(reward);
                            }
                        }

                        // The list is replaced as a whole; the rewards already on the order are
                        // left alone here.
                        availableRewards = available;
                        rewardsButton.setVisibility(availableRewards.isEmpty() ? View.GONE : View.VISIBLE);
                    });
                }
            }
        });
    }

    /**
     * Hands the fragment the order's items grouped by menu item.
     */
    private void updateOrderItems() {
        Map<MenuItem, List<OrderItem>> orderItems = new HashMap<>();
        for (OrderItem orderItem : order.orderItems) {
            // Key equality follows MenuItem's equals and hashCode. Each list keeps the items in
            // their order within the order.
            if (orderItems.get(orderItem.menuItem) == null) {
                orderItems.put(orderItem.menuItem, new ArrayList<>());
            }
            orderItems.get(orderItem.menuItem).add(orderItem);
        }

        // The whole grouping is rebuilt and passed on every change rather than patched.
        menusTable.setOrderItems(orderItems);
    }

    @Override
    public void itemAdded(MenuItem menuItem, MenuItemCell source) {
        // One order item per tap, so the same menu item can be ordered with different options.
        OrderItem orderItem = new OrderItem();
        orderItem.menuItem = menuItem;
        // The new item is added before regrouping, so highlight can find it in the fragment's
        // data.
        order.orderItems.add(orderItem);

        updateOrderItems();
        menusTable.highlight(orderItem);
    }

    @Override
    public void itemRemoved(OrderItem orderItem, MenuOrderItemCell source) {
        // List.remove(Object) drops the first element equal to orderItem.
        order.orderItems.remove(orderItem);
        updateOrderItems();
    }

    private void rewardsPressed() {
        // The ids of rewards already on the order, so the rewards screen can show them as
        // selected.
        ArrayList<Integer> currentRewardIds = new ArrayList<>();
        for (Reward reward : order.rewards) {
            currentRewardIds.add(reward.id);
        }

        Intent intent = new Intent(this, GetRewardsActivity.class);
        intent.putExtra(GetRewardsActivity.REWARDS, availableRewards);
        intent.putExtra(GetRewardsActivity.CURRENT_REWARD_IDS, currentRewardIds);
        startActivityForResult(intent, REWARDS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The order's rewards become the available rewards that were left selected.
        if (requestCode == REWARDS_REQUEST && resultCode == RESULT_OK) {
            List<Integer> rewardIds = (List<Integer>) data.getSerializableExtra(GetRewardsActivity.CURRENT_REWARD_IDS);

            // Rebuilt from availableRewards, so a reward not in that list is dropped. For example,
            // with available rewards 5, 7 and 9 and returned ids [7, 9], the order ends with
            // rewards 7 and 9.
            order.rewards.clear();
            for (Reward reward : availableRewards) {
                if (rewardIds.contains(reward.id)) {
                    order.rewards.add(reward);
                }
            }
        }
    }

    private void continuePressed() {
        // The order goes on with its editing flag still set.
        Intent intent = new Intent(this, ConfirmActivity.class);
        intent.putExtra(ConfirmActivity.RESTAURANT, restaurant);
        intent.putExtra(ConfirmActivity.TABLE, table);
        intent.putExtra(ConfirmActivity.ORDER, order);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Leaving without sending gives the order back to the server's updates.
        order.editing = false;
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The session is saved with the screen state so onCreate can restore it first.
        UserSession.storeSession(outState);
        outState.putSerializable(RESTAURANT, restaurant);
        outState.putSerializable(TABLE, table);
        outState.putSerializable(ORDER, order);
        outState.putSerializable(AVAILABLE_REWARDS, availableRewards);
    }
}
