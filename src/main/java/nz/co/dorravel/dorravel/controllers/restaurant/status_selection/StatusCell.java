/*
 * Shows one order status as a row in the status picker list. The child views are found once after
 * inflation, and update fills in the status icon and message. The checkbox view is shown only on
 * the row for the current status.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.status_selection;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;

public class StatusCell extends LinearLayout {
    private ImageView statusImageContainer;
    private TextView statusLabel;
    private View checkbox;

    public StatusCell(Context context) {
        super(context);
    }

    public StatusCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        statusImageContainer = findViewById(R.id.status_image_container);
        statusLabel = findViewById(R.id.status_label);
        checkbox = findViewById(R.id.checkbox);
    }

    public void update(OrderStatus status, boolean isCurrent) {
        statusImageContainer.setImageResource(status.icon);
        statusLabel.setText(status.message);
        // GONE rather than INVISIBLE, so rows that are not current reserve no space for the
        // checkbox.
        checkbox.setVisibility(isCurrent ? VISIBLE : GONE);
    }
}
