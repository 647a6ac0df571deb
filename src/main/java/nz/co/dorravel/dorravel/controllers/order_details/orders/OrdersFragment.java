/*
 * Turns the inherited displayedOrderItems, grouped by user and then by order, into text for a
 * receipt printer in one of two layouts. Both layouts keep only orders that are in the given list,
 * have one of the given statuses, and contain at least one item of the requested print type. A
 * docket prints each surviving order on its own with its own total. A receipt merges the matching
 * items of all those orders into one list with a single total and its GST share. Text is appended
 * to the adapter in call order, so the order of the addText and addTextAlign calls is the printed
 * layout.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.util.Pair;

import com.epson.epos2.Epos2Exception;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nz.co.dorravel.dorravel.controllers.printing.PrintType;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;
import nz.co.dorravel.dorravel.model.users.User;
import nz.co.dorravel.dorravel.model.users.UserSession;
import nz.co.dorravel.dorravel.model.utility.ComparableDate;
import nz.co.dorravel.dorravel.model.utility.PrinterAdapter;
import nz.co.dorravel.dorravel.model.utility.Printing;

public class OrdersFragment extends BaseOrdersFragment {
    /**
     * ALL keeps every item without reading its menu item. FOOD and DRINKS split on the menu item's
     * isDrink flag, so for those types menuItem must not be null.
     */
    private boolean matches(OrderItem i, PrintType type) {
        return type == PrintType.ALL || (type == PrintType.FOOD && !i.menuItem.isDrink) || (type == PrintType.DRINKS && i.menuItem.isDrink);
    }

    private boolean matches(OrderItemQuantity i, PrintType type) {
        return matches(i.orderItem, type);
    }

    /**
     * Returns true as soon as one item matches; an empty list never matches, so an order with no
     * items is never printed.
     */
    private boolean matchesOrderItemQuantities(List<OrderItemQuantity> items, PrintType type) {
        for (OrderItemQuantity quantity : items) {
            if (matches(quantity, type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if at least one order in the group has both a matching item and an allowed status; both
     * must hold for the same order.
     */
    private boolean matchesOrders(List<Pair<Order, List<OrderItemQuantity>>> items, PrintType type, Set<OrderStatus> statuses) {
        for (Pair<Order, List<OrderItemQuantity>> pair : items) {
            boolean matchesOrderItems = matchesOrderItemQuantities(pair.second, type);
            boolean matchesStatus = statuses.contains(pair.first.status);

            if (matchesOrderItems && matchesStatus)
                return true;
        }

        return false;
    }

    private void generateDocket(PrintType type, Set<OrderStatus> statuses, List<Order> orders, User tableUser, PrinterAdapter adapter) throws Epos2Exception {
        float grandTotal = 0;
        int orderCount = 0;

        // Each entry pairs a user with that user's orders; the whole group is skipped when none of
        // its orders could print.
        for (Pair<User, List<Pair<Order, List<OrderItemQuantity>>>> pair : displayedOrderItems) {
            if (!matchesOrders(pair.second, type, statuses)) {
                continue;
            }

            // If specific user only print that user's orders
            if (tableUser != null && pair.first != tableUser) continue;

            for (Pair<Order, List<OrderItemQuantity>> orderPair : pair.second) {
                // The checks are repeated for each order, because a group can pass while some of
                // its orders would not.
                if (!orders.contains(orderPair.first)) continue;
                if (!statuses.contains(orderPair.first.status)) continue;
                if (!matchesOrderItemQuantities(orderPair.second, type)) continue;

                orderCount++;
                // Order Header
                String orderNumber = Integer.toString(orderPair.first.id);
                // The printed date is the time of printing, not when the order was created.
                String date = new ComparableDate().format("dd/MM/yyyy HH:mm");
                String userName = pair.first.getName(UserSession.getCurrent());
                String tableName = orderPair.first.tableLabel;

                List<Pair<String,String>> header = new ArrayList<>();
                header.add(new Pair<>("Order no. " + orderNumber, date));
                header.add(new Pair<>(userName, tableName));
                adapter.addText(Printing.formatText(header) + "\n");
                adapter.addText( "\n");

                float total = 0;

                List<Pair<String,String>> lines = new ArrayList<>();
                for (OrderItemQuantity item : orderPair.second) {
                    // Only items of the requested type are listed and added to the total, so a
                    // FOOD docket for a mixed order leaves out the drinks and their prices.
                    if (!matches(item, type)) continue;

                    float price = item.getQuantity() * item.orderItem.getPrice();

                    lines.add(new Pair<>(String.format(Locale.getDefault(), "%d x %s", item.getQuantity(), item.orderItem.menuItem.name),
                            String.format(Locale.getDefault(), "$%.2f", price)));

                    for (MenuOption option : item.orderItem.menuOptions) {
                        lines.add(new Pair<>("- " + option.name, ""));
                    }

                    // Option and comment lines have an empty right-hand column because they carry
                    // no price.
                    if (!item.orderItem.comment.equals("")) {
                        lines.add(new Pair<>(item.orderItem.comment, ""));
                    }

                    total += price;
                }

                adapter.addText(Printing.formatText(lines) + "\n");
                adapter.addTextAlign(PrinterAdapter.Align.RIGHT);
                adapter.addText("------\n");
                adapter.addText(String.format(Locale.getDefault(), "Order Total: $%.2f\n", total));
                adapter.addTextAlign(PrinterAdapter.Align.LEFT);
                adapter.addText( "\n");

                if (!orderPair.first.comment.equals("")) {
                    adapter.addText( "Order comment:\n");
                    adapter.addText( orderPair.first.comment + "\n");
                    adapter.addText( "\n");
                }

                grandTotal += total;
            }
        }

        // The grand total is printed only when two or more orders were printed; with a single
        // order it would equal that order's total.
        if (orderCount > 1) {
            adapter.addTextAlign(PrinterAdapter.Align.RIGHT);
            adapter.addText("------\n");
            adapter.addText(String.format(Locale.getDefault(), "Total: $%.2f\n", grandTotal));
            adapter.addTextAlign(PrinterAdapter.Align.LEFT);
            adapter.addText( "\n");
        }
    }

    private void generateReceipt(PrintType type, Set<OrderStatus> statuses, List<Order> orders, User tableUser, PrinterAdapter adapter) throws Epos2Exception {
        // Gathers the individual items behind each matching entry across every selected order, so
        // that combine can regroup them below.
        List<OrderItem> items = new ArrayList<>();
        for (Pair<User, List<Pair<Order, List<OrderItemQuantity>>>> pair : displayedOrderItems) {
            if (!matchesOrders(pair.second, type, statuses)) {
                continue;
            }

            // If specific user only print that user's orders
            if (tableUser != null && pair.first != tableUser) continue;

            for (Pair<Order, List<OrderItemQuantity>> orderPair : pair.second) {
                if (!orders.contains(orderPair.first)) continue;
                if (!statuses.contains(orderPair.first.status)) continue;
                if (!matchesOrderItemQuantities(orderPair.second, type)) continue;

                for (OrderItemQuantity item : orderPair.second) {
                    if (!matches(item, type)) continue;

                    items.addAll(item.associated);
                }
            }
        }

        List<OrderItemQuantity> orderItemQuantities = combine(items, true);
        float total = 0;
        // The rate is shown as a rounded whole percentage, e.g. a rate of 0.15 gives "15".
        String percent = Integer.toString(Math.round(GST_AMOUNT * 100));

        List<Pair<String,String>> header = new ArrayList<>();
        String date = new ComparableDate().format("dd/MM/yyyy HH:mm");
        // Only the first order's table label is printed, and an empty orders list makes get(0)
        // throw.
        String tableName = orders.get(0).tableLabel;
        header.add(new Pair<>(tableName, date));

        // Every order in the list gets a header line, even one with no matching items, and each of
        // these orders must have a non-null user.
        for (Order o : orders) {
            header.add(new Pair<>("Order no. " + o.id, o.user.getName(UserSession.getCurrent())));
        }

        adapter.addText(Printing.formatText(header) + "\n");
        adapter.addText( "\n");

        List<Pair<String,String>> lines = new ArrayList<>();
        // Unlike the docket, receipt lines leave out item comments and order comments.
        for (OrderItemQuantity item : orderItemQuantities) {
            float price = item.getQuantity() * item.orderItem.getPrice();

            lines.add(new Pair<>(String.format(Locale.getDefault(), "%d x %s", item.getQuantity(), item.orderItem.menuItem.name),
                    String.format(Locale.getDefault(), "$%.2f", price)));

            for (MenuOption option : item.orderItem.menuOptions) {
                lines.add(new Pair<>("- " + option.name, ""));
            }

            total += price;
        }

        adapter.addText(Printing.formatText(lines) + "\n");
        adapter.addTextAlign(PrinterAdapter.Align.RIGHT);
        adapter.addText("------\n");
        adapter.addText(String.format(Locale.getDefault(), "$%.2f\n", total));
        adapter.addTextAlign(PrinterAdapter.Align.LEFT);
        adapter.addText( "\n");
        // "%%" prints a literal percent sign, e.g. a $23.00 total prints "Includes GST (15%) of
        // $3.00": the GST inside a total that includes it is 15/115 of it.
        adapter.addText(String.format(
                Locale.getDefault(), "Includes GST (" + percent + "%%) of $%.2f\n",
                total * GST_AMOUNT / (1 + GST_AMOUNT)));
        adapter.addText( "\n");
    }

    /**
     * isReceipt picks the layout. type, statuses, orders and tableUser filter the same way in both
     * layouts, and a null tableUser prints every user's orders.
     */
    public void generatePrinterCommands(PrintType type, Set<OrderStatus> statuses, List<Order> orders, User tableUser,
                                        PrinterAdapter adapter, boolean isReceipt) throws Epos2Exception {
        if (isReceipt) {
            generateReceipt(type, statuses, orders, tableUser, adapter);
        } else {
            generateDocket(type, statuses, orders, tableUser, adapter);
        }
    }
}
