/*
 * Lists restaurant tables whose orders fall in a chosen group of statuses, and lets staff search
 * them by label, open a table, change a table's status, or pick a table that is not listed. Table
 * data arrives through the Subscription callbacks: tablesUpdated rebuilds the shown list via
 * updateTables. The adapter reads that list through getFilteredTables, which applies the search
 * text on every call. Pull-to-refresh and status changes ask the Subscription to trigger this
 * subscriber again. Results from the status and table selector activities come back through
 * onActivityResult, and editingTable remembers which row opened the status selector.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.restaurant_tables;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.elements.TitledFragment;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.TableSelectorActivity;
import nz.co.dorravel.dorravel.controllers.restaurant.status_selection.StatusSelectorActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.orders.Order;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;

public class RestaurantTablesFragment extends TitledFragment implements Subscription.TablesSubscriber {
    public static final String FRAGMENT_TYPE = "fragmentType";
    public static final String PROCESSED_FRAGMENT = "Processed";
    public static final String PENDING_FRAGMENT = "Pending";
    /**
     * Request codes that tell the two selector results apart in onActivityResult.
     */
    private static final int STATUS_SELECTOR_REQUEST = 93;
    private static final int TABLE_SELECTOR_REQUEST = 47;
    /**
     * Both maps are keyed by the FRAGMENT_TYPE argument value and are filled once in the static
     * block.
     */
    private static final Map<String, String> TITLES = new HashMap<>();
    private static final Map<String, Set<OrderStatus>> TYPES = new HashMap<>();
    private List<RestaurantTable> allTables = new ArrayList<>();
    private final BaseAdapter adapter = new TablesAdapter();
    /**
     * Stays empty unless a known fragment type is passed. With an empty set, only tables with a
     * service request are shown and no add-table row appears.
     */
    private Set<OrderStatus> displayedTypes = new HashSet<>();
    /**
     * When this is set before the view is created, the table is opened once in TableActivity and
     * the field is cleared.
     */
    public RestaurantTable tableToDisplay;
    private List<RestaurantTable> displayedTables = new ArrayList<>();
    private RestaurantTable editingTable;
    /**
     * The pending title is used whenever no known type argument arrives.
     */
    private String title = TITLES.get(PENDING_FRAGMENT);
    private SwipeRefreshLayout refresh;
    /**
     * Search text; the empty string means no filtering.
     */
    private String filter = "";

    static {
        TITLES.put(PENDING_FRAGMENT, "Pending Orders");
        TITLES.put(PROCESSED_FRAGMENT, "Processed Orders");
        TYPES.put(PENDING_FRAGMENT, new HashSet<>(Arrays.asList(OrderStatus.PENDING, OrderStatus.WAITING, OrderStatus.PREPARING)));
        TYPES.put(PROCESSED_FRAGMENT, new HashSet<>(Collections.singletonList(OrderStatus.SERVED)));
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ConstraintLayout layout = (ConstraintLayout) inflater.inflate(R.layout.restaurant_restaurant_tables_fragment, container, false);
        ListView tablesTable = layout.findViewById(R.id.tables_table);
        refresh = layout.findViewById(R.id.refresh);

        // A missing or unknown key leaves both the default title and the empty status set in
        // place.
        if(getArguments() != null) {
            String key = getArguments().getString(FRAGMENT_TYPE);
            String title = TITLES.get(key);
            if(title != null) {
                displayedTypes = TYPES.get(key);
                this.title = title;
            }
        }

        SearchView search = layout.findViewById(R.id.search);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                filter = s;
                adapter.notifyDataSetChanged();
                return false;
            }
        });

        Subscription.getCurrent().subscribe(this);
        Subscription.getCurrent().trigger(this);

        if(tableToDisplay != null) {
            // Cleared before launching, so a later onCreateView does not reopen the same table.
            RestaurantTable table = tableToDisplay;
            tableToDisplay = null;
            Intent intent = new Intent(getContext(), TableActivity.class);
            intent.putExtra("table", table);
            startActivity(intent);
        }

        tablesTable.setAdapter(adapter);
        tablesTable.setOnItemClickListener((adapterView, view, i, l) -> {
            // Positions past the filtered tables can only be the add-table row, which getCount
            // adds only for the pending list.
            if(i >= getFilteredTables().size()) {
                addTableSelected();
            } else {
                tableSelected(getFilteredTables().get(i));
            }
        });
        refresh.setOnRefreshListener(this::refreshPulled);
        return layout;
    }

    /**
     * A table is kept if any of its orders has a status in displayedTypes, or if it has a service
     * request. The breaks stop at the first match, so each table is added once. Example: in the
     * pending list, a table with orders SERVED and PREPARING is kept on PREPARING. In the
     * processed list, a table with only a PENDING order is kept only if service was requested.
     */
    private void updateTables(List<RestaurantTable> tables) {
        Log.d("Updates", "Updating Tables");
        displayedTables = new ArrayList<>();
        // allTables keeps every table so addTableSelected can offer the ones not shown.
        allTables = tables;
        for(RestaurantTable table : tables) {
            boolean displayed = false;
            for(OrderStatus status : displayedTypes) {
                for(Order order : table.orders) {
                    if(order.status == status) {
                        displayed = true;
                        displayedTables.add(table);
                        break;
                    }
                }
                if(displayed) {
                    break;
                }
            }
            if(!displayed && table.serviceRequested) {
                displayedTables.add(table);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void addTableSelected() {
        // Offers all tables minus those visible after the search filter. Tables hidden only by the
        // search text are therefore offered too. Matching depends on how contains compares
        // RestaurantTable objects.
        List<RestaurantTable> availableTables = new ArrayList<>();
        for(RestaurantTable table : allTables) {
            if(!getFilteredTables().contains(table)) {
                availableTables.add(table);
            }
        }
        Intent intent = new Intent(getContext(), TableSelectorActivity.class);
        // ArrayList is Serializable; the cast selects the Serializable putExtra overload.
        intent.putExtra("tables", (Serializable) availableTables);
        startActivityForResult(intent, TABLE_SELECTOR_REQUEST);
    }

    private void tableSelected(RestaurantTable table) {
        Intent intent = new Intent(getContext(), TableActivity.class);
        intent.putExtra("table", table);
        startActivity(intent);
    }

    private void refreshPulled() {
        Subscription.getCurrent().trigger(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chosen status is applied to the table whose status button was pressed. The adapter
        // is refreshed at once. It is refreshed again in the callback passed to then on
        // setStatus's result, after which the Subscription is triggered for this fragment.
        if(requestCode == STATUS_SELECTOR_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                OrderStatus status = (OrderStatus)data.getSerializableExtra(StatusSelectorActivity.STATUS);
                if(editingTable != null) {
                    editingTable.setStatus(status, displayedTypes).then(result -> {
                        adapter.notifyDataSetChanged();
                        Subscription.getCurrent().trigger(this);
                    });
                }
                adapter.notifyDataSetChanged();
            }
        } else if(requestCode == TABLE_SELECTOR_REQUEST) {
            if(resultCode == Activity.RESULT_OK) {
                // The selected table is opened directly in TableActivity rather than added to this
                // list.
                RestaurantTable table = (RestaurantTable) data.getSerializableExtra("table");
                Intent intent = new Intent(getContext(), TableActivity.class);
                intent.putExtra("table", table);
                startActivity(intent);
            }
        }
    }

    private class TablesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int baseCount = getFilteredTables().size();
            // The pending list has an extra "add table" row at the end
            if(displayedTypes.equals(TYPES.get(PENDING_FRAGMENT))) {
                return baseCount + 1;
            }
            return baseCount;
        }

        @Override
        public Object getItem(int i) {
            // Rows are found by position in getFilteredTables, so no item object or id is
            // provided.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Fetched once, so the press handler below indexes the same list that was bound, even
            // if the filter changes later.
            List<RestaurantTable> filteredTables = getFilteredTables();
            if(i >= filteredTables.size()) {
                // A recycled view that is not a table cell must already be the add-table row, so
                // it is returned unchanged. A null view or a table-cell view is replaced by a
                // newly inflated add-table row.
                if(view == null || view instanceof RestaurantTableCell) {
                    return getLayoutInflater().inflate(R.layout.restaurant_restaurant_tables_add_table_cell, viewGroup, false);
                }
            } else {
                if (!(view instanceof RestaurantTableCell)) {
                    view = getLayoutInflater().inflate(R.layout.restaurant_restaurant_tables_table_cell, viewGroup, false);
                }
                RestaurantTableCell cell = (RestaurantTableCell) view;
                // Pressing the status button stores the table in editingTable and opens the status
                // selector with the table's current status for displayedTypes. The pick is handled
                // in onActivityResult.
                cell.update(filteredTables.get(i), displayedTypes, () -> {
                    RestaurantTable table = filteredTables.get(i);
                    editingTable = table;
                    Intent intent = new Intent(getContext(), StatusSelectorActivity.class);
                    intent.putExtra(StatusSelectorActivity.CURRENT_STATUS, table.getStatus(displayedTypes));
                    startActivityForResult(intent, STATUS_SELECTOR_REQUEST);
                });
            }
            return view;
        }
    }

    private List<RestaurantTable> getFilteredTables() {
        // Returns displayedTables itself, not a copy, when there is no search text. Otherwise it
        // keeps labels that contain the search text, ignoring case. For example, filter "t1" keeps
        // "T12" but not "Bar 1".
        if(filter.equals("")) return displayedTables;
        ArrayList<RestaurantTable> tables = new ArrayList<>();
        for(RestaurantTable table : displayedTables) {
            if(table.label.toLowerCase().contains(filter.toLowerCase())) {
                tables.add(table);
            }
        }
        return tables;
    }

    @Override
    public void entitiesUpdated() {
        // Posted to the main looper so the adapter is notified on the UI thread, whichever thread
        // calls this.
        new Handler(Looper.getMainLooper()).post(adapter::notifyDataSetChanged);
    }

    @Override
    public void tablesUpdated(List<RestaurantTable> updatedTables) {
        // Stops the pull-to-refresh spinner before replacing the lists.
        refresh.setRefreshing(false);
        updateTables(updatedTables);
    }
}
