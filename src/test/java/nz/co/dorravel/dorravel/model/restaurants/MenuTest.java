package nz.co.dorravel.dorravel.model.restaurants;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

import nz.co.dorravel.dorravel.model.core.Entity.MappableJsonObject;

public class MenuTest {

    /** Whether a menu from now + from to now + to minutes, times of day in zone, is open now. */
    private static boolean open(String zone, int from, int to) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        long now = System.currentTimeMillis();
        String json = new JSONObject().put("timezone", zone).put("from", format.format(new Date(now + from * 60000L)))
                .put("to", format.format(new Date(now + to * 60000L))).toString();
        Constructor<MappableJsonObject> mappable = MappableJsonObject.class.getDeclaredConstructor(String.class);
        mappable.setAccessible(true);
        Menu menu = new Menu();
        menu.mapping(mappable.newInstance(json));
        return menu.isAvailable();
    }

    @Test
    public void availabilityFollowsTheMenusTimeZoneAcrossMidnight() throws Exception {
        // A zone far from this machine's, where now is another time of day.
        String zone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) > 0 ? "America/Los_Angeles" : "Pacific/Kiritimati";
        assertTrue(open(zone, -60, 60));
        assertFalse(open(zone, 60, 120));
        // From after to: the menu runs past midnight.
        assertTrue(open(zone, -60, -120));
        assertFalse(open(zone, 60, -60));
    }
}
