/*
 * Lets the user choose a discovered Epson printer, a print type, which order statuses to include
 * and a few print options, then returns those choices as a PrintingDetails extra in the activity
 * result. onCreate loads the restaurant and orders from the saved bundle or the launching intent,
 * limits the offered statuses and types to those the orders actually contain, and wires three list
 * adapters that read and change the activity's selection fields. onResume and onPause call
 * Printing.findPrinters and Printing.ignorePrinters, and onDiscovery adds newly found printers on
 * the main thread. updatePrintButton enables printing only when a printer and at least one status
 * are selected.
 */
package nz.co.dorravel.dorravel.controllers.printing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.epson.epos2.discovery.DeviceInfo;
import com.epson.epos2.discovery.DiscoveryListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.restaurant.status_selection.StatusCell;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderItem;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.Restaurant;
import nz.co.dorravel.dorravel.model.users.UserSession;
import nz.co.dorravel.dorravel.model.utility.Printing;
import nz.co.dorravel.dorravel.model.utility.SerializableDeviceInfo;

import static nz.co.dorravel.dorravel.controllers.printing.PrintType.ALL;
import static nz.co.dorravel.dorravel.controllers.printing.PrintType.DRINKS;
import static nz.co.dorravel.dorravel.controllers.printing.PrintType.FOOD;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.PENDING;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.PREPARING;
import static nz.co.dorravel.dorravel.model.orders.OrderStatus.WAITING;

public class PrintingActivity extends AppCompatActivity implements DiscoveryListener {

    /**
     * Key for the Restaurant, used both in the launching intent and in the saved-state bundle.
     */
    public static final String RESTAURANT = "restaurant";
    /**
     * Key for the order list, stored as a Serializable in the intent and the saved-state bundle.
     */
    public static final String ORDERS = "orders";
    /**
     * Key of the PrintingDetails extra in the result intent that printPressed returns to the
     * caller.
     */
    public static final String PRINTER_DETAILS = "printerDetails";

    private CheckBox separateTypesCheckbox;
    private CheckBox separateUsersCheckbox;
    private CheckBox markPreparingCheckbox;
    private CheckBox receiptCheckbox;
    private EditText copiesField;
    /**
     * Statuses offered in the statuses list; onCreate replaces this with the statuses found in the
     * orders whenever orders are supplied.
     */
    private List<OrderStatus> allowedStatuses = Arrays.asList(OrderStatus.displayedValues());
    /**
     * Statuses currently selected; a mutable HashSet because StatusesAdapter toggles entries in it
     * and printPressed hands this same set to the result.
     */
    private Set<OrderStatus> statuses = new HashSet<>(allowedStatuses);
    private List<PrintType> allowedTypes = Arrays.asList(PrintType.values());
    /**
     * The single selected print type; TypesAdapter marks the cell equal to this value as selected.
     */
    private PrintType printType = PrintType.ALL;
    /**
     * Printers in the order they were discovered; PrintersAdapter indexes this list by row
     * position.
     */
    private List<DeviceInfo> printerList = new ArrayList<>();
    /**
     * Selected printer, compared by reference in PrintersAdapter.getView, so it must be an element
     * of printerList.
     */
    private DeviceInfo printer;
    /**
     * The adapters are inner classes that read and write the activity fields directly, so they are
     * created with the activity.
     */
    private PrintersAdapter printersAdapter = new PrintersAdapter();
    private TypesAdapter typesAdapter = new TypesAdapter();
    private StatusesAdapter statusesAdapter = new StatusesAdapter();
    private View searchingMessage;
    private Button printButton;

    // Tabbed layout
    private View leftStack;
    /**
     * These stay null unless the layout has a tabs view; tabChanged, the only code that uses them,
     * runs only from tab clicks registered in that case.
     */
    private View rightStack;
    private View printersSquare;
    private View typesTable;
    private View statusesTable;
    private View printSquare;

