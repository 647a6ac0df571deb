/*
 * Models a restaurant table with its orders: it derives one table status from them, sends bulk
 * status changes and calls the table service endpoints. getStatus picks the earliest-declared
 * OrderStatus among the selected orders. setStatus rewrites the matching orders in memory, then
 * sends each one and resolves once all have answered; updating marks the sends as in progress. The
 * service calls share one helper, which posts the token with the current session's key and reads a
 * single boolean from the JSON answer.
 */
package nz.co.dorravel.dorravel.model.restaurants;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import nz.co.dorravel.dorravel.model.core.Communication;
import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class RestaurantTable extends Entity {

    public String token;
    public String label;
    public boolean serviceRequested;
    /**
     * True while a status change is being sent.
     */
    public boolean updating;
    public List<Order> orders;

    public OrderStatus getStatus() {
        // Passing every status makes all orders count.
        return getStatus(EnumSet.allOf(OrderStatus.class));
    }

    /**
     * The least advanced status among the orders whose status is in statuses; PENDING when none is.
     */
    public OrderStatus getStatus(Set<OrderStatus> statuses) {
        OrderStatus status = null;

        for (Order order : orders) {
            // Enum compareTo follows declaration order, so the earliest-declared status among
            // matching orders wins; an empty orders list, or no match, leaves status null.
            if (statuses.contains(order.status) && (status == null || order.status.compareTo(status) < 0)) {
                status = order.status;
            }
        }

        return status != null ? status : OrderStatus.PENDING;
    }

    public Promise<RestaurantTable> setStatus(OrderStatus status) {
        return setStatus(status, EnumSet.allOf(OrderStatus.class));
    }

    /**
     * Sets the status of every order whose status is in statuses at once, then sends them. Resolves
     * when all are sent, and rejects on the first failure.
     */
    public Promise<RestaurantTable> setStatus(OrderStatus status, Set<OrderStatus> statuses) {
        // Statuses change in memory before anything is sent, and they stay changed when a send
        // fails.
        List<Order> changed = new ArrayList<>();

        for (Order order : orders) {
            if (statuses.contains(order.status)) {
                order.status = status;
                changed.add(order);
            }
        }

        // Set before returning, so it is already true when the caller gets the promise.
        updating = true;

        return new Promise<>(new Promise.PromiseAction<RestaurantTable>() {
            // Only counted down in callbacks, which all run on the main looper.
            private int remaining = changed.size();

            @Override
            public void run() {
                // With nothing to send, resolve at once; the loop below then runs zero times.
                if (changed.isEmpty()) {
                    finish();
                }

                for (Order order : changed) {
                    order.send(UserSession.getCurrent())
                            .then(o -> {
                                // Example: with three changed orders, the table resolves only on
                                // the third successful send, when remaining reaches 0.
                                if (--remaining == 0) {
                                    finish();
                                }
                            })
                            .catchError(e -> {
                                // A failed send clears updating and rejects, while other sends may
                                // still be in flight.
                                updating = false;
                                reject(e);
                            });
                }
            }

            private void finish() {
                updating = false;
                resolve(RestaurantTable.this);
            }
        });
    }

    public static Promise<RestaurantTable> get(String token, UserSession session) {
        return downloadOne(RestaurantTable.class, UserSession.url("table/get"), session.body("token", token));
    }

    /**
     * All tables of the staff user's restaurant.
     */
    public static Promise<List<RestaurantTable>> get(UserSession session) {
        return downloadAll(RestaurantTable.class, UserSession.url("table/all"), session.body());
    }

    /**
     * True when service can be requested at the table and none is open.
     */
    public static Promise<Boolean> checkService(String token) {
        return service("service/check", token, "available");
    }

    public static Promise<Boolean> requestService(String token) {
        return service("service/request", token, "success");
    }

    public static Promise<Boolean> cancelService(String token) {
        return service("service/cancel", token, "success");
    }

    /**
     * Resolves with the boolean under field in the answer.
     */
    private static Promise<Boolean> service(String path, String token, String field) {
        return new Promise<>(new Promise.PromiseAction<Boolean>() {
            @Override
            public void run() {
                Communication
                        .downloadJson(UserSession.url(path), UserSession.getCurrent().body("token", token))
                        .then(s -> {
                            try {
                                // For example, an answer of {"available": true} resolves true for
                                // checkService; a body that is not JSON, or that lacks a boolean
                                // under the field, rejects with JSONException.
                                resolve(new JSONObject(s).getBoolean(field));
                            } catch (JSONException e) {
                                reject(e);
                            }
                        })
                        .catchError(e -> reject(e));
            }
        });
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        // Unlike Restaurant, a table takes its token from the answer itself.
        token = json.getString("token");
        label = json.getString("label");
        serviceRequested = json.getBoolean("serviceRequested");
        orders = json.getEntities("orders", Order.class);
    }
}
