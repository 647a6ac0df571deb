/*
 * Renders the header row for one order: the ordering user's name, the creation time, and a status
 * icon that doubles as a button. Views are bound in onFinishInflate. update fills them and stores
 * a handler that the status button runs, so the button's action follows the most recently shown
 * order.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class OrderHeaderCell extends LinearLayout {

    private static final String TIME_FORMAT = "h:mm a";

    private ImageButton statusButton;
    private TextView nameLabel;
    private TextView timeLabel;

    private Runnable buttonPressHandler;

    public OrderHeaderCell(Context context) {
        super(context);
    }

    public OrderHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OrderHeaderCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameLabel = findViewById(R.id.name_label);
        timeLabel = findViewById(R.id.time_label);
        statusButton = findViewById(R.id.status_button);

        statusButton.setOnClickListener(v -> statusButtonPressed());
    }

    public void update(Order order, Runnable buttonPressHandler) {
        // Uses 12-hour time in the device locale, e.g. a creation time of 15:05 shows as "3:05
        // PM".
        DateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());

        // An order with no user shows an empty name; otherwise the name is resolved against the
        // current session.
        nameLabel.setText((order.user != null) ? order.user.getName(UserSession.getCurrent()) : "");
        timeLabel.setText(format.format(order.creationDate));
        statusButton.setImageResource(order.status.icon);
        this.buttonPressHandler = buttonPressHandler;
    }

    private void statusButtonPressed() {
        // Presses before any update, or after an update given a null handler, are ignored.
        if (buttonPressHandler != null) {
            buttonPressHandler.run();
        }
    }

}
