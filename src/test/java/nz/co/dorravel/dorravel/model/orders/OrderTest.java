package nz.co.dorravel.dorravel.model.orders;

import static org.junit.Assert.*;
import static nz.co.dorravel.dorravel.TestSupport.*;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.model.loyalty.LoyaltyGroup;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    @Test
    public void totalIsItemsWithOptionsPlusFeeLessRewards() throws Exception {
        reset();
        UserSession session = signIn(GUEST);
        // Free burger, $5 off, free flat white, in that order.
        List<Reward> rewards = await(Reward.get(await(LoyaltyGroup.get(session)).get(0), session));
        Order order = newOrder(session, "table1");
        OrderItem burger = order.orderItems.get(0);
        burger.menuOptions.add(burger.menuItem.menuOptionGroups.get(0).options.get(0));
        order.feePrice = 1;
        assertEquals(18.5f + 4 + 1, order.getTotal(), 0.001);

        // The free burger pays for the burger but not its fries; there is no flat white to pay for.
        order.rewards = rewards.subList(0, 3);
        assertEquals(4 + 1 - 5, order.getTotal(), 0.001);
    }
}
