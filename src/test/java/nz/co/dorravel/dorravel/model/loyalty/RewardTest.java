/*
 * Checks how loyalty rewards price an order, starting from a reset and a GUEST sign-in. A reward
 * tied to a menu item finds that item in the order and discounts it. The amount reward has no item
 * and discounts its fixed sum.
 */
package nz.co.dorravel.dorravel.model.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.restaurants.MenuItem;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Builds an order line for a menu item with no options chosen.
     */
    private static OrderItem item(MenuItem menuItem) {
        OrderItem item = new OrderItem();
        item.menuItem = menuItem;
        return item;
    }

    @Test
    public void itemRewardPaysForItsItemAndOthersTakeTheirAmount() {
        UserSession session = TestSupport.signIn(TestSupport.GUEST);
        // Takes the rewards of the first loyalty group returned. The test relies on the free
        // burger coming first and $5 off second.
        List<Reward> rewards = TestSupport.await(Reward.get(TestSupport.await(LoyaltyGroup.get(session)).get(0), session));
        Reward freeBurger = rewards.get(0);
        Reward fiveOff = rewards.get(1);
        // The first menu at table1. Index 0 is the burger, whose first option group supplies the
        // option added below.
        List<MenuItem> items = TestSupport.await(Restaurant.get("table1", session)).menus.get(0).menuItems;
        Order order = new Order();
        order.orderItems.add(item(items.get(1)));
        // With only the second menu item in the order, the item reward has nothing to pay for, so
        // its discount is zero.
        assertNull(freeBurger.getAssociatedItem(order));
        assertEquals(0, freeBurger.getDiscount(order), 0);

        // The burger with fries: the reward pays the burger's price, not the side.
        OrderItem burger = item(items.get(0));
        burger.menuOptions.add(items.get(0).menuOptionGroups.get(0).options.get(0));
        order.orderItems.add(burger);
        // assertSame requires the order's own OrderItem instance back, not an equal copy.
        assertSame(burger, freeBurger.getAssociatedItem(order));
        assertEquals(18.5, freeBurger.getDiscount(order), 0.001);
        assertNull(fiveOff.getAssociatedItem(order));
        // The amount reward is tied to no item, so getAssociatedItem stays null, yet the discount
        // is the full 5.
        assertEquals(5, fiveOff.getDiscount(order), 0.001);
    }
}
