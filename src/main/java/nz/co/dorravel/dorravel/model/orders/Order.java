package nz.co.dorravel.dorravel.model.orders;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.users.User;
import nz.co.dorravel.dorravel.model.users.UserSession;

/**
 * A new order starts LOCAL, built on the device, and gets its id when sent.
 */
public class Order extends Entity {

    public OrderStatus status = OrderStatus.LOCAL;
    public User user;
    public String tableLabel;
    public Date creationDate = new Date();
    public Date finishedDate;
    public String comment = "";
    public List<OrderItem> orderItems = new ArrayList<>();
    public List<Reward> rewards = new ArrayList<>();
    public String feeName;
    public float feePrice;
    /**
     * True while the order is being changed on the device; downloads then leave it as it is.
     */
    public boolean editing;

    /**
     * The items plus the fee, less the rewards' discounts.
     */
    public float getTotal() {
        float total = feePrice;

        for (OrderItem item : orderItems) {
            total += item.getPrice();
        }

        for (Reward reward : rewards) {
            total -= reward.getDiscount(this);
        }

        return total;
    }

    /**
     * Sends a new order for the table or pick-up token; an order that already has an id is
     * updated instead. Resolves with the stored order.
     */
    public Promise<Order> send(UserSession session, String token) {
        return downloadOne(Order.class, UserSession.url(id == null ? "order/send" : "order/update"), session.body("token", token, "order", toJson()));
    }

    /**
     * Sends the changes of an order that has an id, mapping the answer into this order.
     */
    public Promise<Order> send(UserSession session) {
        return downloadOne(Order.class, UserSession.url("order/update"), session.body("order", toJson()));
    }

    /**
     * The staff user's restaurant's recent orders, newest first.
     */
    public static Promise<List<Order>> getRecent(UserSession session) {
        return downloadAll(Order.class, UserSession.url("order/recent"), session.body());
    }

    /**
     * The order as sent: items as objects, rewards by id, LOCAL as PENDING.
     */
    private Map<String, Object> toJson() {
        List<Object> items = new ArrayList<>();

        for (OrderItem item : orderItems) {
            items.add(item.toJson());
        }

        List<Integer> rewardIds = new ArrayList<>();

        for (Reward reward : rewards) {
            rewardIds.add(reward.id);
        }

        Map<String, Object> json = new HashMap<>();

        if (id != null) {
            json.put("id", id);
        }

        json.put("status", (status == OrderStatus.LOCAL ? OrderStatus.PENDING : status).raw);
        json.put("comment", comment);
        json.put("feeName", feeName);
        json.put("feePrice", feePrice);
        json.put("orderItems", items);
        json.put("rewards", rewardIds);
        return json;
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);

        if (editing) {
            return;
        }

        status = OrderStatus.valueOf(json.getString("status").toUpperCase(Locale.ROOT));
        user = json.getEntity("user", User.class);
        tableLabel = json.getString("tableLabel");
        creationDate = json.getDate("creationDate");
        finishedDate = json.getDate("finishedDate");
        comment = json.isNull("comment") ? "" : json.getString("comment");
        orderItems = json.getEntities("orderItems", OrderItem.class);
        rewards = json.getEntities("rewards", Reward.class);
        feeName = json.getString("feeName");
        feePrice = json.getFloat("feePrice");
    }
}
