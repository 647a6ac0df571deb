/*
 * Drives the printing options screen from the table screen and reads what reaches a printer: a
 * loopback ServerSocket named as the "Kitchen" target through the printer.targets system property.
 * A test loads a seed table as staff with table(), opens the options with open() and waits for the
 * printer search with found(). send() presses Print and hands the result to the table screen,
 * which then prints. received() accepts one connection and returns its text, and plain() and
 * summary() reduce it to comparable strings. tableScreen, table and options hold the current
 * screens between these steps.
 */
package nz.co.dorravel.dorravel.controllers.printing;

import static nz.co.dorravel.dorravel.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.order_details.orders.SubtotalCell;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;
import nz.co.dorravel.dorravel.model.utility.Printing;

/**
 * Print on the table screen (seed table 1: Bob's pending flat white, Alice's waiting burger) and
 * what the printer, a local listener, receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintingActivityTest {
    private ServerSocket printer;
    private ActivityController<TableActivity> tableScreen;
    private TableActivity table;
    private ActivityController<PrintingActivity> options;

    @Before
    public void setUp() throws Exception {
        reset();
        printer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // accept gives up after ten seconds, so a job that never connects fails the test instead
        // of hanging it.
        printer.setSoTimeout(10000);
        // The screen builds its printer list from this property, as printOffersTheTablesOrders
        // shows by clearing it and setting it again.
        System.setProperty("printer.targets", "Kitchen=TCP:127.0.0.1:" + printer.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        // Every test opens an options screen, so options is set by the time this runs.
        options.pause();
        printer.close();
    }

    @Test
    public void printOffersTheTablesOrders() {
        // With no targets no printer is found, and Print stays disabled.
        System.setProperty("printer.targets", "");
        PrintingActivity p = open(table("table1"));
        View print = p.findViewById(R.id.print_button);
        assertFalse(print.isEnabled());
        System.setProperty("printer.targets", "Kitchen=TCP:127.0.0.1:" + printer.getLocalPort());
        // Pausing and resuming the screen makes it search again, and this time it finds Kitchen.
        options.pause().resume();
        found(p);
        // "*" marks a selected row: Kitchen and All are preselected, and of the table's two
        // statuses only "Waiting to be prepared" is.
        assertEquals("Kitchen*", rows(p, R.id.printers_table));
        assertEquals("All* Food Drinks", rows(p, R.id.types_table));
        assertEquals("Pending Waiting to be prepared*", rows(p, R.id.statuses_table));
        assertEquals("2", ((EditText) p.findViewById(R.id.copies_field)).getText().toString());
        assertTrue(print.isEnabled());
        // Deselecting the only chosen status leaves none and disables Print; choosing Pending
        // enables it again.
        click(p, R.id.statuses_table, 1);
        assertFalse(print.isEnabled());
        click(p, R.id.statuses_table, 0);
        assertTrue(print.isEnabled());

        // In this narrow layout each tab shows its own pane and hides the others.
        p.findViewById(R.id.types_tab_item).performClick();
        assertTrue(p.findViewById(R.id.types_table).isShown());
        assertFalse(p.findViewById(R.id.printers_table).isShown());
        p.findViewById(R.id.print_tab_item).performClick();
        assertTrue(print.isShown());
        assertFalse(p.findViewById(R.id.types_table).isShown());
        p.findViewById(R.id.statuses_tab_item).performClick();
        assertTrue(p.findViewById(R.id.statuses_table).isShown());
        assertFalse(print.isShown());
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void wideLayoutShowsEveryPane() {
        PrintingActivity p = options("table2");
        // The wide layout has no tabs.
        assertNull(p.findViewById(R.id.tabs));
        // Table 2's statuses start with none selected, so Print stays off until Served is chosen.
        assertEquals("Preparing Served", rows(p, R.id.statuses_table));
        assertFalse(p.findViewById(R.id.print_button).isEnabled());
        click(p, R.id.statuses_table, 1);
        assertTrue(p.findViewById(R.id.print_button).isEnabled());
        for (int id : new int[]{R.id.printers_table, R.id.types_table, R.id.statuses_table, R.id.print_button}) {
            assertTrue(p.findViewById(id).isShown());
        }
    }

    @Test
    public void printerReceivesTheDocketAndWaitingOrdersArePreparing() throws Exception {
        PrintingActivity p = options("table1");
        // Adds Pending to the preselected Waiting, so both of table 1's orders print in one copy,
        // with waiting orders marked preparing.
        click(p, R.id.statuses_table, 0);
        set(p, "1", R.id.mark_preparing_checkbox);
        send(p);
        // Alice's order 2 comes first, a $22.50 burger with Fries and a comment, then Bob's order
        // 1; the grand total is 22.50 + 4.50 = 27.00.
        assertEquals(String.join("\n", "H a r b o u r C a f e", "",
                "Order no. 2 D", "Alice Guest Table 1", "", "1 x Burger $22.50", "- Fries", "No pickles",
                "------", "Order Total: $22.50", "",
                "Order no. 1 D", "Bob Guest Table 1", "", "1 x Flat white $4.50", "------", "Order Total: $4.50", "",
                "------", "Total: $27.00", "", ""), plain(received()));
        // The waiting order 2 becomes preparing and Bob's pending order 1 keeps its status; the
        // change reaches the server asynchronously.
        waitFor("order 2 preparing", () -> statusesOnServer().equals("1 pending 2 preparing "));
    }

    @Test
    public void receiptEndsWithGstAndContacts() throws Exception {
        // Only Waiting is selected, so the receipt holds Alice's burger alone; the GST included at
        // 15% is 22.50 × 15 / 115 ≈ 2.93.
        PrintingActivity p = options("table1");
        set(p, "1", R.id.receipt_checkbox);
        send(p);
        String receipt = plain(received());
        assertTrue(receipt, receipt.startsWith("H a r b o u r C a f e\n1 Quay Street, Auckland\n"));
        assertTrue(receipt, receipt.endsWith("\n1 x Burger $22.50\n- Fries\n------\n$22.50\n\nIncludes GST (15%) of $2.93\n\n"
                + "GST no. 123-456-789\nTel: 09 555 0100\nEmail: cafe@example.com\n"));
    }

    @Test
    public void tableScreenRecreatedWhileChoosingStillPrints() throws Exception {
        PrintingActivity p = options("table1");
        // Rebuilds the table screen while the options screen is open and stores the new instance
        // in table, so send delivers the result to it.
        table = tableScreen.recreate().get();
        send(p);
        // With the default 2 copies, Alice's food docket arrives twice.
        assertEquals("Af|Af", summary(received()));
    }

    @Test
    public void separateUsersTypesAndCopies() throws Exception {
        PrintingActivity p = options("table1");
        click(p, R.id.statuses_table, 0);
        set(p, "2", R.id.separate_users_checkbox);
        send(p);
        // Separate users with 2 copies sends, for each copy, Alice's food docket and then Bob's
        // drink docket.
        assertEquals("Af|Bd|Af|Bd", summary(received()));

        // A second options screen opens from the table's own Print button; open pauses the first
        // one.
        p = found(open(tablePrint()));
        click(p, R.id.statuses_table, 0);
        set(p, "1", R.id.separate_types_checkbox);
        send(p);
        // Separate types in one copy sends the drink docket, Bob's, before the food docket,
        // Alice's.
        assertEquals("Bd|Af", summary(received()));
    }

    /**
     * The tall screen qualifier lets both subtotal rows be laid out as list children.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    public void subtotalPrintsOneUserAndPrintButtonsWaitForTheJob() throws Exception {
        table("table1");
        waitFor("the subtotal rows", () -> subtotals().size() == 2);
        List<View> subtotals = subtotals();
        // Print on the first subtotal row opens the options with only Food selected; that row is
        // Alice's burger order.
        PrintingActivity p = found(open(subtotals.get(0)));
        assertEquals("Food*", rows(p, R.id.types_table));
        send(p);
        // While the job runs, the screen's own Print button reads "Printing" and is disabled.
        assertEquals("Printing", tablePrint().getText().toString());
        assertFalse(tablePrint().isEnabled());
        // One task at a time: the rows hear the job start before they can hear it end.
        while (subtotals.get(0).isEnabled() && Printing.isPrinting()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(Printing.isPrinting());
        for (View button : subtotals) {
            assertFalse(button.isEnabled());
        }
        // received waits for the job to end, after which every button is enabled again.
        assertEquals("Af|Af", summary(received()));
        for (View button : subtotals) {
            assertTrue(button.isEnabled());
        }
        assertEquals("Print", tablePrint().getText().toString());
        assertTrue(tablePrint().isEnabled());
    }

    @Test
    public void refusedConnectionShowsTheError() throws Exception {
        // With the socket closed the connection is refused, and the error dialog names the target.
        printer.close();
        send(options("table1"));
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Could not connect to the printer at TCP:127.0.0.1:" + printer.getLocalPort(),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private Button table(String token) {
        // Signs in as staff, loads the table by token and keeps both the controller and the
        // activity for later steps.
        RestaurantTable t = await(RestaurantTable.get(token, signIn(STAFF)));
        tableScreen = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("table", t)).setup();
        table = tableScreen.get();
        // The table screen's Print button becomes enabled once the restaurant has loaded.
        waitFor("the restaurant", () -> tablePrint().isEnabled());
        return tablePrint();
    }

    /** The screen's own Print button; the subtotal rows' buttons share its id. */
    private Button tablePrint() {
        // Searching from the add button's parent finds the screen's own button, not a subtotal
        // row's.
        return ((View) table.findViewById(R.id.add_button).getParent()).findViewById(R.id.print_button);
    }

    /**
     * Collects the Print buttons of those subtotal rows that are currently laid out as list
     * children.
     */
    private List<View> subtotals() {
        ListView list = table.findViewById(R.id.order_items_table);
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof SubtotalCell) {
                buttons.add(list.getChildAt(i).findViewById(R.id.print_button));
            }
        }
        return buttons;
    }

    private PrintingActivity open(View button) {
        // Pauses any earlier options screen before the next one opens.
        if (options != null) {
            options.pause();
        }
        button.performClick();
        // Builds the options screen from the intent the table screen started.
        options = Robolectric.buildActivity(PrintingActivity.class, nextStarted(table)).setup();
        return options.get();
    }

    private PrintingActivity options(String token) {
        return found(open(table(token)));
    }

    private static PrintingActivity found(PrintingActivity p) {
        View searching = p.findViewById(R.id.searching_message);
        // The searching message hides once the printer search has finished.
        waitFor("a printer", () -> !searching.isShown());
        return p;
    }

    /** Presses Print and hands the options to the table screen, as returning to it does. */
    private void send(PrintingActivity p) {
        p.findViewById(R.id.print_button).performClick();
        // Gives the table screen the options screen's own intent, result code and result data, as
        // returning from that screen would.
        shadowOf(table).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    private String received() throws Exception {
        // accept waits up to the socket timeout, and readAllBytes reads until the app closes the
        // connection.
        try (Socket socket = printer.accept()) {
            String text = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The job counts as running until the app finishes its side, so this waits for that
            // too.
            waitFor("the job to end", () -> !Printing.isPrinting());
            return text;
        }
    }

    /** The text without its layout spaces, the date as "D". */
    private static String plain(String text) {
        // Turns a date of form dd/dd/dddd with a dd:dd time into "D", collapses runs of spaces,
        // then uses (?m) so ^ and $ strip a single space at the start or end of every line.
        return text.replaceAll("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d", "D").replaceAll(" +", " ").replaceAll("(?m)^ | $", "");
    }

    /** Per docket, between cuts: A and B for Alice's and Bob's orders, f and d for food and drink. */
    private static String summary(String text) {
        List<String> dockets = new ArrayList<>();
        // Splits at each cut marker; for example, a docket holding Bob's order and a flat white
        // gives "Bd".
        for (String docket : text.split("----- cut -----\n")) {
            dockets.add((docket.contains("Alice") ? "A" : "") + (docket.contains("Bob") ? "B" : "")
                    + (docket.contains("Burger") ? "f" : "") + (docket.contains("Flat white") ? "d" : ""));
        }
        return String.join("|", dockets);
    }

    private static String statusesOnServer() {
        StringBuilder statuses = new StringBuilder();
        for (Order order : await(RestaurantTable.get("table1", UserSession.getCurrent())).orders) {
            // Lists each order's id and its raw status text, each followed by a space.
            statuses.append(order.id).append(' ').append(order.status.raw).append(' ');
        }
        return statuses.toString();
    }

    /** Each row's label, "*" when it is selected. */
    private static String rows(PrintingActivity p, int id) {
        ListView list = p.findViewById(id);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no view to reuse builds a fresh cell for every row, including rows that
            // are not on screen.
            ViewGroup cell = (ViewGroup) list.getAdapter().getView(i, null, list);
            int n = cell.getChildCount();
            // The second-to-last child is the row's label, and the last is its selection mark,
            // shown as "*" when visible.
            rows.append(i > 0 ? " " : "").append(((TextView) cell.getChildAt(n - 2)).getText())
                    .append(cell.getChildAt(n - 1).getVisibility() == View.VISIBLE ? "*" : "");
        }
        return rows.toString();
    }

    /** Sets the copies and checks the boxes. */
    private static void set(PrintingActivity p, String copies, int... boxes) {
        ((EditText) p.findViewById(R.id.copies_field)).setText(copies);
        // Sets the copies first, then checks each given box.
        for (int box : boxes) {
            ((CheckBox) p.findViewById(box)).setChecked(true);
        }
    }

    /**
     * Clicks the row at that position with a null view; only the position is passed.
     */
    private static void click(PrintingActivity p, int id, int position) {
        ((ListView) p.findViewById(id)).performItemClick(null, position, 0);
    }
}
