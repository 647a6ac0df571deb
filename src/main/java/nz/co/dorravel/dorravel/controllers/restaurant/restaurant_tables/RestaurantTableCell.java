/*
 * Binds one restaurant table to a list row. After inflation the row caches its label, status text
 * and status button. Each update call writes the table's label, its status for the given set of
 * statuses, the row colour and the enabled state. A button click goes to whatever handler the
 * latest update supplied, so a recycled row runs the handler of the table it now shows.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.restaurant_tables;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Set;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;

public class RestaurantTableCell extends LinearLayout {
    private TextView tableLabel;
    private TextView statusLabel;
    private ImageButton statusSelectorButton;
    private Runnable statusPressedHandler;

    private static final String SERVICE_REQUESTED = "Service requested";

    public RestaurantTableCell(Context context) {
        super(context);
    }

    public RestaurantTableCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestaurantTableCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        tableLabel = findViewById(R.id.table_label);
        statusLabel = findViewById(R.id.status_label);
        statusSelectorButton = findViewById(R.id.status_selector_button);
        // Checked at click time because the handler may be null, as it is after the two-argument
        // update.
        statusSelectorButton.setOnClickListener(view -> {
            if(statusPressedHandler != null) {
                statusPressedHandler.run();
            }
        });
    }

    /**
     * Must run after onFinishInflate has found the child views. A service request overrides both
     * the status text and the background, which turns orange instead of turquoise, while the icon
     * still comes from the computed status. A table marked updating is drawn at half opacity with
     * its button disabled.
     */
    public void update(RestaurantTable table, Set<OrderStatus> orderStatusSet, Runnable statusPressedHandler) {
        this.statusPressedHandler = statusPressedHandler;
        tableLabel.setText(table.label);
        OrderStatus status = table.getStatus(orderStatusSet);
        // The status label is optional in the inflated layout. The table label and the button are
        // not null-checked.
        if(statusLabel != null) {
            statusLabel.setText(table.serviceRequested ? SERVICE_REQUESTED : status.message);
        }
        statusSelectorButton.setImageResource(status.icon);
        setBackgroundColor(ContextCompat.getColor(getContext(), table.serviceRequested ? R.color.orange : R.color.turquoise));
        setAlpha(table.updating ? .5f : 1f);
        statusSelectorButton.setEnabled(!table.updating);
    }

    public void update(RestaurantTable table, Set<OrderStatus> orderStatusSet) {
        update(table, orderStatusSet, null);
    }
}
