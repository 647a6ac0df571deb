/*
 * Shows the combined total of a list of orders and the GST inside that total, and passes presses
 * of its print button to a callback from the caller. The view references are looked up in
 * onFinishInflate, so update must not be called before inflation. Each update replaces the print
 * action with one bound to the orders it was given.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.core.Callback;
import nz.co.dorravel.dorravel.model.orders.Order;

public abstract class BaseSubtotalCell extends LinearLayout {

    private static final String PRICE_FORMAT = "$%.2f";
    protected Button printButton;
    private TextView gstLabel;
    private TextView subtotalLabel;
    private Callback<Void> onPrint;

    public BaseSubtotalCell(Context context) {
        super(context);
    }

    public BaseSubtotalCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseSubtotalCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        gstLabel = findViewById(R.id.gst_label);
        subtotalLabel = findViewById(R.id.subtotal_label);
        printButton = findViewById(R.id.print_button);

        // The click reads onPrint when the button is pressed, so it prints whatever orders the
        // latest update supplied, and it does nothing before the first update.
        printButton.setOnClickListener(v -> {
            if (onPrint != null) {
                onPrint.call(null);
            }
        });
    }

    public void update(List<Order> orders, final Callback<List<Order>> printCallback) {
        // Order totals are summed as floats; an empty list gives 0, so both labels show $0.00.
        float subtotal = 0;
        for (Order order : orders) {
            subtotal += order.getTotal();
        }
        // The subtotal includes GST, so its GST is 15/115 of it, e.g. a $23.00 subtotal shows $3.00.
        gstLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, subtotal * BaseOrdersFragment.GST_AMOUNT / (1 + BaseOrdersFragment.GST_AMOUNT)));
        subtotalLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, subtotal));

        onPrint = v -> printCallback.call(orders);
    }

}
