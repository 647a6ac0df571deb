/*
 * A list row that shows one order as its owner's name and status, beside the order's total price.
 * The label fields are bound only in onFinishInflate, so update must be called on an inflated
 * cell; the status list adapter does this for each order row.
 */
package nz.co.dorravel.dorravel.controllers.status;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class OrderCell extends LinearLayout {
    @SuppressWarnings("SpellCheckingInspection")
    private static final String PRICE_FORMAT = "$%.2f";
    private static final String NAME_DETAILS_FORMAT = "%s (%s)";

    private TextView nameDetailsLabel;
    private TextView priceLabel;

    public OrderCell(Context context) {
        super(context);
    }

    public OrderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Both lookups expect the inflated layout to hold these ids; without them the fields stay
        // null and update throws.
        nameDetailsLabel = findViewById(R.id.name_details_label);
        priceLabel = findViewById(R.id.price_label);
    }

    public void update(Order order) {
        // The owner's name is resolved against the current session. Orders with no user show
        // "Unknown", and the status is shown by its raw value.
        nameDetailsLabel.setText(String.format(Locale.getDefault(), NAME_DETAILS_FORMAT,
                order.user != null ? order.user.getName(UserSession.getCurrent()) : "Unknown", order.status.raw));
        // Formats with the device locale, so a total of 12.5 shows as "$12.50", with the decimal
        // separator that locale uses.
        priceLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, order.getTotal()));
    }
}
