/*
 * A row for one menu item that shows its name, price, an optional add button, a count badge, and
 * an optional image and description. update binds all of this from the item, its menu, and the
 * order items already made for that item. The badge shows the size of that list and is hidden when
 * the list is empty. A tap on the add button goes to the listener together with the cell itself.
 */
package nz.co.dorravel.dorravel.controllers.ordering.menu_tables;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.Menu;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;

public class MenuItemCell extends LinearLayout {
    private static final String PRICE_FORMAT = "$%.2f";
    private static final String COUNT_FORMAT = "%d";
    private TextView nameLabel;
    private TextView priceLabel;
    private ImageButton addButton;
    private View countContainer;
    private TextView countLabel;
    private LinearLayout descriptionGroup;
    private ImageView imageHolder;
    private TextView descriptionLabel;
    private MenuItem menuItem;

    public MenuItemCellListener listener;

    public MenuItemCell(Context context) {
        super(context);
    }

    public MenuItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.nameLabel = this.findViewById(R.id.name_label);
        this.priceLabel = this.findViewById(R.id.price_label);
        this.countContainer = this.findViewById(R.id.count_container);
        this.countLabel = this.findViewById(R.id.count_label);
        this.addButton = this.findViewById(R.id.add_button);
        this.descriptionGroup = this.findViewById(R.id.description_group);
        this.imageHolder = this.findViewById(R.id.image_holder);
        this.descriptionLabel = this.findViewById(R.id.description_label);

        // Returning true consumes every touch event, so the button's normal click handling never
        // runs. The add action fires from here on each finger lift.
        this.addButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.addPressed();
            }
            return true;
        });
    }

    public void update(MenuItem menuItem, Menu menu, List<OrderItem> customOrderItems, boolean showDescription, boolean showAddButton) {
        this.menuItem = menuItem;

        this.nameLabel.setText(menuItem.name);
        // The price uses the default locale, so 12.5 shows as "$12.50" where the decimal mark is a
        // point.
        this.priceLabel.setText(String.format(Locale.getDefault(), PRICE_FORMAT, menuItem.price));
        // The add button needs both the caller's flag and a menu that is available right now.
        this.addButton.setVisibility(showAddButton && menu.isAvailable() ? VISIBLE : GONE);

        if (customOrderItems.size() > 0) {
            this.countContainer.setVisibility(VISIBLE);
            this.countLabel.setText(String.format(Locale.getDefault(), COUNT_FORMAT, customOrderItems.size()));
        } else {
            this.countContainer.setVisibility(GONE);
        }

        if (menuItem.imageUrl != null) {
            this.imageHolder.setVisibility(VISIBLE);
            // Clearing the bitmap first stops a recycled cell from showing the previous item's
            // picture while the download runs.
            this.imageHolder.setImageBitmap(null);
            this.menuItem.downloadImage().then(image -> {
                // The cell may have been rebound to another item by the time the download
                // finishes. The image is applied only if the cell's current item still has the URL
                // that was requested.
                if (Objects.equals(this.menuItem.imageUrl, menuItem.imageUrl))
                    imageHolder.setImageBitmap(image);
            });
        } else {
            this.imageHolder.setVisibility(GONE);
        }

        // The description area appears only when descriptions are wanted and there is either an
        // image or non-empty text. The description must not be null here.
        this.descriptionGroup.setVisibility((showDescription && (this.imageHolder.getVisibility() != GONE || !menuItem.description.equals("")))  ? VISIBLE : GONE);

        this.descriptionLabel.setText(menuItem.description);
    }

    private void addPressed() {
        if (this.listener != null) {
            this.listener.itemAdded(this.menuItem, this);
        }
    }

    public interface MenuItemCellListener {
        void itemAdded(MenuItem menuItem, MenuItemCell source);
    }
}