    private Restaurant restaurant;
    private List<Order> orders;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.printing_printing_activity);

        // After recreation the data comes from the saved bundle written by onSaveInstanceState; on
        // first launch it comes from the intent extras.
        if (bundle != null) {
            UserSession.restoreSession(bundle);
            restaurant = (Restaurant) bundle.getSerializable(RESTAURANT);
            orders = (List<Order>) bundle.getSerializable(ORDERS);

        } else {
            restaurant = (Restaurant) getIntent().getSerializableExtra(RESTAURANT);
            orders = (List<Order>) getIntent().getSerializableExtra(ORDERS);
        }

        ListView printersTable = findViewById(R.id.printers_table);
        ListView typesTable = findViewById(R.id.types_table);
        ListView statusesTable = findViewById(R.id.statuses_table);
        separateTypesCheckbox = findViewById(R.id.separate_types_checkbox);
        separateUsersCheckbox = findViewById(R.id.separate_users_checkbox);
        markPreparingCheckbox = findViewById(R.id.mark_preparing_checkbox);
        receiptCheckbox = findViewById(R.id.receipt_checkbox);
        copiesField = findViewById(R.id.copies_field);
        searchingMessage = findViewById(R.id.searching_message);
        printButton = findViewById(R.id.print_button);

        // Only layouts that contain a tabs view split the four panels into two stacks switched by
        // tabChanged; other layouts show every panel at once.
        if (findViewById(R.id.tabs) != null) {
            // Tabbed layout
            this.leftStack = findViewById(R.id.left_stack);
            this.rightStack = findViewById(R.id.right_stack);
            this.printersSquare = findViewById(R.id.printers_square);
            // Stores the local types ListView in the field of the same name, which the local
            // variable otherwise shadows.
            this.typesTable = typesTable;
            this.statusesTable = statusesTable;
            this.printSquare = findViewById(R.id.print_square);

            for (int tabId : new int[]{R.id.printers_tab_item, R.id.types_tab_item, R.id.statuses_tab_item, R.id.print_tab_item}) {
                TextView view = findViewById(tabId);
                // Each listener captures its own tab view so tabChanged knows which tab was
                // pressed.
                view.setOnClickListener(v -> tabChanged(view));
            }
        }

        // Copies default to 3 when there is no restaurant, otherwise the restaurant's printCopies
        // value is shown.
        copiesField.setText(String.format(Locale.getDefault(), "%d", restaurant != null ? restaurant.printCopies : 3));

        // With orders present, only statuses and types that occur in them are offered; without
        // orders the defaults from the field initialisers stay.
        if (orders != null) {
            Set<OrderStatus> allStatuses = new HashSet<>();
            Set<PrintType> allTypes = new HashSet<>();
            for (Order order : orders) {
                allStatuses.add(order.status);
                for (OrderItem orderItem : order.orderItems) {
                    // Items without a menu item contribute no type, so an order made only of such
                    // items adds nothing to allTypes.
                    if (orderItem.menuItem != null) {
                        allTypes.add(orderItem.menuItem.isDrink ? DRINKS : FOOD);
                    }
                }
            }

            // ALL is offered only when both food and drinks occur; for example, drinks-only orders
            // give allowedTypes [DRINKS], the default type becomes DRINKS and separate types is
            // disabled below.
            if (allTypes.contains(DRINKS) && allTypes.contains(FOOD)) {
                allTypes.add(ALL);
            }

            allowedStatuses = new ArrayList<>();
            allowedTypes = new ArrayList<>();
            // Walking the enum values rather than the HashSet keeps the lists in declaration order
            // instead of hash order.
            for (OrderStatus orderStatus : OrderStatus.values()) {
                if (allStatuses.contains(orderStatus)) {
                    allowedStatuses.add(orderStatus);
                }
            }

            for (PrintType printType : PrintType.values()) {
                if (allTypes.contains(printType)) {
                    allowedTypes.add(printType);
                }
            }

            // Only WAITING is preselected, and only when some order is waiting; otherwise nothing
            // is selected and printing stays disabled until the user picks a status.
            statuses = allStatuses.contains(WAITING) ? new HashSet<OrderStatus>(Collections.singleton(WAITING)) : new HashSet<>();
            // Defaults to the first offered type in declaration order, or ALL when no item has a
            // menu item.
            printType = allowedTypes.size() > 0 ? allowedTypes.get(0) : ALL;
        }

        // Mark preparing starts disabled when WAITING is not offered; StatusesAdapter later
        // enables it only while WAITING is selected.
        if (!allowedStatuses.contains(WAITING)) {
            markPreparingCheckbox.setAlpha(0.5f);
            markPreparingCheckbox.setEnabled(false);
        }

        // Separate types needs ALL; TypesAdapter re-enables this checkbox whenever ALL is chosen.
        if (!allowedTypes.contains(ALL)) {
            separateTypesCheckbox.setAlpha(0.5f);
            separateTypesCheckbox.setEnabled(false);
        }

        // The receipt option is shown only for restaurants with gstReceipts, and is pre-checked
        // when none of the offered statuses is PENDING, WAITING or PREPARING.
        if (restaurant != null && restaurant.gstReceipts) {
            receiptCheckbox.setVisibility(View.VISIBLE);
            if (!allowedStatuses.contains(PENDING) && !allowedStatuses.contains(WAITING) && !allowedStatuses.contains(PREPARING)) {
                receiptCheckbox.setChecked(true);
            }
        }

        printersTable.setAdapter(printersAdapter);
        // Each adapter also handles clicks on its list, so selection state and rendering live in
        // one object.
        printersTable.setOnItemClickListener(printersAdapter);

        typesTable.setAdapter(typesAdapter);
        typesTable.setOnItemClickListener(typesAdapter);

        statusesTable.setAdapter(statusesAdapter);
        statusesTable.setOnItemClickListener(statusesAdapter);

        printButton.setOnClickListener(v -> printPressed());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Failures to start discovery are ignored; the list then stays empty and the searching
        // message stays visible.
        try { Printing.findPrinters(this); } catch (Printing.PrintingException e) { }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Failures here are ignored in the same way as in onResume.
        try { Printing.ignorePrinters(this); } catch (Printing.PrintingException e) { }
    }

    /**
     * The button is dimmed to half alpha as well as disabled so the disabled state is visible.
     */
    private void updatePrintButton() {
        if (printer == null || statuses.size() <= 0) {
            printButton.setAlpha(0.5f);
            printButton.setEnabled(false);
        } else {
            printButton.setAlpha(1f);
            printButton.setEnabled(true);
        }
    }

    /**
     * Returns without a result when no printer is selected, which updatePrintButton normally
     * prevents by disabling the button.
     */
    private void printPressed() {
        if (printer == null) {
            return;
        }

        int copies;
        try {
            // Any integer, including zero or a negative number, is passed on as entered; text that
            // is not an integer, such as an empty field, falls back to 3 copies.
            copies = Integer.parseInt(copiesField.getText().toString());
        } catch (NumberFormatException e) {
            copies = 3;
        }

        PrintingDetails details = new PrintingDetails();
        // DeviceInfo is wrapped so the printer can be serialized into the result intent.
        details.printer = new SerializableDeviceInfo(printer);
        details.type = printType;
        // The live selection set is handed over rather than a new set.
        details.statuses = statuses;
        // A checkbox can remain checked after being disabled, so each option that can be disabled
        // counts only when it is also enabled.
        details.separateTypes = separateTypesCheckbox.isChecked() && separateTypesCheckbox.isEnabled();
        details.separateUsers = separateUsersCheckbox.isChecked();
        details.markPreparing = markPreparingCheckbox.isChecked() && markPreparingCheckbox.isEnabled();
        details.copies = copies;
        details.receipt = receiptCheckbox.isChecked();

        Intent intent = new Intent();
        intent.putExtra(PRINTER_DETAILS, details);
        // The caller receives RESULT_OK with the details under PRINTER_DETAILS; this activity
        // closes right after.
        setResult(RESULT_OK, intent);
        finish();
    }

    private void tabChanged(TextView tab) {

        // Every TextView in the tab bar is reset to black and then only the pressed tab is
        // coloured orange.
        ViewGroup tabBar = (ViewGroup) tab.getParent();
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            View view = tabBar.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextColor(getResources().getColor(android.R.color.black));
            }
        }
        tab.setTextColor(getResources().getColor(R.color.orange));

        int id = tab.getId();
        // Printers and types share the left stack, statuses and print share the right stack; each
        // stack shows only one of its two panels at a time.
        if (id == R.id.printers_tab_item || id == R.id.types_tab_item) {
            leftStack.setVisibility(View.VISIBLE);
            rightStack.setVisibility(View.GONE);
        } else {
            leftStack.setVisibility(View.GONE);
            rightStack.setVisibility(View.VISIBLE);
        }

        switch (id)
        {
            case R.id.printers_tab_item:
                printersSquare.setVisibility(View.VISIBLE);
                typesTable.setVisibility(View.GONE);
                break;
            case R.id.types_tab_item:
                printersSquare.setVisibility(View.GONE);
                typesTable.setVisibility(View.VISIBLE);
                break;
            case R.id.statuses_tab_item:
                statusesTable.setVisibility(View.VISIBLE);
                printSquare.setVisibility(View.GONE);
                break;
            case R.id.print_tab_item:
                statusesTable.setVisibility(View.GONE);
                printSquare.setVisibility(View.VISIBLE);
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
        // Only the session, orders and restaurant are saved; selections, the chosen printer and
        // the printer list are rebuilt from the orders and fresh discovery after recreation.
        outState.putSerializable(ORDERS, (Serializable)orders);
        outState.putSerializable(RESTAURANT, restaurant);
    }

    @Override
    public void onDiscovery(DeviceInfo deviceInfo) {
        // The list and view changes have to run on the main thread, so they are posted to the main
        // looper rather than made inside the discovery callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A printer found again after a pause and resume is already listed.
            for (DeviceInfo listed : printerList) {
                // Printers are matched by target, so one that is discovered again, for example
                // after a pause and resume, is not listed twice.
                if (listed.getTarget().equals(deviceInfo.getTarget())) {
                    return;
                }
            }
            printerList.add(deviceInfo);
            // The first printer found is selected automatically, which can enable printing without
            // any tap.
            if (printer == null) {
                printer = deviceInfo;
            }

            updatePrintButton();
            printersAdapter.notifyDataSetChanged();
            // The searching message is hidden as soon as any printer is listed.
            searchingMessage.setVisibility(View.GONE);
        });
    }

    /**
     * Multi-select list of the offered statuses; a tap toggles the status in the shared statuses
     * set.
     */
    private class StatusesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return allowedStatuses.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed by position only, so no item object or stable id is provided.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OrderStatus orderStatus = allowedStatuses.get(position);

            StatusCell cell;
            // A recycled row view is reused and only refreshed through update.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.restaurant_status_selector_status_cell, parent, false);
            }

            cell = (StatusCell) convertView;
            cell.update(orderStatus, statuses.contains(orderStatus));

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            OrderStatus orderStatus = allowedStatuses.get(position);
            if (statuses.contains(orderStatus)) {
                statuses.remove(orderStatus);
            } else {
                statuses.add(orderStatus);
            }
            notifyDataSetChanged();
            updatePrintButton();

            // Mark preparing follows the selection: enabled only while WAITING is selected, dimmed
            // and disabled otherwise.
            if (statuses.contains(WAITING)) {
                markPreparingCheckbox.setAlpha(1f);
                markPreparingCheckbox.setEnabled(true);
            } else {
                markPreparingCheckbox.setAlpha(0.5f);
                markPreparingCheckbox.setEnabled(false);
            }
        }
    }

    /**
     * Single-select list of the offered print types; a tap replaces the activity's printType.
     */
    private class TypesAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return allowedTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PrintType printType = allowedTypes.get(position);

            PrintTypeCell cell;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.printing_printing_print_type_cell, parent, false);
            }

            cell = (PrintTypeCell) convertView;
            cell.update(printType, PrintingActivity.this.printType == printType);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PrintType printType = allowedTypes.get(position);
            PrintingActivity.this.printType = printType;
            notifyDataSetChanged();

            // Separate types makes sense only for ALL, so choosing FOOD or DRINKS dims and
            // disables it.
            if (printType == ALL) {
                separateTypesCheckbox.setAlpha(1f);
                separateTypesCheckbox.setEnabled(true);
            } else {
                separateTypesCheckbox.setAlpha(0.5f);
                separateTypesCheckbox.setEnabled(false);
            }
        }
    }

    /**
     * Lists discovered printers by device name; a tap makes that printer the selection and
     * refreshes the print button.
     */
    private class PrintersAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return printerList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DeviceInfo deviceInfo = printerList.get(position);

            PrinterCell cell;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.printing_printing_printer_cell, parent, false);
            }
            cell = (PrinterCell) convertView;
            // Reference comparison works because printer is always taken from printerList, either
            // on discovery or on a tap.
            cell.update(deviceInfo.getDeviceName(), printer == deviceInfo);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            printer = printerList.get(position);
            notifyDataSetChanged();
            updatePrintButton();
        }
    }

    /**
     * Serializable so it can travel as an intent extra back to the calling activity; printPressed
     * fills every field.
     */
    public static class PrintingDetails implements Serializable {
        public SerializableDeviceInfo printer;
        public PrintType type;
        public Set<OrderStatus> statuses;
        public boolean separateTypes;
        public boolean separateUsers;
        public boolean markPreparing;
        public int copies;
        public boolean receipt;
    }
}
