/*
 * Checks a staff view of table1. It covers the status summary over chosen order statuses, sending
 * a status change to a subset of orders, and keeping order object identity across downloads. It
 * also checks that a failed send still ends the updating state. Each test resets shared state and
 * signs in as STAFF first.
 */
package nz.co.dorravel.dorravel.model.restaurants;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RestaurantTableTest {
    private UserSession session;
    private RestaurantTable table;

    @Before
    public void setUp() throws Exception {
        reset();
        session = signIn(STAFF);
        // Orders 1 pending and 2 waiting.
        table = await(RestaurantTable.get("table1", session));
    }

    @Test
    public void statusIsTheLeastAdvancedInTheSetAndOnlyThoseAreSet() {
        // With no set, the least advanced status is PENDING. Limited to WAITING and SERVED, the
        // pending order drops out, giving WAITING. No order is PREPARING or SERVED, and PENDING
        // comes back then.
        assertEquals(PENDING, table.getStatus());
        assertEquals(WAITING, table.getStatus(EnumSet.of(WAITING, SERVED)));
        assertEquals(PENDING, table.getStatus(EnumSet.of(PREPARING, SERVED)));

        // Only orders now WAITING are sent as SERVED. updating is true while the send is in flight
        // and false once it completes.
        Promise<RestaurantTable> sent = table.setStatus(SERVED, EnumSet.of(WAITING));
        assertTrue(table.updating);
        await(sent);
        assertFalse(table.updating);
        // The result is discarded: the checks read the existing table, which this reload is
        // expected to update in place.
        await(RestaurantTable.get("table1", session));
        assertEquals(PENDING, table.orders.get(0).status);
        assertEquals(SERVED, table.orders.get(1).status);
    }

    @Test
    public void downloadsKeepMappingIntoTheSameOrder() {
        Order order = sendOrder(session, "table1");
        // The download maps into the cached order and boxes its id anew.
        await(RestaurantTable.get("table1", session));
        // A collection between the two downloads makes the test fail if the cache drops the order
        // while the test still holds it. Index 2 is the sent order, after the two seeded ones.
        System.gc();
        assertSame(order, await(RestaurantTable.get("table1", session)).orders.get(2));
    }

    @Test
    public void failedSendRejectsAndEndsUpdating() throws Exception {
        // Resetting the server forgets the STAFF session, so the send fails with the
        // expired-session message. updating must still be cleared.
        SERVER.reset();
        assertEquals("Your session has expired, please sign in again", awaitError(table.setStatus(SERVED)));
        assertFalse(table.updating);
    }
}
