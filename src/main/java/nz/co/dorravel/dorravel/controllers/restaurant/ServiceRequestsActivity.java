/*
 * Lists the tables where service has been requested and opens TableActivity for a tapped table.
 * The activity registers as a tables subscriber with the shared Subscription and triggers a
 * delivery on create and on pull-to-refresh. tablesUpdated keeps only tables with serviceRequested
 * set and redraws, while entitiesUpdated only redraws.
 */
package nz.co.dorravel.dorravel.controllers.restaurant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.order_details.TableActivity;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class ServiceRequestsActivity extends AppCompatActivity implements Subscription.TablesSubscriber {

    private final BaseAdapter adapter = new TablesAdapter();
    private SwipeRefreshLayout refresh;

    /**
     * Holds the filtered tables only, and tablesUpdated replaces it as a whole, so both the
     * adapter and the click listener index the latest filtered list.
     */
    private List<RestaurantTable> tables = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurant_service_requests_activity);

        if (savedInstanceState != null) {
            // The session stored by onSaveInstanceState is restored before the subscription below
            // is used.
            UserSession.restoreSession(savedInstanceState);
        }

        ListView table = findViewById(R.id.tables_table);
        table.setAdapter(adapter);

        refresh = findViewById(R.id.refresh);


        Subscription.getCurrent().subscribe(this);
        // subscribe registers for later deliveries; trigger requests one now, so the list fills
        // without a pull.
        Subscription.getCurrent().trigger(this);

        table.setOnItemClickListener((adapterView, view, i, l) -> {
            // i is a position in the filtered list, the same list the adapter draws.
            RestaurantTable selectedTable = tables.get(i);
            tableSelected(selectedTable);
        });
        refresh.setOnRefreshListener(this::refreshPulled);
    }

    private void tableSelected(RestaurantTable table) {
        Intent intent = new Intent(this, TableActivity.class);
        intent.putExtra("table", table);
        startActivity(intent);
    }

    private void refreshPulled() {
        Subscription.getCurrent().trigger(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
    }


    @Override
    public void entitiesUpdated() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void tablesUpdated(List<RestaurantTable> updatedTables) {
        // The spinner is stopped on every delivery, whether a pull or another trigger caused it.
        refresh.setRefreshing(false);
        // A delivery of A (requested), B (not) and C (requested) gives the list A, C, so row 1
        // opens C.
        tables = new ArrayList<>();
        for (RestaurantTable table : updatedTables) {
            if (table.serviceRequested) {
                tables.add(table);
            }
        }

        adapter.notifyDataSetChanged();
    }

    private class TablesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tables.size();
        }

        @Override
        public Object getItem(int i) {
            // Neither value is used here: the click listener reads tables directly.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View recycledView, ViewGroup viewGroup) {
            View view = recycledView;
            // A recycled cell is reused as is, since this list has only one cell layout.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.restaurant_service_requests_table_cell, viewGroup, false);
            }

            TextView label = view.findViewById(R.id.table_label);
            label.setText(tables.get(i).label);

            return view;
        }
    }
}
