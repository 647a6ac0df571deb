/*
 * Polls the server on timers and pushes the results to registered listener objects. A caller
 * subscribes a listener, with a table token for the token kinds. subscribe picks one of four
 * services from the listener's interface, starts one timer per service (or per service and token)
 * on first use, and holds the listener only through a weak reference. Each tick posts a prune of
 * dead listeners to the main thread and starts a fetch. The fetch's result first calls
 * entitiesUpdated on every live listener, then the service-specific callback on that service's
 * listeners. A timer stops once a prune finds its list empty; destroy stops all of them at once
 * and drops the shared instance.
 */
package nz.co.dorravel.dorravel.model;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class Subscription {

    /**
     * TABLE and SERVICE poll per table token and live in the token maps; TABLES and ORDERS poll
     * for the whole restaurant session and live in the restaurant maps.
     */
    private enum Service {
        TABLE,
        TABLES,
        SERVICE,
        ORDERS
    }

    /**
     * Milliseconds between polls for the token services (15 s), and also the delay before their
     * first poll.
     */
    private static final int TABLE_POLL_INTERVAL = 15000;
    /**
     * Used the same way for TABLES and ORDERS; because the first poll waits a full interval,
     * trigger is the way to get a result sooner.
     */
    private static final int RESTAURANT_POLL_INTERVAL = 60000; // every minute

    /**
     * One timer and its task per restaurant-wide service; the task is kept so that trigger can run
     * it directly and removeUnnecessary or destroy can cancel the timer.
     */
    private final Map<Service, Pair<Timer, TimerTask>> restaurantTimers = new HashMap<>();
    /**
     * For each token service, one timer and task per token.
     */
    private final Map<Service, Map<String, Pair<Timer, TimerTask>>> tokenTimers = new HashMap<>();

    /**
     * Listeners are held weakly, so one that is no longer referenced elsewhere can be collected
     * without unsubscribing; removeUnnecessary drops the cleared references.
     */
    private final Map<Service, Map<String, List<WeakReference<TokenSubscriber>>>> tokenSubscribers = new HashMap<>();
    private final Map<Service, List<WeakReference<RestaurantSubscriber>>> restaurantSubscribers = new HashMap<>();

    private Subscription() {}

    private static Subscription current;

    /**
     * Creates the shared instance lazily; after destroy, the next call builds a fresh one with no
     * timers or listeners.
     */
    public static Subscription getCurrent() {
        if (current == null) {
            current = new Subscription();
        }
        return current;
    }

    /**
     * Starts polling for a service unless a timer for it, and for token services that token,
     * already exists, so repeated subscribes share one timer. The task captures service and token
     * and is stored with its timer.
     */
    private void createTimer(final Service service, final String token) {
        final boolean isTokenBased = service == Service.TABLE || service == Service.SERVICE;

        if (isTokenBased && token != null && tokenTimers.get(service) != null && tokenTimers.get(service).get(token) != null) {
            return;
        }

        if (!isTokenBased && restaurantTimers.get(service) != null) {
            return;
        }

        int interval = isTokenBased ? TABLE_POLL_INTERVAL : RESTAURANT_POLL_INTERVAL;
        final Timer timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Runs on every tick of every timer, so pruning of all services happens on
                // whichever timer fires. It is posted to the main thread, which alone subscribes,
                // updates and triggers, so no map or list changes under another thread's loop.
                new Handler(Looper.getMainLooper()).post(() -> removeUnnecessary());

                // Each case fetches current data and hands it to the matching update method,
                // together with the token this task was created for.
                switch (service) {
                    case ORDERS:
                        Order.getRecent(UserSession.getCurrent()).then(orders -> updateOrdersSubscribers(orders));
                        break;
                    case SERVICE:
                        RestaurantTable.checkService(token).then(available -> updateServiceSubscribers(available, token));
                        break;
                    case TABLE:
                        RestaurantTable.get(token, UserSession.getCurrent()).then(table -> updateTableSubscribers(table, token));
                        break;
                    case TABLES:
                        RestaurantTable.get(UserSession.getCurrent()).then(restaurantTables -> updateTablesSubscribers(restaurantTables));
                        break;
                }
            }
        };

        // Delay and period are both the interval, so the first fetch comes one interval after
        // subscribing; at a fixed rate, a late tick is followed by catch-up runs that keep the
        // schedule.
        timer.scheduleAtFixedRate(task, interval, interval);

        // This entry is what makes a later createTimer for the same key return early.
        if (isTokenBased) {
            if (tokenTimers.get(service) == null) {
                tokenTimers.put(service, new HashMap<>());
            }
            tokenTimers.get(service).put(token, new Pair<>(timer, task));
        } else {
            restaurantTimers.put(service, new Pair<>(timer, task));
        }
    }

    /**
     * A listener implementing TableSubscriber goes to TABLE, and any other TokenSubscriber goes to
     * SERVICE. Subscribing the same object twice for one token is ignored (compared by identity).
     * The same listener with a new token is a separate subscription with its own timer.
     */
    public void subscribe(TokenSubscriber subscriber, String token) {
        final Service service = subscriber instanceof TableSubscriber ? Service.TABLE : Service.SERVICE;

        if (tokenSubscribers.get(service) == null) {
            tokenSubscribers.put(service, new HashMap<>());
        }

        if (tokenSubscribers.get(service).get(token) == null) {
            tokenSubscribers.get(service).put(token, new ArrayList<>());
        }

        for (WeakReference<TokenSubscriber> ref: tokenSubscribers.get(service).get(token)) {
            if (ref.get() == subscriber) {
                return;
            }
        }

        createTimer(service, token);
        tokenSubscribers.get(service).get(token).add(new WeakReference<>(subscriber));
    }

    /**
     * A TablesSubscriber goes to TABLES and any other RestaurantSubscriber to ORDERS; duplicates
     * by identity are ignored, and no token is involved.
     */
    public void subscribe(RestaurantSubscriber subscriber) {
        final Service service = subscriber instanceof TablesSubscriber ? Service.TABLES : Service.ORDERS;

        if (restaurantSubscribers.get(service) == null) {
            restaurantSubscribers.put(service, new ArrayList<>());
        }

        for (WeakReference<RestaurantSubscriber> ref: restaurantSubscribers.get(service)) {
            if (ref.get() == subscriber) {
                return;
            }
        }

        createTimer(service, null);
        restaurantSubscribers.get(service).add(new WeakReference<>(subscriber));
    }

    /**
     * Drops cleared weak references and cancels the timer of any service or token left with no
     * subscribers. The empty subscriber list stays in the map and only the timer entry is removed,
     * so a later subscribe starts a new timer.
     */
    private void removeUnnecessary() {
        for (Map.Entry<Service, Map<String, List<WeakReference<TokenSubscriber>>>> map: tokenSubscribers.entrySet()) {
            Service service = map.getKey();
            for (Map.Entry<String, List<WeakReference<TokenSubscriber>>> list: map.getValue().entrySet()) {
                String token = list.getKey();
                // The index steps back after each removal, so the element shifted into slot i is
                // checked too: for [dead, live] it removes index 0, then checks index 0 again and
                // keeps live.
                for (int i = 0; i < tokenSubscribers.get(service).get(token).size(); i++) {
                    if (list.getValue().get(i).get() == null) {
                        tokenSubscribers.get(service).get(token).remove(i);
                        i--;
                    }
                }

                // Only a timer that still exists is cancelled, so later prunes of the same empty
                // list do nothing.
                if (tokenSubscribers.get(service).get(token).size() == 0 && tokenTimers.get(service).get(token) != null) {
                    tokenTimers.get(service).get(token).first.cancel();
                    tokenTimers.get(service).remove(token);
                }
            }
        }

        for (Map.Entry<Service, List<WeakReference<RestaurantSubscriber>>> list: restaurantSubscribers.entrySet()) {
            Service service = list.getKey();
            // Same step-back removal as for the token lists.
            for (int i = 0; i < restaurantSubscribers.get(service).size(); i++) {
                if (list.getValue().get(i).get() == null) {
                    restaurantSubscribers.get(service).remove(i);
                    i--;
                }
            }

            if (restaurantSubscribers.get(service).size() == 0 && restaurantTimers.get(service) != null) {
                restaurantTimers.get(service).first.cancel();
                restaurantTimers.remove(service);
            }
        }
    }

    /**
     * Calls entitiesUpdated on every live listener of every service and token, whichever fetch
     * finished; a tick of the ORDERS timer therefore also notifies TABLE listeners.
     */
    private void updateEntitySubscribers() {
        for (List<WeakReference<RestaurantSubscriber>> subscribers: restaurantSubscribers.values()) {
            for (WeakReference<RestaurantSubscriber> ref: subscribers) {
                EntitySubscriber subscriber = ref.get();

                if (subscriber != null) {
                    subscriber.entitiesUpdated();
                }
            }
        }

        for (Map<String, List<WeakReference<TokenSubscriber>>> list: tokenSubscribers.values()) {
            for (List<WeakReference<TokenSubscriber>> subs: list.values()) {
                for (WeakReference<TokenSubscriber> ref: subs) {
                    EntitySubscriber subscriber = ref.get();

                    if (subscriber != null) {
                        subscriber.entitiesUpdated();
                    }
                }
            }
        }
    }

    /**
     * Runs after an ORDERS fetch: the general notification goes out first, then ordersUpdated on
     * the ORDERS listeners that implement OrdersSubscriber.
     */
    private void updateOrdersSubscribers(List<Order> orders) {
        updateEntitySubscribers();

        if (restaurantSubscribers.get(Service.ORDERS) == null) {
            return;
        }

        for (WeakReference<RestaurantSubscriber> subscriber: restaurantSubscribers.get(Service.ORDERS)) {
            if (subscriber.get() != null && subscriber.get() instanceof OrdersSubscriber) {
                ((OrdersSubscriber) subscriber.get()).ordersUpdated(orders);
            }
        }
    }

    /**
     * Like the orders update, but limited to the listeners of one token.
     */
    private void updateTableSubscribers(RestaurantTable table, String token) {
        updateEntitySubscribers();

        if (tokenSubscribers.get(Service.TABLE) == null || tokenSubscribers.get(Service.TABLE).get(token) == null) {
            return;
        }

        // Iterates a copy, so a tableUpdated callback can subscribe to the same token without the
        // loop failing on a list changed underneath it.
        for (WeakReference<TokenSubscriber> subscriber: new ArrayList<>(tokenSubscribers.get(Service.TABLE).get(token))) {
            if (subscriber.get() != null && subscriber.get() instanceof TableSubscriber) {
                ((TableSubscriber) subscriber.get()).tableUpdated(table);
            }
        }
    }

    /**
     * Passes the fetched availability flag to the ServiceSubscriber listeners of this token.
     */
    private void updateServiceSubscribers(boolean available, String token) {
        updateEntitySubscribers();

        if (tokenSubscribers.get(Service.SERVICE) == null || tokenSubscribers.get(Service.SERVICE).get(token) == null) {
            return;
        }

        for (WeakReference<TokenSubscriber> subscriber: tokenSubscribers.get(Service.SERVICE).get(token)) {
            if (subscriber.get() != null && subscriber.get() instanceof ServiceSubscriber) {
                ((ServiceSubscriber) subscriber.get()).serviceUpdated(available);
            }
        }
    }

    /**
     * Passes the fetched table list to the TablesSubscriber listeners.
     */
    private void updateTablesSubscribers(List<RestaurantTable> tables) {
        updateEntitySubscribers();

        if (restaurantSubscribers.get(Service.TABLES) == null) {
            return;
        }

        for (WeakReference<RestaurantSubscriber> subscriber: restaurantSubscribers.get(Service.TABLES)) {
            if (subscriber.get() != null && subscriber.get() instanceof TablesSubscriber) {
                ((TablesSubscriber) subscriber.get()).tablesUpdated(tables);
            }
        }
    }

    /**
     * Notifies every live listener through entitiesUpdated without fetching anything.
     */
    public void sendUpdateNotificationsToAll() {
        updateEntitySubscribers();
    }

    /**
     * Cancels every timer and clears the shared instance. This instance's maps are left as they
     * are, and getCurrent afterwards returns a new, empty instance.
     */
    public void destroy() {
        for (Map.Entry<Service, Pair<Timer, TimerTask>> timers: restaurantTimers.entrySet()) {
            timers.getValue().first.cancel();
        }

        for (Map.Entry<Service, Map<String, Pair<Timer, TimerTask>>> timers: tokenTimers.entrySet()) {
            for (Map.Entry<String, Pair<Timer, TimerTask>> timer: timers.getValue().entrySet()) {
                timer.getValue().first.cancel();
            }
        }

        current = null;
    }

    /**
     * Runs the service's task at once on the calling thread, starting a fetch outside the
     * schedule, which carries on unchanged. Nothing happens when there is no timer, as before the
     * first subscribe or after a prune cancelled it.
     */
    public void trigger(RestaurantSubscriber subscriber) {
        final Service service = subscriber instanceof TablesSubscriber ? Service.TABLES : Service.ORDERS;

        if (restaurantTimers.get(service) != null) {
            restaurantTimers.get(service).second.run();
        }
    }

    /**
     * Same as the restaurant trigger, but for the timer of one token.
     */
    public void trigger(TokenSubscriber subscriber, String token) {
        final Service service = subscriber instanceof TableSubscriber ? Service.TABLE : Service.SERVICE;

        if (tokenTimers.get(service) != null && tokenTimers.get(service).get(token) != null) {
            tokenTimers.get(service).get(token).second.run();
        }
    }

    /**
     * Runs every stored task once, starting one fetch for each service and for each token.
     */
    public void triggerAll() {
        for (Map.Entry<Service, Pair<Timer, TimerTask>> timers: restaurantTimers.entrySet()) {
            timers.getValue().second.run();
        }

        for (Map.Entry<Service, Map<String, Pair<Timer, TimerTask>>> timers: tokenTimers.entrySet()) {
            for (Map.Entry<String, Pair<Timer, TimerTask>> timer: timers.getValue().entrySet()) {
                timer.getValue().second.run();
            }
        }
    }

    /**
     * Common base of both listener kinds; entitiesUpdated arrives on the ticks of every service,
     * not only the listener's own.
     */
    private interface EntitySubscriber {

        void entitiesUpdated();
    }

    /**
     * Listener kind that comes with a token; it selects the token overloads of subscribe and
     * trigger.
     */
    public interface TokenSubscriber extends EntitySubscriber {}

    /**
     * Listener kind with no token; it selects the restaurant overloads of subscribe and trigger.
     */
    public interface RestaurantSubscriber extends EntitySubscriber {}

    public interface TableSubscriber extends TokenSubscriber {

        void tableUpdated(RestaurantTable table);
    }

    public interface ServiceSubscriber extends TokenSubscriber {

        void serviceUpdated(boolean available);
    }

    public interface OrdersSubscriber extends RestaurantSubscriber {

        void ordersUpdated(List<Order> orders);
    }

    public interface TablesSubscriber extends RestaurantSubscriber {

        void tablesUpdated(List<RestaurantTable> tables);
    }
}
