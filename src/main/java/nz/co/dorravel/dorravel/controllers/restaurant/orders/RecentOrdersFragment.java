/*
 * Shows recent orders as a pull-to-refresh list. Tapping a row opens TableActivity for that order,
 * and each row's status button opens StatusSelectorActivity. The fragment registers as an orders
 * subscriber with Subscription in onCreateView and triggers a delivery then and on each pull;
 * ordersUpdated replaces the list. A status change depends on call order: the button sets
 * editingOrder before starting the selector, and onActivityResult later reads it, applies the new
 * status and sends the order with the current session.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.orders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.TitledFragment;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.status_selection.StatusSelectorActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class RecentOrdersFragment extends TitledFragment implements Subscription.OrdersSubscriber {


    /**
     * Identifies the status selector's result in onActivityResult.
     */
    private static final int STATUS_SELECTOR_REQUEST = 237;
    private final BaseAdapter adapter = new OrdersAdapter();
    private SwipeRefreshLayout refresh;

    private List<Order> orders = new ArrayList<>();
    /**
     * The order whose status button was pressed last; it is not cleared after a result arrives.
     */
    private Order editingOrder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.restaurant_recent_orders_fragment, container, false);

        refresh = view.findViewById(R.id.refresh);

        ListView table = view.findViewById(R.id.orders_table);
        table.setAdapter(adapter);

        Subscription.getCurrent().subscribe(this);
        Subscription.getCurrent().trigger(this);

        table.setOnItemClickListener((adapterView, itemView, i, l) -> orderPressed(orders.get(i)));
        refresh.setOnRefreshListener(this::refreshPulled);

        return view;
    }

    private void updateOrders(List<Order> allOrders) {
        // The delivered list is kept as is rather than copied, and the adapter and click listener
        // read it.
        orders = allOrders;
        adapter.notifyDataSetChanged();
    }

    private void orderPressed(Order order) {
        Intent intent = new Intent(getContext(), TableActivity.class);
        intent.putExtra("order", order);
        startActivity(intent);
    }

    private void refreshPulled() {
        Subscription.getCurrent().trigger(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled selector fails this check, so statuses stay unchanged and data is not read.
        if (requestCode == STATUS_SELECTOR_REQUEST && resultCode == Activity.RESULT_OK) {
            // The new status comes from the "status" extra of the selector's result.
            OrderStatus newStatus = (OrderStatus) data.getSerializableExtra("status");

            if (editingOrder != null) {
                // The status is changed locally first, so the list shows it at once. After the
                // send completes, the list is redrawn and a fresh delivery is triggered; if it
                // fails, the old status is put back.
                Order order = editingOrder;
                OrderStatus oldStatus = order.status;
                order.status = newStatus;
                order.send(UserSession.getCurrent())
                        .then(o -> {
                            adapter.notifyDataSetChanged();
                            Subscription.getCurrent().trigger(this);
                        })
                        .catchError(error -> {
                            order.status = oldStatus;
                            adapter.notifyDataSetChanged();
                        });
            }

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void entitiesUpdated() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void ordersUpdated(List<Order> updatedOrders) {
        // Stops the spinner for any delivery, whether or not a pull caused it.
        refresh.setRefreshing(false);
        updateOrders(updatedOrders);
    }

    @Override
    public String getTitle() {
        // Read by RestaurantPagesActivity to title the window when this page is selected.
        return "Recent Orders";
    }

    private class OrdersAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return orders.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View recycledView, ViewGroup viewGroup) {
            View view = recycledView;
            // The instanceof test also covers a null recycledView; any view that is not a
            // RestaurantOrderCell is replaced, so the cast below holds.
            if (!(view instanceof RestaurantOrderCell)) {
                view = getLayoutInflater().inflate(R.layout.restaurant_recent_orders_order_cell, viewGroup, false);
            }

            ((RestaurantOrderCell) view).update(orders.get(i), () -> {
                // The order is looked up when the button is pressed, not at bind time, so it is
                // whatever sits at position i in the list current at that moment.
                Order order = orders.get(i);
                editingOrder = order;
                Intent intent = new Intent(getContext(), StatusSelectorActivity.class);
                intent.putExtra("currentStatus", order.status);
                // Starting from the fragment sends the result to this fragment's onActivityResult
                // with STATUS_SELECTOR_REQUEST.
                startActivityForResult(intent, STATUS_SELECTOR_REQUEST);
            });

            return view;
        }
    }
}
