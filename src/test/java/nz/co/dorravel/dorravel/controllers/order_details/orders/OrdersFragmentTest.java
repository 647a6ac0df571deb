/*
 * Runs the orders fragment's printer output against the seed table and checks which text each
 * choice produces. setUp signs in as staff, loads table 2, opens the table screen for its first
 * order and hands the fragment all of the table's orders. print feeds generatePrinterCommands a
 * type, a set of statuses, the orders, an optional user and the receipt flag, and collects the
 * text through a stub adapter. docket then strips that text down to the lines the assertions
 * compare.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import static nz.co.dorravel.dorravel.TestSupport.*;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.PREPARING;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.SERVED;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.printing.PrintType;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.User;
import nz.co.dorravel.dorravel.model.utility.PrinterAdapter;

/**
 * Which orders and items each docket takes, on seed table 2: order 3, Bob's, preparing, a burger
 * with salad and a flat white; order 4, Alice's, served, a flat white.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersFragmentTest {
    private OrdersFragment fragment;
    private List<Order> orders;

    @Before
    public void setUp() throws Exception {
        reset();
        // orders.get(0) is Bob's order 3 and orders.get(1) is Alice's order 4; the subList and
        // user cases below rely on this.
        orders = await(RestaurantTable.get("table2", signIn(STAFF))).orders;
        // A screen for one order fetches nothing more; the fragment then gets the table's orders.
        fragment = (OrdersFragment) Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("order", orders.get(0))).setup().get()
                .getSupportFragmentManager().findFragmentById(R.id.orders_fragment);
        fragment.setOrders(orders);
    }

    @Test
    public void docketsTakeTheMatchingOrdersAndItems() throws Exception {
        // Only order 3 has food. With one order there is no grand "Total:" line, unlike the
        // two-order drinks docket.
        assertEquals("Order no. 3|1 x Burger $22.00|- Salad", docket(PrintType.FOOD, orders, null, PREPARING, SERVED));
        // Both orders have a flat white; Alice's order 4 prints before Bob's order 3, and the
        // grand total is 4.50 + 4.50 = 9.00.
        assertEquals("Order no. 4|1 x Flat white $4.50|Order no. 3|1 x Flat white $4.50|Total: $9.00",
                docket(PrintType.DRINKS, orders, null, PREPARING, SERVED));
        // With only SERVED allowed, order 3, which is preparing, drops out.
        assertEquals("Order no. 4|1 x Flat white $4.50", docket(PrintType.ALL, orders, null, SERVED));
        // Passing only the sublist leaves order 4, even though both statuses are allowed.
        assertEquals("Order no. 4|1 x Flat white $4.50",
                docket(PrintType.ALL, orders.subList(1, 2), null, PREPARING, SERVED));
        // Passing Alice's user keeps only her order 4.
        assertEquals("Order no. 4|1 x Flat white $4.50", docket(PrintType.DRINKS, orders, orders.get(1).user, PREPARING, SERVED));
    }

    @Test
    public void receiptMergesTheMatchingItemsOfTheOrders() throws Exception {
        String receipt = print(PrintType.DRINKS, orders, null, true, PREPARING, SERVED).replaceAll(" +", " ");
        // The receipt lists both order headers, then merges the two flat whites into one line, 2 x
        // $4.50 = $9.00. The GST included in $9.00 at 15% is 9.00 × 15 / 115 ≈ 1.17.
        assertTrue(receipt, receipt.endsWith("\nOrder no. 3 Bob Guest\nOrder no. 4 Alice Guest\n\n"
                + "2 x Flat white $9.00\n------\n$9.00\n\nIncludes GST (15%) of $1.17\n\n"));
    }

    /** The docket's order, item, option and grand total lines, without layout spaces. */
    private String docket(PrintType type, List<Order> orders, User user, OrderStatus... statuses) throws Exception {
        List<String> lines = new ArrayList<>();
        for (String line : print(type, orders, user, false, statuses).split("\n")) {
            // Trims the line and collapses runs of spaces, so layout padding does not affect the
            // comparison.
            line = line.trim().replaceAll(" +", " ");
            // Keeps order headers, "N x" item lines, "- " option lines and the grand "Total:"
            // line. "Order Total:" lines fail because matches needs the whole line to fit one
            // alternative.
            if (line.matches("Order no\\. \\d+ .*|\\d+ x .*|- .*|Total: .*")) {
                // Cuts a header to its first 11 characters, for example "Order no. 3", dropping
                // the rest of that line.
                lines.add(line.startsWith("Order") ? line.substring(0, 11) : line);
            }
        }
        return String.join("|", lines);
    }

    private String print(PrintType type, List<Order> orders, User user, boolean receipt, OrderStatus... statuses) throws Exception {
        StringBuilder text = new StringBuilder();
        // The statuses go in as a set. The adapter keeps all added text and ignores alignment, so
        // only the text is compared.
        fragment.generatePrinterCommands(type, new HashSet<>(Arrays.asList(statuses)), orders, user, new PrinterAdapter() {
            @Override
            public void addText(String added) {
                text.append(added);
            }

            @Override
            public void addTextAlign(Align align) {
            }
        }, receipt);
        return text.toString();
    }
}
