/*
 * One line of an order: a menu item with its chosen options and a comment. getPrice gives the
 * amount Order.getTotal adds up, toJson builds the form Order.toJson sends, and mapping fills the
 * item from the server's JSON.
 */
package nz.co.dorravel.dorravel.model.orders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;

public class OrderItem extends Entity {

    public MenuItem menuItem;
    public List<MenuOption> menuOptions = new ArrayList<>();
    public String comment = "";

    /**
     * The menu item's price plus the options' adjustments.
     */
    public float getPrice() {
        // A missing menu item counts as 0. An item at 12.50 with options +2.00 and -1.00 gives
        // 13.50.
        float price = menuItem != null ? menuItem.price : 0;

        for (MenuOption option : menuOptions) {
            price += option.priceAdjustment;
        }

        return price;
    }

    /**
     * The item as sent: the menu item and options by id.
     */
    Map<String, Object> toJson() {
        List<Integer> optionIds = new ArrayList<>();

        for (MenuOption option : menuOptions) {
            optionIds.add(option.id);
        }

        Map<String, Object> json = new HashMap<>();

        // A new item has no id yet and is sent without one.
        if (id != null) {
            json.put("id", id);
        }

        json.put("menuItem", menuItem.id);
        json.put("menuOptions", optionIds);
        json.put("comment", comment);
        return json;
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        menuItem = json.getEntity("menuItem", MenuItem.class);
        menuOptions = json.getEntities("menuOptions", MenuOption.class);
        // A null comment becomes "", so comment is never null, as with its default.
        comment = json.isNull("comment") ? "" : json.getString("comment");
    }
}
