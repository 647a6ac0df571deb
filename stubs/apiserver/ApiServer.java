package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's API server (see notes/API.md): an HTTPS server on localhost that answers
 * every path under /api/7/ from data held in memory, seeded from seed.json beside this class.
 * POST bodies and answers are JSON; a failure answers HTTP 200 with {"error": "..."}. Images are
 * plain GETs of /api/7/images/<file>, served from the class path.
 */
public class ApiServer {

    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final ZoneId ZONE = ZoneId.of("Pacific/Auckland");
    private static final String PREFIX = "/api/7/";
    private static final String[] REWARD_FIELDS = {"id", "label", "itemIds", "discount", "progressString", "progressAmount", "used", "expires"};

    private static ApiServer instance;

    private final HttpsServer server;

    private JSONArray users, restaurants, orders, loyaltyGroups, rewards;
    // "kind:id" (user, restaurant, table, item, option, reward, order) and "token:<token>" -> object
    private final Map<String, JSONObject> index = new HashMap<>();
    private final Map<String, JSONObject> sessions = new HashMap<>();
    private int nextId;

    /**
     * Starts the server once per JVM, with the PKCS12 key store named by the system properties
     * stub.keystore and stub.keystore.password; later calls return the running one.
     */
    public static synchronized ApiServer start() throws Exception {
        if (instance == null) {
            instance = new ApiServer();
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        System.out.println(start().getUrl());
    }

    private ApiServer() throws Exception {
        char[] password = System.getProperty("stub.keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);

        reset();
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort() + PREFIX;
    }

    /**
     * Reloads the seed: every change and session since the last reset is forgotten.
     */
    public synchronized void reset() throws Exception {
        JSONObject seed;
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        users = seed.getJSONArray("users");
        restaurants = seed.getJSONArray("restaurants");
        orders = seed.getJSONArray("orders");
        loyaltyGroups = seed.getJSONArray("loyaltyGroups");
        rewards = seed.getJSONArray("rewards");
        index.clear();
        sessions.clear();
        nextId = 1000;

        for (JSONObject user : each(users)) {
            index.put("user:" + user.getInt("id"), user);
        }
        for (JSONObject restaurant : each(restaurants)) {
            index.put("restaurant:" + restaurant.getInt("id"), restaurant);
            for (JSONObject table : each(restaurant.getJSONArray("tables"))) {
                table.put("restaurantId", restaurant.getInt("id"));
                index.put("table:" + table.getInt("id"), table);
                index.put("token:" + table.getString("token"), table);
            }
            for (JSONObject menu : each(restaurant.getJSONArray("menus"))) {
                for (JSONObject item : each(menu.getJSONArray("menuItems"))) {
                    index.put("item:" + item.getInt("id"), item);
                    for (JSONObject group : each(item.getJSONArray("menuOptionGroups"))) {
                        for (JSONObject option : each(group.getJSONArray("options"))) {
                            index.put("option:" + option.getInt("id"), option);
                        }
                    }
                }
            }
        }
        for (JSONObject reward : each(rewards)) {
            index.put("reward:" + reward.getInt("id"), reward);
        }
        // Seed orders give their age in minutes; the server keeps dates as epoch milliseconds.
        long now = System.currentTimeMillis();
        for (JSONObject order : each(orders)) {
            index.put("order:" + order.getInt("id"), order);
            order.put("created", now - order.getLong("minutesAgo") * 60000);
            if (order.has("finishedMinutesAgo")) {
                order.put("finished", now - order.getLong("finishedMinutesAgo") * 60000);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
        String type = "application/json";
        byte[] out;
        try {
            if (path.startsWith("images/")) {
                try (InputStream in = ApiServer.class.getResourceAsStream(path)) {
                    if (in == null) {
                        throw new Exception("Image not found");
                    }
                    out = in.readAllBytes();
                }
                type = "image/png";
            } else {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = answer(path, new JSONObject(body.isEmpty() ? "{}" : body)).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            out = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(String path, JSONObject in) throws Exception {
        if (path.equals("user/login")) {
            JSONObject user = userByEmail(in.optString("email"));
            if (user == null || !user.getString("password").equals(in.optString("password"))) {
                throw new Exception("Incorrect email or password");
            }
            return session(UUID.randomUUID().toString(), user);
        }
        if (path.equals("user/register")) {
            if (userByEmail(in.optString("email")) != null) {
                throw new Exception("An account with this email already exists");
            }
            JSONObject user = new JSONObject().put("id", nextId++).put("name", in.optString("name"))
                    .put("email", in.optString("email")).put("phone", "")
                    .put("marketing", in.optBoolean("marketing")).put("password", in.optString("password"));
            users.put(user);
            index.put("user:" + user.getInt("id"), user);
            return session(UUID.randomUUID().toString(), user);
        }

        String key = in.optString("key");
        JSONObject user = sessions.get(key);
        if (user == null) {
            throw new Exception("Your session has expired, please sign in again");
        }

        switch (path) {
            case "user/session":
                return session(key, user);
            case "user/update": {
                JSONObject other = userByEmail(in.optString("email"));
                if (other != null && other != user) {
                    throw new Exception("An account with this email already exists");
                }
                user.put("name", in.optString("name")).put("email", in.optString("email"))
                        .put("phone", in.optString("phone")).put("marketing", in.optBoolean("marketing"));
                if (!in.optString("password").isEmpty()) {
                    user.put("password", in.optString("password"));
                }
                return user(user);
            }
            case "restaurant/get": {
                JSONObject table = table(in.optString("token"));
                JSONObject restaurant = new JSONObject(get("restaurant", table.getInt("restaurantId")).toString());
                restaurant.remove("tables");
                return restaurant.put("token", table.getString("token"));
            }
            case "table/get":
                return table(table(in.optString("token")), user);
            case "table/all": {
                JSONArray tables = new JSONArray();
                for (JSONObject table : each(staffRestaurant(user).getJSONArray("tables"))) {
                    tables.put(table(table, user));
                }
                return tables;
            }
            case "service/check": {
                JSONObject table = table(in.optString("token"));
                boolean can = get("restaurant", table.getInt("restaurantId")).getBoolean("canRequestService");
                return new JSONObject().put("available", can && !table.getBoolean("serviceRequested"));
            }
            case "service/request":
            case "service/cancel":
                table(in.optString("token")).put("serviceRequested", path.equals("service/request"));
                return new JSONObject().put("success", true);
            case "order/send": {
                JSONObject table = table(in.optString("token"));
                JSONObject sent = in.getJSONObject("order");
                JSONObject order = new JSONObject().put("id", nextId++).put("tableId", table.getInt("id"))
                        .put("userId", user.getInt("id")).put("created", System.currentTimeMillis())
                        .put("feeName", sent.optString("feeName")).put("feePrice", sent.optDouble("feePrice", 0))
                        .put("rewards", new JSONArray());
                update(order, sent);
                // The rewards that pay for the order are used up.
                JSONArray rewardIds = sent.optJSONArray("rewards");
                for (int i = 0; rewardIds != null && i < rewardIds.length(); i++) {
                    get("reward", rewardIds.getInt(i)).put("used", date(System.currentTimeMillis()));
                    order.getJSONArray("rewards").put(rewardIds.getInt(i));
                }
                orders.put(order);
                index.put("order:" + order.getInt("id"), order);
                return order(order);
            }
            case "order/update": {
                JSONObject sent = in.getJSONObject("order");
                JSONObject order = get("order", sent.getInt("id"));
                update(order, sent);
                return order(order);
            }
            case "order/recent": {
                JSONObject restaurant = staffRestaurant(user);
                long since = System.currentTimeMillis() - 24 * 3600000L;
                List<JSONObject> recent = new ArrayList<>();
                for (JSONObject order : each(orders)) {
                    if (get("table", order.getInt("tableId")).getInt("restaurantId") == restaurant.getInt("id")
                            && order.getLong("created") >= since) {
                        recent.add(order);
                    }
                }
                recent.sort((a, b) -> Long.compare(b.optLong("created"), a.optLong("created")));
                JSONArray answer = new JSONArray();
                for (JSONObject order : recent.subList(0, Math.min(50, recent.size()))) {
                    answer.put(order(order));
                }
                return answer;
            }
            case "loyalty/groups": {
                JSONArray answer = new JSONArray();
                for (JSONObject group : each(loyaltyGroups)) {
                    for (JSONObject reward : each(rewards)) {
                        if (reward.getInt("userId") == user.getInt("id") && reward.getInt("groupId") == group.getInt("id")) {
                            answer.put(group);
                            break;
                        }
                    }
                }
                return answer;
            }
            case "loyalty/rewards": {
                JSONArray answer = new JSONArray();
                for (JSONObject reward : each(rewards)) {
                    if (reward.getInt("userId") == user.getInt("id") && reward.getInt("groupId") == in.optInt("group")) {
                        answer.put(pick(reward, REWARD_FIELDS));
                    }
                }
                return answer;
            }
            default:
                throw new Exception("Unknown path " + path);
        }
    }

    /**
     * Replaces a stored order's status, items and comment with those sent. LOCAL is stored as
     * pending; serving sets the finished date.
     */
    private void update(JSONObject order, JSONObject sent) throws Exception {
        String status = sent.optString("status", "pending");
        order.put("status", status.equals("local") ? "pending" : status);
        if (!status.equals("served")) {
            order.remove("finished");
        } else if (!order.has("finished")) {
            order.put("finished", System.currentTimeMillis());
        }
        order.put("comment", sent.optString("comment"));
        JSONArray items = new JSONArray();
        JSONArray sentItems = sent.optJSONArray("orderItems");
        for (int i = 0; sentItems != null && i < sentItems.length(); i++) {
            JSONObject item = sentItems.getJSONObject(i);
            JSONArray options = item.optJSONArray("menuOptions");
            for (int j = 0; options != null && j < options.length(); j++) {
                get("option", options.getInt(j));
            }
            items.put(new JSONObject().put("id", item.isNull("id") ? nextId++ : item.getInt("id"))
                    .put("menuItem", get("item", item.getInt("menuItem")).getInt("id"))
                    .put("menuOptions", options != null ? options : new JSONArray())
                    .put("comment", item.optString("comment")));
        }
        order.put("orderItems", items);
    }

    private JSONObject order(JSONObject order) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject item : each(order.getJSONArray("orderItems"))) {
            JSONArray options = new JSONArray();
            for (int i = 0; i < item.getJSONArray("menuOptions").length(); i++) {
                options.put(get("option", item.getJSONArray("menuOptions").getInt(i)));
            }
            items.put(new JSONObject().put("id", item.getInt("id")).put("menuItem", get("item", item.getInt("menuItem")))
                    .put("menuOptions", options).put("comment", item.getString("comment")));
        }
        JSONArray orderRewards = new JSONArray();
        for (int i = 0; i < order.getJSONArray("rewards").length(); i++) {
            orderRewards.put(pick(get("reward", order.getJSONArray("rewards").getInt(i)), REWARD_FIELDS));
        }
        return pick(order, "id", "status", "comment", "feeName", "feePrice")
                .put("user", user(get("user", order.getInt("userId"))))
                .put("tableLabel", get("table", order.getInt("tableId")).getString("label"))
                .put("creationDate", date(order.getLong("created")))
                .put("finishedDate", order.has("finished") ? date(order.getLong("finished")) : JSONObject.NULL)
                .put("orderItems", items)
                .put("rewards", orderRewards);
    }

    /**
     * A table with its orders. Everyone shares a pick-up restaurant's token, so there a guest sees
     * only their own orders.
     */
    private JSONObject table(JSONObject table, JSONObject user) throws Exception {
        boolean pickUp = get("restaurant", table.getInt("restaurantId")).getString("type").equals("pick_up");
        JSONArray tableOrders = new JSONArray();
        for (JSONObject order : each(orders)) {
            if (order.getInt("tableId") == table.getInt("id")
                    && (!pickUp || user.has("restaurantId") || order.getInt("userId") == user.getInt("id"))) {
                tableOrders.put(order(order));
            }
        }
        return pick(table, "id", "token", "label", "serviceRequested").put("orders", tableOrders);
    }

    private JSONObject table(String token) throws Exception {
        JSONObject table = index.get("token:" + token);
        if (table == null) {
            throw new Exception("This QR code is not valid");
        }
        return table;
    }

    private JSONObject staffRestaurant(JSONObject user) throws Exception {
        if (!user.has("restaurantId")) {
            throw new Exception("This account is not a restaurant account");
        }
        return get("restaurant", user.getInt("restaurantId"));
    }

    private JSONObject session(String key, JSONObject user) throws Exception {
        sessions.put(key, user);
        return new JSONObject().put("key", key).put("isOwner", user.has("restaurantId")).put("user", user(user));
    }

    private JSONObject user(JSONObject user) throws Exception {
        return pick(user, "id", "name", "email", "phone", "marketing");
    }

    private JSONObject userByEmail(String email) throws Exception {
        for (JSONObject user : each(users)) {
            if (user.getString("email").equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    private JSONObject get(String kind, int id) throws Exception {
        JSONObject object = index.get(kind + ":" + id);
        if (object == null) {
            throw new Exception("Unknown " + kind + " " + id);
        }
        return object;
    }

    private static JSONObject pick(JSONObject object, String... names) throws Exception {
        return new JSONObject(object, names);
    }

    private static String date(long millis) {
        return DATE_FORMAT.format(Instant.ofEpochMilli(millis).atZone(ZONE));
    }

    private static List<JSONObject> each(JSONArray array) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }
}
