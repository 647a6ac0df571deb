/*
 * Shows a table's orders in one ListView. setOrders sorts and regroups the orders, then
 * updateDisplayedOrderItems rebuilds displayList, a flat list of mixed row objects: Order headers,
 * merged item rows, comment strings, Users, and order lists for subtotals. OrdersAdapter picks a
 * cell for each row by its class. Owners who tap a row open editing or messaging, and a status
 * change returns through onActivityResult by way of editingOrder. When the restaurant has an id,
 * the fragment subscribes to table updates, and tableUpdated resets the fee on LOCAL orders.
 * priceLabel is only set in onCreateView, so the display must not be rebuilt before the view
 * exists.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.SectionedBaseAdapter;
import nz.co.dorravel.dorravel.controllers.order_details.MessageSelectionActivity;
import nz.co.dorravel.dorravel.controllers.ordering.MenusActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.status_selection.StatusSelectorActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.core.Callback;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Menu;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.User;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * Fragment containing table orders details.
 */
public abstract class BaseOrdersFragment extends Fragment implements Subscription.TableSubscriber
{
    static final float GST_AMOUNT = 0.15f;

    /**
     * Formats the running total with two decimals in the default locale. Example: 12.5 becomes
     * "$12.50", and locales that use a decimal comma give "$12,50".
     */
    private static final String PRICE_FORMAT = "$%.2f";

    /**
     * Request code for StatusSelectorActivity, checked in onActivityResult.
     */
    private static final int STATUS_REQUEST = 37;

    /**
     * One displayed item row: a representative item plus every item merged into it. combine seeds
     * associated with the representative itself, so the quantity starts at 1, and deleting the row
     * removes every associated item.
     */
    static final class OrderItemQuantity
    {
        OrderItem orderItem;
        Set<OrderItem> associated;

        OrderItemQuantity(OrderItem orderItem, Set<OrderItem> associated)
        {
            this.orderItem = orderItem;
            this.associated = associated;
        }

        int getQuantity()
        {
            return associated.size();
        }
    }

    /**
     * Orders listener interface for communication with parent activities.
     */
    public interface OrdersFragmentListener
    {
        /**
         * Called when the print button is pressed.
         *
         * @param orders The orders to print.
         */
        void print(List<Order> orders);
    }

    /**
     * Listener notified when orders should be printed.
     */
    public OrdersFragmentListener listener;

    /**
     * Kept by setOrders with each user's orders together and user-less orders last.
     * removeOrderItem and tableUpdated change the orders in place.
     */
    protected List<Order> orders = new ArrayList<>();

    public RestaurantTable table;

    public Restaurant restaurant;

    /**
     * When true, each order gets a header row and each user group gets a subtotal row.
     */
    public boolean displayMultiple = false;
    /**
     * When true, item rows get a delete callback.
     */
    public boolean allowDelete = false;

    private TextView priceLabel;

    /**
     * The order whose status selector is open; onActivityResult applies the chosen status to it.
     */
    private Order editingOrder;

    /**
     * Keeps repeated setOrders calls from subscribing more than once.
     */
    private boolean subscribed = false;

    // Grouped orders by user.
    List<Pair<User, List<Pair<Order, List<OrderItemQuantity>>>>> displayedOrderItems = new ArrayList<>();
    /**
     * Flat rows read by OrdersAdapter. updateDisplayedOrderItems builds a new list and swaps it in
     * at the end, so the adapter never reads a half-built list.
     */
    private List<Object> displayList = new ArrayList<>();

    private final SectionedBaseAdapter adapter;

