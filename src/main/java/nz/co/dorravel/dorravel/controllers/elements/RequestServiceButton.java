package nz.co.dorravel.dorravel.controllers.elements;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.button.MaterialButton;

import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;

/**
 * Requests service for a table, or cancels the open request. It stays disabled until the first
 * check for its token answers, and is kept up to date by the service subscription.
 */
public class RequestServiceButton extends MaterialButton implements Subscription.ServiceSubscriber {
    private static final String REQUEST_TEXT = "Request service";
    private static final String CANCEL_TEXT = "Cancel request";

    private String token;
    private boolean available = false;

    public RequestServiceButton(Context context) {
        super(context);
        this.setOnClickListener(v -> this.pressed());
    }

    public RequestServiceButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnClickListener(v -> this.pressed());
    }

    public RequestServiceButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnClickListener(v -> this.pressed());
    }

    public void setToken(String token) {
        this.token = token;
        this.setText(REQUEST_TEXT);
        this.setEnabled(false);

        Subscription.getCurrent().subscribe(this, token);
        this.check();
    }

    private void check() {
        RestaurantTable.checkService(this.token).then(this::serviceUpdated);
    }

    private void pressed() {
        this.setEnabled(false);

        // available means no request is open, so a tap opens one; otherwise it cancels it.
        (this.available ? RestaurantTable.requestService(this.token) : RestaurantTable.cancelService(this.token))
                .then(nil -> this.check())
                .catchError(error -> this.setEnabled(true));
    }

    @Override
    public void serviceUpdated(boolean available) {
        this.available = available;
        this.setText(available ? REQUEST_TEXT : CANCEL_TEXT);
        this.setEnabled(true);
    }

    @Override
    public void entitiesUpdated() {
    }
}
