/*
 * Checks that server data maps into a Restaurant and a RestaurantTable. For the pick-up restaurant
 * it covers type, fee, messages, skipping the pending step and no loyalty group. For the table it
 * covers order status, comment and dates.
 */
package nz.co.dorravel.dorravel.model.restaurants;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RestaurantTest {

    @Test
    public void restaurantAndTableMapFromTheServer() throws Exception {
        reset();
        Restaurant takeaway = await(Restaurant.get("pickup1", signIn(GUEST)));
        assertEquals(Restaurant.RestaurantType.PICK_UP, takeaway.type);
        assertEquals(1.0f, takeaway.feePrice, 0);
        assertEquals("Your order will be 10 more minutes", takeaway.pickupMessages.get(1));
        assertTrue(takeaway.willSkipPendingStep());
        assertNull(takeaway.loyaltyGroupId);

        // Reuses the session made by the sign-in above, through UserSession.getCurrent.
        RestaurantTable table = await(RestaurantTable.get("table2", UserSession.getCurrent()));
        Order birthday = table.orders.get(0);
        assertEquals(OrderStatus.PREPARING, birthday.status);
        assertEquals("Birthday", birthday.comment);
        // An order still PREPARING has no finished date.
        assertNull(birthday.finishedDate);
        // Ordered an hour ago and served 15 minutes later, give or take a minute.
        Order served = table.orders.get(1);
        assertEquals(System.currentTimeMillis() - 3600000, served.creationDate.getTime(), 60000);
        // The 15-minute gap is finished minus creation, so it holds whatever the absolute times
        // are.
        assertEquals(15 * 60000, served.finishedDate.getTime() - served.creationDate.getTime(), 60000);
    }
}