    public BaseOrdersFragment()
    {
        // The adapter is created with the fragment and reused whenever the view is recreated.
        adapter = new OrdersAdapter();
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        ConstraintLayout constraintLayout = (ConstraintLayout) inflater.inflate(R.layout.order_details_orders_fragment, container, false);

        ListView listView = constraintLayout.findViewById(R.id.order_items_table);
        listView.setAdapter(adapter);

        priceLabel = constraintLayout.findViewById(R.id.price_label);

        listView.setOnItemClickListener((parent, view, position, id) ->
        {
            // The class of the row object decides the action. Item rows, comments and subtotal
            // lists do nothing.
            Object item = displayList.get(position);

            // Do not launch order edit activity if user is a waiter.
            if (!UserSession.getCurrent().isOwner)
            {
                return;
            }

            if (item instanceof Order)
            {
                Order order = (Order) item;

                Intent intent = new Intent(BaseOrdersFragment.this.getContext(), MenusActivity.class);
                intent.putExtra("restaurant", restaurant);
                intent.putExtra("order", order);
                intent.putExtra("table", table);
                startActivity(intent);
            }
            else if (item instanceof User)
            {
                User user = (User) item;

                Intent intent = new Intent(BaseOrdersFragment.this.getContext(), MessageSelectionActivity.class);
                intent.putExtra("user", user);
                intent.putExtra("restaurant", restaurant);
                startActivity(intent);
            }
        });

        return constraintLayout;
    }

    /**
     * Copies the orders, sorts them by creation time, then regroups them: users in order of their
     * first order, each user's orders together, and user-less orders at the end. Example:
     * A(u1,t1), B(none,t2), C(u2,t3), D(u1,t4) become A, D, C, B.
     */
    public synchronized void setOrders(List<Order> orders)
    {
        this.orders = new ArrayList<>(orders);

        // Order the orders by time.
        Collections.sort(this.orders, (o1, o2) -> o1.creationDate.compareTo(o2.creationDate));

        // Grab a list of all users that have ordered (or placed orders for them).
        List<User> users = new ArrayList<>();
        for (Order o: this.orders)
        {
            if (o.user != null && !users.contains(o.user))
            {
                users.add(o.user);
            }
        }

        // Reorder the orders so that all orders for users are together with guests on the end.
        List<Order> finished = new ArrayList<>();

        for (User u: users)
        {
            for (Order o : this.orders)
            {
                // Grouping depends on User.equals, both here and in the contains check above.
                if (u.equals(o.user))
                {
                    finished.add(o);
                }
            }
        }

        for (Order o: this.orders)
        {
            if (o.user == null)
            {
                finished.add(o);
            }
        }

        this.orders = finished;

        // With no restaurant id, it builds a local Restaurant whose single menu holds the distinct
        // menu items of these orders, so the menu-position sort has menus to read. That menu comes
        // from a HashSet, so its item order is arbitrary, and no subscription is made.
        if (restaurant == null || restaurant.id == null)
        {
            restaurant = new Restaurant();
            Menu menu = new Menu();

            Set<MenuItem> items = new HashSet<>();

            for (Order order : orders)
            {
                for (OrderItem orderItem : order.orderItems)
                {
                    if (orderItem.menuItem != null)
                    {
                        items.add(orderItem.menuItem);
                    }
                }
            }

            menu.menuItems = new ArrayList<>(items);
            restaurant.menus = Collections.singletonList(menu);
        }
        else if (!subscribed)
        {
            // Subscribes with the restaurant token and triggers that subscription at once for this
            // fragment.
            Subscription.getCurrent().subscribe(this, restaurant.token);
            Subscription.getCurrent().trigger(this, restaurant.token);
            subscribed = true;
        }

        updateDisplayedOrderItems();
    }

    public List<Order> getOrders()
    {
        // This is a shallow copy: callers get their own list, but it holds the same Order objects.
        return new ArrayList<>(orders);
    }

    /**
     * Greedy merge: each item joins the first matching row, otherwise it starts a new one. Both
     * items must have the same options. The incoming item needs a non-null comment and menu item.
     */
    List<OrderItemQuantity> combine(List<OrderItem> orderItems, boolean ignoreComments)
    {
        List<OrderItemQuantity> finished = new ArrayList<>();

        // Combine identical items; items with comments stay separate unless comments are ignored.
        nextOrderItem:
        for (OrderItem orderItem : orderItems)
        {
            for (int i = 0; i < finished.size(); i++)
            {
                OrderItemQuantity existing = finished.get(i);

                boolean itemCombinable = orderItem.comment.equals("") || ignoreComments;
                boolean existingCombinable = existing.orderItem.comment.equals("") || ignoreComments;

                boolean menuItemMatch = orderItem.menuItem.equals(existing.orderItem.menuItem);

                // Equal counts, plus every incoming option being found in the existing item, means
                // option order does not matter.
                boolean menuOptionsMatch = orderItem.menuOptions.size() == existing.orderItem.menuOptions.size();

                for (MenuOption option : orderItem.menuOptions)
                {
                    if (!existing.orderItem.menuOptions.contains(option))
                    {
                        menuOptionsMatch = false;
                        break;
                    }
                }

                if (itemCombinable && existingCombinable && menuItemMatch && menuOptionsMatch)
                {
                    existing.associated.add(orderItem);
                    // Jumps to the next incoming item, so a merged item never also starts its own
                    // row.
                    continue nextOrderItem;
                }
            }

            finished.add(new OrderItemQuantity(orderItem, new HashSet<>(Collections.singletonList(orderItem))));
        }

        return finished;
    }

