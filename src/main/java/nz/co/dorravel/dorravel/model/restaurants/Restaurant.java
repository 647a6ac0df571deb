/*
 * Maps a restaurant and its menus from the server, and fetches its logo and banner through
 * MenuItem's image download. get fetches by table or pick-up token and copies that token onto the
 * result. For pick-up restaurants, get also records the token and name in a private preferences
 * file. retrievePickUpRestaurants reads that file back as BasicDetails, so the remembered list
 * grows with each new pick-up restaurant fetched on the device.
 */
package nz.co.dorravel.dorravel.model.restaurants;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nz.co.dorravel.dorravel.controllers.Application;
import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class Restaurant extends Entity {

    // Preferences of the pick-up restaurants opened on this device: token to name.
    private static final String PICK_UP_RESTAURANTS = "pickUpRestaurants";

    public enum RestaurantType {
        TABLE,
        PICK_UP,
        ROOM_SERVICE
    }

    /**
     * Name and token of a remembered pick-up restaurant; it is Serializable, so it can be put in a
     * Bundle or intent.
     */
    public static class BasicDetails implements Serializable {

        public final String name;
        public final String token;

        BasicDetails(String name, String token) {
            this.name = name;
            this.token = token;
        }
    }

    /**
     * The table or pick-up token the restaurant was last fetched with.
     */
    public String token;
    public String name;
    public String address;
    public String phone;
    public String email;
    public RestaurantType type;
    public boolean gstReceipts;
    public String gstNumber;
    public String feeName;
    public float feePrice;
    public int printCopies;
    /**
     * Integer rather than int, so that null stands for no loyalty group.
     */
    public Integer loyaltyGroupId;
    public List<Menu> menus;
    public List<String> pickupMessages;
    private boolean canRequestService;
    private boolean skipPendingStep;
    private String logoUrl;
    private String bannerUrl;

    public boolean canRequestService() {
        return canRequestService;
    }

    public boolean willSkipPendingStep() {
        return skipPendingStep;
    }

    public Promise<Bitmap> downloadLogo() {
        return MenuItem.downloadImage(logoUrl);
    }

    public Promise<Bitmap> downloadBanner() {
        return MenuItem.downloadImage(bannerUrl);
    }

    /**
     * Remembers a pick-up restaurant for retrievePickUpRestaurants before later callbacks run.
     */
    public static Promise<Restaurant> get(String token, UserSession session) {
        return downloadOne(Restaurant.class, UserSession.url("restaurant/get"), session.body("token", token)).then(restaurant -> {
            // The answer's mapping never sets token, so it is copied from the request here.
            restaurant.token = token;

            if (restaurant.type == RestaurantType.PICK_UP) {
                // Keyed by token, so fetching the same restaurant again only overwrites its name;
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                Application.getCurrent().getSharedPreferences(PICK_UP_RESTAURANTS, Context.MODE_PRIVATE).edit().putString(token, restaurant.name).apply();
            }
        });
    }

    public static List<BasicDetails> retrievePickUpRestaurants(Context context) {
        // Empty when no pick-up restaurant was ever fetched; the order follows getAll's map, which
        // has no defined order.
        List<BasicDetails> restaurants = new ArrayList<>();

        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PICK_UP_RESTAURANTS, Context.MODE_PRIVATE).getAll().entrySet()) {
            // The cast holds because get writes only Strings to this preferences file.
            restaurants.add(new BasicDetails((String) entry.getValue(), entry.getKey()));
        }

        return restaurants;
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        name = json.getString("name");
        address = json.getString("address");
        phone = json.getString("phone");
        email = json.getString("email");
        // For example "pick_up" becomes PICK_UP; Locale.ROOT keeps the upper-casing independent of
        // the device language, and a value matching no constant makes valueOf throw
        // IllegalArgumentException.
        type = RestaurantType.valueOf(json.getString("type").toUpperCase(Locale.ROOT));
        gstReceipts = json.getBoolean("gstReceipts");
        gstNumber = json.getString("gstNumber");
        feeName = json.getString("feeName");
        feePrice = json.getFloat("feePrice");
        printCopies = json.getInt("printCopies");
        loyaltyGroupId = json.isNull("loyaltyGroupId") ? null : json.getInt("loyaltyGroupId");
        menus = json.getEntities("menus", Menu.class);
        pickupMessages = json.getStrings("pickupMessages");
        canRequestService = json.getBoolean("canRequestService");
        skipPendingStep = json.getBoolean("skipPendingStep");
        logoUrl = json.getString("logoUrl");
        bannerUrl = json.getString("bannerUrl");
    }
}
