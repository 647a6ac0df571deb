/*
 * Prints a table's orders. The chosen orders are kept in currentlyPrinting and sent, with the
 * restaurant, to PrintingActivity; the details it returns drive print. print builds dockets
 * through a Printing output call, and generatePrinterCommands writes the restaurant header and
 * footer around the order lines that the orders fragment writes. The activity registers as a
 * Printing listener, so the print button follows whether a print is in progress. currentlyPrinting
 * and restaurant are kept in the saved state, so a result that arrives after recreation still has
 * both.
 */
package nz.co.dorravel.dorravel.controllers.order_details;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.dorravel.dorravel.controllers.printing.PrintType;
import nz.co.dorravel.dorravel.controllers.printing.PrintingActivity;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.User;
import nz.co.dorravel.dorravel.model.users.UserSession;
import nz.co.dorravel.dorravel.model.utility.EposPrinterAdapter;
import nz.co.dorravel.dorravel.model.utility.Printing;

public class TableActivity extends BaseTableActivity implements Printing.PrintingListener
{
    /**
     * Request code that ties the PrintingActivity launches in printPressed and print(List) to the
     * check in onActivityResult.
     */
    private static final int PRINTING_DETAILS_REQUEST = 2956;

    /**
     * Orders offered to PrintingActivity and later printed by print. Both launch paths set it
     * before starting the activity, because the returned details carry no orders of their own.
     */
    private List<Order> currentlyPrinting;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A screen recreated while the print settings are open prints what it had chosen, with the
        // restaurant at hand before its fetch completes.
        if (savedInstanceState != null)
        {
            currentlyPrinting = (List<Order>) savedInstanceState.getSerializable("currentlyPrinting");
            restaurant = (Restaurant) savedInstanceState.getSerializable("restaurant");
        }

