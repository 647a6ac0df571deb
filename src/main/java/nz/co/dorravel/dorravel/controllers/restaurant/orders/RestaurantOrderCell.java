/*
 * Row view for one order, showing its table label, a time-and-user line, its status message and a
 * status icon button. The view is inflated from layout, and onFinishInflate must run before update
 * because update writes into the views it looks up. The button forwards clicks to the handler
 * passed to the most recent update.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class RestaurantOrderCell extends LinearLayout {

    /**
     * A 12-hour clock with minutes and an AM/PM marker, such as "3:05 PM" in an English locale.
     */
    private static final String TIME_FORMAT = "h:mm a";
    /**
     * The time, then the user's name; with no user the line reads like "3:05 PM - ".
     */
    private static final String ORDER_FORMAT = "%s - %s";
    private TextView tableLabel;
    private TextView orderLabel;
    private TextView statusLabel;

    private ImageButton statusSelectorButton;

    private Runnable statusPressedHandler;

    public RestaurantOrderCell(Context context) {
        super(context);
    }

    public RestaurantOrderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestaurantOrderCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        tableLabel = findViewById(R.id.table_label);
        orderLabel = findViewById(R.id.order_label);
        statusLabel = findViewById(R.id.status_label);
        statusSelectorButton = findViewById(R.id.status_selector_button);
        statusSelectorButton.setOnClickListener(v -> {
            // The handler is null until the first update, so earlier clicks do nothing.
            if (statusPressedHandler != null) statusPressedHandler.run();
        });
    }

    public void update(Order order, Runnable statusPressedHandler) {
        // Replaced on every bind, so a recycled cell's button acts on the order it now shows.
        this.statusPressedHandler = statusPressedHandler;
        SimpleDateFormat timeDisplay = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        // An order with no finishedDate shows the current time instead.
        String dateDisplay = timeDisplay.format(order.finishedDate != null ? order.finishedDate : new Date());

        tableLabel.setText(order.tableLabel);
        orderLabel.setText(String.format(Locale.getDefault(), ORDER_FORMAT, dateDisplay, order.user != null ? order.user.getName(UserSession.getCurrent()) : ""));

        OrderStatus status = order.status;
        // The status label is optional in the layout, while the button is looked up and used
        // unconditionally.
        if (statusLabel != null) {
            statusLabel.setText(status.message);
        }
        statusSelectorButton.setImageResource(status.icon);
    }
}
