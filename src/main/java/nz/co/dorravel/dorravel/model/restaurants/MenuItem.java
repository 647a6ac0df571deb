/*
 * Holds one menu item as mapped from the server's JSON, including its option groups, and fetches
 * pictures from URLs relative to BASE_URL; Restaurant reuses the static fetch for its logo and
 * banner.
 */
package nz.co.dorravel.dorravel.model.restaurants;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;

public class MenuItem extends Entity {

    public String name;
    public float price;
    public boolean isDrink;
    public String imageUrl;
    public String description = "";
    public List<MenuOptionGroup> menuOptionGroups = new ArrayList<>();

    public Promise<Bitmap> downloadImage() {
        return downloadImage(imageUrl);
    }

    /**
     * Fetches an image by its URL relative to BASE_URL.
     */
    static Promise<Bitmap> downloadImage(String url) {
        return new Promise<>(new Promise.PromiseAction<Bitmap>() {
            @Override
            public void run() {
                // The two-argument URL resolves url against BASE_URL, so an absolute url replaces
                // the base; try-with-resources closes the stream after decoding, or on an
                // IOException, which rejects the promise.
                try (InputStream stream = new URL(new URL(BASE_URL), url).openStream()) {
                    // BitmapFactory returns null for data it cannot decode, so such an answer
                    // resolves with null rather than rejecting.
                    resolve(BitmapFactory.decodeStream(stream));
                } catch (IOException e) {
                    reject(e);
                }
            }
        });
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        name = json.getString("name");
        price = json.getFloat("price");
        isDrink = json.getBoolean("isDrink");
        imageUrl = json.getString("imageUrl");
        // A JSON null becomes "", so description is never null after mapping.
        description = json.isNull("description") ? "" : json.getString("description");
        menuOptionGroups = json.getEntities("menuOptionGroups", MenuOptionGroup.class);
    }
}
