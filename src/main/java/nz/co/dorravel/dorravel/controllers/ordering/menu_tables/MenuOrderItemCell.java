/*
 * A row for one order item that shows its 1-based position, its name with price, an editable
 * comment, and tappable options grouped by option group. The remove action goes to the listener.
 * Edits to the comment are written straight into the bound OrderItem. An option tap changes the
 * item's chosen options and then calls update again to redraw. The option area is rebuilt in
 * place, reusing child views by position instead of clearing them.
 */
package nz.co.dorravel.dorravel.controllers.ordering.menu_tables;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.Application;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;
import nz.co.dorravel.dorravel.model.restaurants.MenuOptionGroup;

public class MenuOrderItemCell extends LinearLayout {
    private static final String NAME_FORMAT = "%s - $%.2f";
    private TextView indexLabel;
    private TextView nameLabel;
    private FlexboxLayout optionSelector;
    private TextView commentField;
    private OrderItem orderItem;

    public OrderItemCellListener listener;

    public MenuOrderItemCell(Context context) {
        super(context);
    }

    public MenuOrderItemCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuOrderItemCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.indexLabel = this.findViewById(R.id.index_label);
        this.nameLabel = this.findViewById(R.id.name_label);
        this.optionSelector = this.findViewById(R.id.option_selector);
        this.commentField = this.findViewById(R.id.comment_field);

        this.findViewById(R.id.remove_button).setOnClickListener(v -> this.removePressed());
        this.commentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including the one made by setText in update, copies the whole
                // field text into the bound item's comment.
                MenuOrderItemCell.this.commentEdited();
            }
        });
        // Any editor action, such as the keyboard's done key, only hides the keyboard and clears
        // focus, because the watcher has already saved the text.
        this.commentField.setOnEditorActionListener((view, actionID, event) -> {
            this.commentDonePressed();
            return true;
        });
    }

    private void removePressed() {
        if (this.listener != null) {
            this.listener.itemRemoved(this.orderItem, this);
        }
    }

    private void commentEdited() {
        this.orderItem.comment = this.commentField.getText().toString();
    }

    private void commentDonePressed() {
        // close keyboard
        InputMethodManager imm = (InputMethodManager) Application.getCurrent().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.commentField.getWindowToken(), 0);

        this.commentField.clearFocus();
    }

    public void update(OrderItem orderItem, int index, LayoutInflater inflater) {
        List<MenuOptionGroup> menuOptionGroups = new ArrayList<>();
        if (orderItem.menuItem != null) menuOptionGroups = orderItem.menuItem.menuOptionGroups;

        // The item is assigned before setText on the comment field, because setText fires the
        // watcher. In the other order, a recycled cell would write this item's comment into the
        // item it showed before.
        this.orderItem = orderItem;

        // populate fields
        this.indexLabel.setText(String.format(Locale.getDefault(), "%d", index + 1));
        // For example, "Flat white" at 4.5 shows as "Flat white - $4.50". An order item with no
        // menu item leaves the name empty.
        this.nameLabel.setText(String.format(Locale.getDefault(), NAME_FORMAT, orderItem.menuItem != null ? orderItem.menuItem.name : "", orderItem.getPrice()));
        this.commentField.setText(orderItem.comment);

        // populate option selector
        this.optionSelector.setVisibility(menuOptionGroups.size() == 0? View.GONE : View.VISIBLE);

        // i walks the children of the option area. Each group adds one OptionCell per option, then
        // one separator. Groups of 2 and 3 options use options 0-1, separator 2, options 3-5 and
        // separator 6, seven children in all. A child of the wrong type at a slot is replaced, and
        // a matching one is reused.
        int i = 0;
        for (MenuOptionGroup menuOptionGroup: menuOptionGroups) {
            for (MenuOption menuOption: menuOptionGroup.options) {
                View cellView = this.optionSelector.getChildAt(i);

                if (!(cellView instanceof OptionCell)) {
                    this.optionSelector.removeView(cellView);

                    cellView = inflater.inflate(R.layout.ordering_menus_order_item_option_cell, this.optionSelector, false);
                    this.optionSelector.addView(cellView, i);
                }

                if (cellView instanceof OptionCell) {
                    ((OptionCell) cellView).update(menuOption, this.orderItem.menuOptions.contains(menuOption));
                }

                cellView.setOnTouchListener((v, event) -> {
                    v.performClick();
                    return false;
                });
                // The listener captures the group, the option and the binding arguments, so
                // onOptionClicked has all it needs to rebind.
                cellView.setOnClickListener(new OptionClickListener(this, menuOptionGroup, menuOption, orderItem, index, inflater));

                i += 1;
            }

            View separatorView = this.optionSelector.getChildAt(i);

            if (!(separatorView instanceof FrameLayout)) {
                this.optionSelector.removeView(separatorView);

                separatorView = inflater.inflate(R.layout.ordering_menus_order_item_separator_cell, this.optionSelector, false);
                this.optionSelector.addView(separatorView, i);
            }

            i += 1;
        }

        // remove leftover child views beyond the ones in use
        while (i < this.optionSelector.getChildCount()) {
            this.optionSelector.removeViewAt(i);
        }
    }

    /**
     * The option tap, forwarded by OptionClickListener.
     */
    void onOptionClicked(MenuOptionGroup menuOptionGroup, MenuOption menuOption, OrderItem orderItem, int index, LayoutInflater inflater, View v) {
        // Removing every option of the tapped group before adding the chosen one keeps at most one
        // option per group, so a tap works like a radio choice.
        for (MenuOption removeOption: menuOptionGroup.options) {
            this.orderItem.menuOptions.remove(removeOption);
        }
        this.orderItem.menuOptions.add(menuOption);

        // Options are ordered by where their group sits in the menu item's group list. With groups
        // Size then Milk, [oat, large] becomes [large, oat]. With no menu item, or with an option
        // found in no group, the comparator returns 0.
        Collections.sort(this.orderItem.menuOptions, (o1, o2) -> {
            if (this.orderItem.menuItem == null) return 0;
            Integer o1Index = null, o2Index = null;

            for (int j = 0; j < this.orderItem.menuItem.menuOptionGroups.size(); j++) {
                MenuOptionGroup group = this.orderItem.menuItem.menuOptionGroups.get(j);
                if (group.options.contains(o1)) o1Index = j;
                if (group.options.contains(o2)) o2Index = j;
            }

            if (o1Index == null || o2Index == null) return 0;
            return o1Index - o2Index;
        });

        // Rebinding refreshes each option cell's selected state from the changed list.
        this.update(orderItem, index, inflater);
    }

    interface OrderItemCellListener {
        void itemRemoved(OrderItem orderItem, MenuOrderItemCell source);
    }
}