    /**
     * Sorts by time, then files each order under its user; orders with no user go under the
     * current session's user. The groups are then sorted by display name, which replaces the user
     * order that setOrders chose. Groups with equal names keep the arbitrary HashMap order.
     */
    private List<Pair<User, List<Order>>> group(List<Order> orders)
    {
        List<Order> items = new ArrayList<>(orders);
        Collections.sort(items, (o1, o2) -> o1.creationDate.compareTo(o2.creationDate));

        // Group orders by user whose it is
        Map<User, List<Order>> userOrders = new HashMap<>();

        for (Order order : items)
        {
            User u = order.user;

            if (u == null)
            {
                u = UserSession.getCurrent().user;
            }

            if (userOrders.get(u) == null)
            {
                userOrders.put(u, new ArrayList<>());
            }

            userOrders.get(u).add(order);
        }

        List<Pair<User, List<Order>>> groupedOrders = new ArrayList<>();

        for (Map.Entry<User, List<Order>> entry : userOrders.entrySet())
        {
            groupedOrders.add(new Pair<>(entry.getKey(), entry.getValue()));
        }

        Collections.sort(groupedOrders, (o1, o2) -> o1.first.getName(UserSession.getCurrent()).compareTo(o2.first.getName(UserSession.getCurrent())));

        return groupedOrders;
    }

