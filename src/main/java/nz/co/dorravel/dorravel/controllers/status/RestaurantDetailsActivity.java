/*
 * Shows a restaurant's phone, email and address, taken from the Restaurant passed as a
 * serializable extra under RESTAURANT. Tapping the phone opens an SMS view for the number with its
 * formatting removed. Tapping the email opens a mailto view. Both hand off to whichever app
 * handles the intent.
 */
package nz.co.dorravel.dorravel.controllers.status;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;

public class RestaurantDetailsActivity extends AppCompatActivity {
    /**
     * Extra key under which callers, such as the status screen's info icon, put the Restaurant to
     * show.
     */
    public static final String RESTAURANT = "restaurant";

    private Restaurant restaurant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_restaurant_details_activity);

        // The extra must be present, because the label and tap code below read its fields without
        // a null check.
        restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
        TextView phoneLabel = findViewById(R.id.phone_label);
        TextView emailLabel = findViewById(R.id.email_label);
        TextView addressLabel = findViewById(R.id.address_label);

        phoneLabel.setText(restaurant.phone);
        emailLabel.setText(restaurant.email);
        addressLabel.setText(restaurant.address);

        phoneLabel.setOnClickListener(view -> phoneTap());
        emailLabel.setOnClickListener(view -> emailTap());
    }

    private void phoneTap() {
        // Keeps digits and the plus, so "+64 (9) 123-4567" becomes "+6491234567".
        String stripped = restaurant.phone.replaceAll("[^\\d+]", "");
        // The "sms" scheme, with the stripped number as its part, asks for a messaging view rather
        // than a dialler.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", stripped, null));
        startActivity(intent);
    }

    private void emailTap() {
        // The address goes into the mailto part as it is, so the mail app opens a draft addressed
        // to it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("mailto", restaurant.email, null));
        startActivity(intent);
    }
}
