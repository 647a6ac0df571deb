/*
 * Lets the user pick one table from a list supplied by the caller and returns it as the activity
 * result. The list arrives under TABLES in the intent, or from saved state after recreation.
 * Tapping a row puts that table under TABLE with RESULT_OK and finishes.
 */
package nz.co.dorravel.dorravel.controllers.restaurant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.restaurants.RestaurantTable;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class TableSelectorActivity extends AppCompatActivity {

    /**
     * Key under which the chosen table is returned to the caller.
     */
    public static final String TABLE = "table";
    /**
     * Key used both for the caller's input list and for saved state.
     */
    public static final String TABLES = "tables";

    private List<RestaurantTable> tables = new ArrayList<>();

    private final BaseAdapter adapter = new TablesAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurant_table_selector_activity);

        if (savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            tables = (List<RestaurantTable>) savedInstanceState.getSerializable(TABLES);
        } else {
            // The caller must supply a serializable List of RestaurantTable under TABLES, because
            // getCount calls size on this list.
            tables = (List<RestaurantTable>) getIntent().getSerializableExtra(TABLES);
        }

        ListView tablesList = findViewById(R.id.tables_table);
        tablesList.setAdapter(adapter);

        tablesList.setOnItemClickListener((adapterView, view, i, l) -> tableSelected(tables.get(i)));
    }

    private void tableSelected(RestaurantTable table) {
        Intent data = new Intent();
        data.putExtra(TABLE, table);
        // The caller reads the table from TABLE in onActivityResult; leaving without a tap sets no
        // result here, so the default RESULT_CANCELED applies.
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
        // Saving the list lets a recreated activity rebuild its rows from state rather than the
        // intent; the cast requires the list object to be Serializable.
        outState.putSerializable(TABLES, (Serializable) tables);
    }

    private class TablesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tables.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View recycledView, ViewGroup viewGroup) {
            View view = recycledView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.restaurant_table_selector_table_cell, viewGroup, false);
            }

            TextView label = view.findViewById(R.id.table_label);
            label.setText(tables.get(i).label);

            return view;
        }
    }
}
