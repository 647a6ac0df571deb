package nz.co.dorravel.dorravel.model.orders;

import nz.co.dorravel.dorravel.R;

/**
 * In order of progress. raw is the API word, also shown to guests.
 */
public enum OrderStatus {
    LOCAL("local", "Not sent yet", R.drawable.order_status_local),
    PENDING("pending", "Pending", R.drawable.order_status_pending),
    WAITING("waiting", "Waiting to be prepared", R.drawable.order_status_waiting),
    PREPARING("preparing", "Preparing", R.drawable.order_status_preparing),
    SERVED("served", "Served", R.drawable.order_status_served);

    public String raw;
    public String message;
    public int icon;

    OrderStatus(String raw, String message, int icon) {
        this.raw = raw;
        this.message = message;
        this.icon = icon;
    }

    /**
     * The statuses staff can pick; LOCAL is never sent.
     */
    public static OrderStatus[] displayedValues() {
        return new OrderStatus[]{PENDING, WAITING, PREPARING, SERVED};
    }
}
