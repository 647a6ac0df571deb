/*
 * A summary row that shows a title given by the caller and the summed price of a list of orders.
 * As in the single-order cell, the labels are bound on inflation and update fills them. The status
 * list uses it both for the user's own total and for the table or room total.
 */
package nz.co.dorravel.dorravel.controllers.status;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.Order;

public class OrdersTotalCell extends LinearLayout {
    @SuppressWarnings("SpellCheckingInspection")
    private static final String PRICE_FORMAT = "$%.2f";

    private TextView totalLabel;
    private TextView priceLabel;

    public OrdersTotalCell(Context context) {
        super(context);
    }

    public OrdersTotalCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrdersTotalCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        totalLabel = findViewById(R.id.total_label);
        priceLabel = findViewById(R.id.price_label);
    }

    public void update(List<Order> orders, String title) {
        totalLabel.setText(title);

        // Sums in float, so an empty list shows "$0.00". Example: totals of 4.5 and 7.25 show
        // "$11.75".
        float total = 0;
        for(Order order : orders)
            total += order.getTotal();
        priceLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, total));
    }
}