    /**
     * For each user group and each order, it copies the items, sorts them by menu position, and
     * appends reward discount lines and a fee line. It then merges them with combine, keeping
     * commented items separate. Afterwards it flattens the groups into display rows and shows the
     * summed total.
     */
    public synchronized void updateDisplayedOrderItems()
    {
        List<Pair<User, List<Order>>> groupedOrders = group(orders);
        List<Pair<User, List<Pair<Order, List<OrderItemQuantity>>>>> displayedOrderItems = new ArrayList<>();
        List<Object> displayList = new ArrayList<>();

        float total = 0.0f;

        // Combine similar order items.
        for (Pair<User, List<Order>> userOrders : groupedOrders)
        {
            List<Pair<Order, List<OrderItemQuantity>>> rows = new ArrayList<>();

            for (Order order : userOrders.second)
            {
                List<OrderItem> items = new ArrayList<>(order.orderItems);

                // Order by the order that they appear in the menu.
                if (restaurant != null)
                {
                    Collections.sort(items, (o1, o2) ->
                    {
                        // A position is (menu index, item index). Items that are not found stay at
                        // (0, 0) and sort first. If an item appears more than once, the last match
                        // wins. Example: o1 at (1, 3) and o2 at (0, 5) compare by menu, 1 − 0 = 1,
                        // so o2 comes first. A missing menu item on either side compares as equal.
                        Integer[] o1Index = new Integer[]{0, 0};
                        Integer[] o2Index = new Integer[]{0, 0};

                        if (o1.menuItem != null && o2.menuItem != null)
                        {
                            for (int i = 0; i < restaurant.menus.size(); i++)
                            {
                                Menu menu = restaurant.menus.get(i);

                                for (int j = 0; j < menu.menuItems.size(); j++)
                                {
                                    MenuItem menuItem = menu.menuItems.get(j);

                                    if (menuItem.id.equals(o1.menuItem.id))
                                    {
                                        o1Index = new Integer[]{i, j};
                                    }

                                    if (menuItem.id.equals(o2.menuItem.id))
                                    {
                                        o2Index = new Integer[]{i, j};
                                    }
                                }
                            }

                            return o1Index[0].equals(o2Index[0]) ? o1Index[1] - o2Index[1] : o1Index[0] - o2Index[0];
                        }

                        return 0;
                    });
                }

                // Add loyalty rewards into the order display as discount lines.
                for (Reward reward : order.rewards)
                {
                    MenuItem info = new MenuItem();
                    info.name = reward.label;
                    info.price = -reward.getDiscount(order);

                    OrderItem discountItem = new OrderItem();
                    discountItem.menuItem = info;

                    items.add(discountItem);
                }

                // Same with the fee.
                if (order.feePrice > 0)
                {
                    MenuItem fee = new MenuItem();
                    fee.name = order.feeName;
                    fee.price = order.feePrice;

                    OrderItem feeItem = new OrderItem();
                    feeItem.menuItem = fee;

                    items.add(feeItem);
                }

                rows.add(new Pair<>(order, combine(items, false)));

                // The total uses getTotal for each order, not the prices on the displayed rows.
                total += order.getTotal();
            }

            displayedOrderItems.add(new Pair<>(userOrders.first, rows));
        }

        // Add the orders to the display list
        for (Pair<User, List<Pair<Order, List<OrderItemQuantity>>>> user : displayedOrderItems)
        {
            List<Order> listOrders = new ArrayList<>();

            for (Pair<Order, List<OrderItemQuantity>> pair : user.second)
            {
                // If displaying multiple orders, show a header for each order.
                if (displayMultiple)
                {
                    displayList.add(pair.first);
                }

                // The merged item rows for this order.
                displayList.addAll(pair.second);

                // A non-empty order comment becomes a String row, shown in a comment cell. The
                // comment must be non-null.
                if (!pair.first.comment.equals(""))
                {
                    displayList.add(pair.first.comment);
                }

                // Only show the user details for a pickup order if the current user is an owner and
                // the order has a user.
                if (restaurant.type == Restaurant.RestaurantType.PICK_UP && UserSession.getCurrent().isOwner && pair.first.user != null)
                {
                    displayList.add(pair.first.user);
                }

                listOrders.add(pair.first);
            }

            // One subtotal row per user group carries that group's orders. The adapter recognises
            // it as a List row.
            if (displayMultiple)
            {
                displayList.add(listOrders);
            }
        }

        this.displayedOrderItems = displayedOrderItems;
        this.displayList = displayList;

        // Example: a total of 8.5 shows "$8.50". This line fails if onCreateView has not set
        // priceLabel yet.
        priceLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, total));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Rebinds the visible rows on resume without rebuilding displayList.
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes each merged item from every order's item list; an order that lacks the item is left
     * unchanged. It then rebuilds the rows. Example: deleting a row shown ×3 removes all three
     * items.
     */
    private void removeOrderItem(OrderItemQuantity orderItemQuantity)
    {
        for (Order order : orders)
        {
            for (OrderItem orderItem : orderItemQuantity.associated)
            {
                order.orderItems.remove(orderItem);
            }
        }

        updateDisplayedOrderItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed status for this fragment's request is applied.
        if (requestCode == STATUS_REQUEST && resultCode == Activity.RESULT_OK)
        {
            // Get the status and set it for the order
            OrderStatus status = (OrderStatus) data.getSerializableExtra("status");

            if (editingOrder != null)
            {
                editingOrder.status = status;

                // The list refreshes after the send completes. displayList is not rebuilt, so the
                // header cell rebinds to the same order with its new status.
                editingOrder.send(UserSession.getCurrent()).then(unused ->
                {
                    adapter.notifyDataSetChanged();
                });
            }
        }
    }

    /**
     * Rows adapter to show the list of orders in a table.
     */
    private class OrdersAdapter extends SectionedBaseAdapter
    {
        OrdersAdapter() { }

        @Override
        protected int numberOfSections()
        {
            return 1;
        }

        @Override
        protected int numberOfRowsInSection(int section)
        {
            return displayList.size();
        }

        @Override
        protected View getView(int section, int row, View convertView, ViewGroup parent)
        {
            Object element = displayList.get(row);

            if (element instanceof Order)
            {
                Order order = (Order) element;

                // Show the order cell.
                OrderHeaderCell cell;

                if (!(convertView instanceof OrderHeaderCell))
                {
                    cell = (OrderHeaderCell) getLayoutInflater().inflate(R.layout.order_details_orders_order_header_cell, parent, false);
                }
                else
                {
                    cell = (OrderHeaderCell) convertView;
                }

                // The header's action records the order in editingOrder before opening the
                // selector, so the result can find it.
                cell.update(order, () ->
                {
                    // Edit the order status.
                    editingOrder = order;

                    Intent intent = new Intent(getContext(), StatusSelectorActivity.class);
                    intent.putExtra("currentStatus", order.status);
                    startActivityForResult(intent, STATUS_REQUEST);
                });

                return cell;
            }
            else if (element instanceof OrderItemQuantity)
            {
                OrderItemQuantity orderItemQuantity = (OrderItemQuantity) element;

                // Order item cell.
                OrderItemCell cell;

                if (!(convertView instanceof OrderItemCell))
                {
                    cell = (OrderItemCell) getLayoutInflater().inflate(R.layout.order_details_orders_item_cell, parent, false);
                }
                else
                {
                    cell = (OrderItemCell) convertView;
                }

                // Deleting removes the whole merged row, not one unit.
                Callback<OrderItem> deleteCallback = allowDelete ? orderItem -> removeOrderItem(orderItemQuantity) : null;

                cell.update(orderItemQuantity.orderItem, orderItemQuantity.getQuantity(), deleteCallback);
                return cell;
            }
            else if (element instanceof String)
            {
                String comment = (String) element;
                View view;

                // Comment strings and User rows share the comment cell layout.
                if (!(convertView instanceof CommentCell))
                {
                    view = getLayoutInflater().inflate(R.layout.order_details_orders_comment_cell, parent, false);
                }
                else
                {
                    view = convertView;
                }

                TextView commentLabel = view.findViewById(R.id.comment_label);
                commentLabel.setText(comment);
                return view;
            }
            else if (element instanceof User)
            {
                User user = (User) element;
                View view;

                if (!(convertView instanceof CommentCell))
                {
                    view = getLayoutInflater().inflate(R.layout.order_details_orders_comment_cell, parent, false);
                }
                else
                {
                    view = convertView;
                }

                TextView commentLabel = view.findViewById(R.id.comment_label);
                commentLabel.setText(user.phone);
                return view;
            }
            else if (element instanceof List)
            {
                // List rows are only the per-user order lists added when displayMultiple is true.
                List<Order> orders = (List<Order>) element;
                SubtotalCell cell;

                if (!(convertView instanceof SubtotalCell))
                {
                    cell = (SubtotalCell) getLayoutInflater().inflate(R.layout.order_details_orders_subtotal_cell, parent, false);
                }
                else
                {
                    cell = (SubtotalCell) convertView;
                }

                // The subtotal cell's print action goes to the listener; it is ignored when no
                // listener is set.
                cell.update(orders, printOrders ->
                {
                    if (listener != null)
                    {
                        listener.print(printOrders);
                    }
                });

                return cell;
            }

            // Any other row class means the list was built wrongly.
            throw new RuntimeException("Unexpected item type: " + element.getClass().toString());
        }
    }

    /**
     * Checks only the updated table for PENDING orders, but changes this fragment's LOCAL orders.
     * If any PENDING order exists, their fee becomes zero and the fee line disappears; otherwise
     * they take the restaurant's fee. The rows are then rebuilt.
     */
    @Override
    public synchronized void tableUpdated(RestaurantTable updatedTable)
    {
        boolean hasUnacceptedOrders = false;

        for (Order order : updatedTable.orders)
        {
            if (order.status == OrderStatus.PENDING)
            {
                hasUnacceptedOrders = true;
                break;
            }
        }

        for (Order o : orders)
        {
            if (o.status == OrderStatus.LOCAL)
            {
                o.feePrice = hasUnacceptedOrders ? 0.0f : restaurant.feePrice;
            }
        }

        updateDisplayedOrderItems();
    }

    @Override
    public void entitiesUpdated()
    {
    }
}
