package nz.co.dorravel.dorravel.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Notifications for staff.
 */
public class MessagingService {

    /**
     * The channel id is the package name plus ".restaurant". Creating an existing channel again
     * changes nothing.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createRestaurantChannel(String packageName, NotificationManager notificationManager) {
        NotificationChannel channel = new NotificationChannel(packageName + ".restaurant", "Restaurant", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("New orders and service requests");
        notificationManager.createNotificationChannel(channel);
    }
}
