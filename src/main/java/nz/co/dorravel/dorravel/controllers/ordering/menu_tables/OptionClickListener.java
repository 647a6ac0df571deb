/*
 * Click handler bound to one option row. It holds the option group, option, order item, position
 * and inflater fixed at construction, and on a click passes them, together with the clicked view,
 * to the owning cell's onOptionClicked.
 */
package nz.co.dorravel.dorravel.controllers.ordering.menu_tables;

import android.view.LayoutInflater;
import android.view.View;

import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;
import nz.co.dorravel.dorravel.model.restaurants.MenuOptionGroup;

public final class OptionClickListener implements View.OnClickListener {

    public final MenuOrderItemCell cell;
    public final MenuOptionGroup group;
    public final MenuOption option;
    public final OrderItem item;
    public final int position;
    public final LayoutInflater inflater;

    public OptionClickListener(MenuOrderItemCell cell, MenuOptionGroup group, MenuOption option, OrderItem item, int position, LayoutInflater inflater) {
        this.cell = cell;
        this.group = group;
        this.option = option;
        this.item = item;
        this.position = position;
        this.inflater = inflater;
    }

    @Override
    public final void onClick(View view) {
        cell.onOptionClicked(group, option, item, position, inflater, view);
    }
}
