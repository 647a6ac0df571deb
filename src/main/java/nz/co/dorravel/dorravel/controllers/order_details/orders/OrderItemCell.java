/*
 * Renders one line item of an order: a quantity-and-name title, its chosen options, its comment,
 * the line price and an optional delete button. The quantity is passed separately from the item,
 * so one cell can stand for several identical items. update stores the item and the delete
 * callback, and a delete press hands that stored item back to the callback.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.core.Callback;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;

public class OrderItemCell extends LinearLayout {

    private static final String PRICE_FORMAT = "$%.2f";
    private static final String NAME_FORMAT = "%d x %s";

    private ImageButton deleteButton;
    private TextView nameLabel;
    private TextView optionLabel;
    private TextView commentLabel;
    private TextView priceLabel;

    private Callback<OrderItem> deleteAction;
    private OrderItem orderItem;

    public OrderItemCell(Context context) {
        super(context);
    }

    public OrderItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        deleteButton = findViewById(R.id.delete_button);
        nameLabel = findViewById(R.id.name_label);
        optionLabel = findViewById(R.id.option_label);
        commentLabel = findViewById(R.id.comment_label);
        priceLabel = findViewById(R.id.price_label);

        deleteButton.setOnClickListener(v -> deletePressed());
    }

    public void update(OrderItem orderItem, int quantity, Callback<OrderItem> deleteAction) {
        this.orderItem = orderItem;
        this.deleteAction = deleteAction;

        // A null deleteAction hides the button, which makes the row read-only.
        deleteButton.setVisibility((deleteAction == null) ? View.GONE: View.VISIBLE);

        List<String> options = new ArrayList<>();
        for (MenuOption option : orderItem.menuOptions) {
            options.add(option.name);
        }

        // An item without a menu item shows only the quantity, e.g. "2 x ".
        String name = orderItem.menuItem != null ? orderItem.menuItem.name : "";
        nameLabel.setText(String.format(Locale.getDefault(), NAME_FORMAT, quantity, name));
        optionLabel.setText(TextUtils.join(", ", options));
        // An item with no options collapses its option label with GONE, so the label takes no
        // space.
        optionLabel.setVisibility((options.size() == 0) ? View.GONE: View.VISIBLE);
        commentLabel.setText(orderItem.comment);
        // The comment is compared with equals, so it must not be null; an empty comment hides its
        // label the same way.
        commentLabel.setVisibility(!orderItem.comment.equals("") ? View.VISIBLE: View.GONE);

        // The line price is the unit price times the quantity, e.g. 3 items at $4.50 show $13.50.
        float price = orderItem.getPrice() * quantity;
        priceLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, price));
    }

    private void deletePressed() {
        if (deleteAction != null) {
            deleteAction.call(orderItem);
        }
    }

}
