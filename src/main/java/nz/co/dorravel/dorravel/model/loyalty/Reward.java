package nz.co.dorravel.dorravel.model.loyalty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * A reward either pays for one of the menu items in itemIds, or, when itemIds is null, takes a
 * fixed amount off.
 */
public class Reward extends Entity {

    public String label;
    public List<Integer> itemIds;
    public String progressString;
    /**
     * 1 or more means the reward is available.
     */
    public float progressAmount;
    public Date used;
    public Date expires;
    private float discount;

    /**
     * The first of the order's items that the reward pays for, or null.
     */
    public OrderItem getAssociatedItem(Order order) {
        for (OrderItem item : order.orderItems) {
            if (itemIds != null && itemIds.contains(item.menuItem.id)) {
                return item;
            }
        }

        return null;
    }

    public float getDiscount(Order order) {
        if (itemIds == null) {
            return discount;
        }

        OrderItem item = getAssociatedItem(order);
        return item != null ? item.menuItem.price : 0;
    }

    /**
     * The user's rewards in the group.
     */
    public static Promise<List<Reward>> get(LoyaltyGroup group, UserSession session) {
        return downloadAll(Reward.class, UserSession.url("loyalty/rewards"), session.body("group", group.id));
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        label = json.getString("label");
        JSONArray ids = json.getJSONArray("itemIds");
        itemIds = null;

        if (ids != null) {
            itemIds = new ArrayList<>();

            for (int i = 0; i < ids.length(); i++) {
                itemIds.add(ids.optInt(i));
            }
        }

        progressString = json.getString("progressString");
        progressAmount = json.getFloat("progressAmount");
        used = json.getDate("used");
        expires = json.getDate("expires");
        discount = json.getFloat("discount");
    }
}