        // Registration lets printingStarted and printingFinished refresh the button as jobs begin
        // and end.
        Printing.addPrintingListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // If nothing has been chosen yet, this stores null, and onCreate restores null.
        outState.putSerializable("currentlyPrinting", (Serializable) currentlyPrinting);
        outState.putSerializable("restaurant", restaurant);
    }

    @Override
    protected boolean printShouldBeEnabled()
    {
        // Keeps the base conditions and also blocks a second print while a Printing job is
        // running.
        return super.printShouldBeEnabled() && !Printing.isPrinting();
    }

    @Override
    protected void updatePrintButton()
    {
        super.updatePrintButton();

        if (Printing.isPrinting())
        {
            printButton.setText("Printing");
        }
        else
        {
            printButton.setText("Print");
        }
    }

    /**
     * Writes one docket. First it checks that the orders with a selected status hold at least one
     * item of the requested kind. If they do, it writes a centred, double-size restaurant name
     * (plus the address on receipts), then the fragment's order lines, then GST, phone and email
     * lines on receipts. Example: printType DRINKS, where the matching orders hold only food,
     * returns before anything is added, so no empty docket prints.
     */
    private void generatePrinterCommands(PrintType printType, Set<OrderStatus> statuses, List<Order> orders, User user, Printer printer, boolean receipt) throws Printing.PrintingException
    {
        boolean hasDrinks = false;
        boolean hasFood = false;

        for (Order o: orders)
        {
            // The check covers the matching orders of every user, not only the user passed in.
            // Items without a menu item count as neither drinks nor food.
            if (!statuses.contains(o.status))
            {
                continue;
            }

            for (OrderItem oi: o.orderItems)
            {
                if (oi.menuItem != null)
                {
                    if (oi.menuItem.isDrink)
                    {
                        hasDrinks = true;
                    }
                    else
                    {
                        hasFood = true;
                    }
                }
            }
        }

        if (printType == PrintType.DRINKS && !hasDrinks)
        {
            return;
        }

        if (printType == PrintType.FOOD && !hasFood)
        {
            return;
        }

        // For ALL, an item of either kind is enough to print.
        if (printType == PrintType.ALL && !hasDrinks && !hasFood)
        {
            return;
        }

        // Any empty field skips its line, but these fields must be non-null, because equals is
        // called on each one.
        String restaurantName = restaurant.name;
        String restaurantAddress = restaurant.address;
        boolean restaurantGST = restaurant.gstReceipts;
        String restaurantGSTNo = restaurant.gstNumber;
        String restaurantPhone = restaurant.phone;
        String restaurantEmail = restaurant.email;

        try
        {
            // Printer setup (centred header).
            printer.addTextAlign(1);
            printer.addTextSize(2, 2);
            printer.addText(restaurantName + "\n");
            printer.addTextSize(1, 1);

            if (receipt)
            {
                if (!restaurantAddress.equals(""))
                {
                    printer.addText(restaurantAddress + "\n");
                }
            }

            // Add a line for some extra space (left aligned).
            printer.addTextAlign(0);
            printer.addText("\n");

            // Without a fragment, only the header and the footer are written.
            if (ordersFragment != null)
            {
                // The fragment writes the order lines. It gets the same type, statuses, user and
                // receipt flag, with the printer wrapped in an EposPrinterAdapter.
                ordersFragment.generatePrinterCommands(printType, statuses, orders, user, new EposPrinterAdapter(printer), receipt);
            }

            printer.addTextAlign(1);

            if (receipt)
            {
                if (restaurantGST && !restaurantGSTNo.equals(""))
                {
                    printer.addText("GST no. " + restaurantGSTNo + "\n");
                }

                if (!restaurantPhone.equals(""))
                {
                    printer.addText("Tel: " + restaurantPhone + "\n");
                }

                if (!restaurantEmail.equals(""))
                {
                    printer.addText("Email: " + restaurantEmail + "\n");
                }
            }

            printer.addTextAlign(0);
        }
        catch (Epos2Exception e)
        {
            // Epos2Exception is wrapped in the checked exception that the printer action declares.
            throw new Printing.PrintingException(e);
        }
    }

    /**
     * Turns the returned details into output. The users set holds one entry per distinct order
     * user, or a single null when users are not separated. Each copy prints one docket per user.
     * Example: copies 2, two users, type ALL with separateTypes gives 4 passes, each a drinks
     * docket and a food docket with a cut between them.
     */
    private void print(PrintingActivity.PrintingDetails printerDetails)
    {
        Printing printing = new Printing(printerDetails.printer);

        Set<User> users = new HashSet<>();
        // The orders are those chosen when PrintingActivity was launched, not the fragment's
        // current list.
        List<Order> orders = currentlyPrinting;

        if (printerDetails.separateUsers)
        {
            for (Order o: orders)
            {
                users.add(o.user);
            }
        }
        else
        {
            // A single null entry gives one pass per copy that covers all the orders.
            users.add(null);
        }

        printing.output(new Printing.PrinterActions()
        {
            @Override
            public void call(Printer printer) throws Printing.PrintingException
            {
                // afterFirst puts the separating cut before each docket except the first, so
                // output never starts with a cut.
                boolean afterFirst = false;

                // Print each user that has orders separately.
                for (int i = 0; i < printerDetails.copies; i++)
                {
                    for (User user : users)
                    {
                        try
                        {
                            if (afterFirst)
                            {
                                // Separate this docket from the previous one.
                                printer.addText("\n");
                                printer.addCut(-2);
                            }

                            // If one kind is empty, its generatePrinterCommands call writes
                            // nothing, but the newline and cut between the two kinds are still
                            // added.
                            if (printerDetails.type == PrintType.ALL && printerDetails.separateTypes)
                            {
                                // Print drinks
                                generatePrinterCommands(PrintType.DRINKS, printerDetails.statuses, orders, user, printer, printerDetails.receipt);

                                // Separate the drinks and food docket.
                                printer.addText("\n");
                                printer.addCut(-2);

                                // Print food
                                generatePrinterCommands(PrintType.FOOD, printerDetails.statuses, orders, user, printer, printerDetails.receipt);
                            }
                            else
                            {
                                // "Normal" print operation - print all orders, and all types if specified.
                                generatePrinterCommands(printerDetails.type, printerDetails.statuses, orders, user, printer, printerDetails.receipt);
                            }

                            // This is set even when nothing was written for this user, so the next
                            // pass still starts with a cut.
                            afterFirst = true;
                        }
                        catch (Epos2Exception e)
                        {
                            throw new Printing.PrintingException(e);
                        }
                    }
                }

                // Posting to the main looper runs the status changes and the view refresh on the
                // UI thread, after all the commands have been built.
                new Handler(TableActivity.this.getMainLooper()).post(() ->
                {
                    // Mark orders as preparing if relevant.
                    if (table != null && printerDetails.markPreparing)
                    {
                        for (Order o : orders)
                        {
                            if (o.status == OrderStatus.WAITING)
                            {
                                o.status = OrderStatus.PREPARING;
                                o.send(UserSession.getCurrent());
                            }
                        }

                        // Then update.
                        updateTableDetails();
                        ordersFragment.updateDisplayedOrderItems();
                    }
                });
            }
        }, e ->
        {
            // Failures from the output call show their message in a dialog with a single OK
            // button.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TableActivity.this);
            alertDialogBuilder.setMessage(e.getMessage());
            alertDialogBuilder.setNeutralButton(android.R.string.ok, null);
            alertDialogBuilder.show();
        });

        // Refreshes the button right after output is requested; the Printing listener callbacks
        // refresh it again as the job starts and ends.
        updatePrintButton();
    }

    @Override
    protected void printPressed()
    {
        // getOrders returns a copy, so later changes to the fragment's list do not alter what is
        // offered for printing.
        currentlyPrinting = ordersFragment.getOrders();

        Intent intent = new Intent(this, PrintingActivity.class);
        intent.putExtra("restaurant", restaurant);
        intent.putExtra("orders", (Serializable) currentlyPrinting);
        startActivityForResult(intent, PRINTING_DETAILS_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled selection prints nothing and leaves currentlyPrinting as it was.
        if (requestCode == PRINTING_DETAILS_REQUEST && resultCode == Activity.RESULT_OK)
        {
            PrintingActivity.PrintingDetails printerDetails = (PrintingActivity.PrintingDetails) data.getSerializableExtra("printerDetails");
            print(printerDetails);
        }
    }

    /**
     * Does the same launch as printPressed, but for the orders passed in instead of the fragment's
     * full list.
     */
    @Override
    public void print(List<Order> orders)
    {
        currentlyPrinting = orders;

        Intent intent = new Intent(this, PrintingActivity.class);
        intent.putExtra("restaurant", restaurant);
        intent.putExtra("orders", (Serializable) currentlyPrinting);
        startActivityForResult(intent, PRINTING_DETAILS_REQUEST);
    }

    @Override
    public void printingStarted()
    {
        updatePrintButton();
    }

    @Override
    public void printingFinished()
    {
        updatePrintButton();
    }
}
