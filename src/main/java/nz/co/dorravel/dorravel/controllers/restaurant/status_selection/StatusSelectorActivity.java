/*
 * Lets the user pick an order status from OrderStatus.displayedValues(), with the status passed in
 * marked as current. The pick is returned as the STATUS extra with RESULT_OK, and the activity
 * then finishes. The current status comes from the launching intent the first time and from saved
 * state after recreation. The user session is stored and restored alongside it.
 */
package nz.co.dorravel.dorravel.controllers.restaurant.status_selection;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.orders.OrderStatus;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class StatusSelectorActivity extends AppCompatActivity {
    public static final String STATUS = "status";
    public static final String CURRENT_STATUS = "currentStatus";
    private final BaseAdapter adapter = new StatusAdapter();
    private OrderStatus currentStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurant_status_selector_activity);

        if(savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            currentStatus = (OrderStatus) savedInstanceState.getSerializable(CURRENT_STATUS);
        } else {
            currentStatus = (OrderStatus) getIntent().getSerializableExtra(CURRENT_STATUS);
        }
        ListView statusesTable = findViewById(R.id.statuses_table);
        statusesTable.setAdapter(adapter);
        // The row position indexes displayedValues(), the same array the adapter reads, so a click
        // returns the status shown on that row.
        statusesTable.setOnItemClickListener((adapterView, view, i, l) -> statusSelected(OrderStatus.displayedValues()[i]));
    }

    /**
     * Backing out without a pick leaves the default RESULT_CANCELED, which the fragment's
     * RESULT_OK check ignores.
     */
    private void statusSelected(OrderStatus status) {
        Intent intent = new Intent();
        intent.putExtra(STATUS, status);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
        outState.putSerializable(CURRENT_STATUS, currentStatus);
    }

    private class StatusAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return OrderStatus.displayedValues().length;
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // There is only one row type, so any recycled view is a StatusCell and is reused as
            // is.
            if(view == null) {
                view = getLayoutInflater().inflate(R.layout.restaurant_status_selector_status_cell, viewGroup, false);
            }
            OrderStatus status = OrderStatus.displayedValues()[i];
            StatusCell cell = (StatusCell) view;
            // When currentStatus is null, no row is marked.
            cell.update(status, currentStatus == status);
            return view;
        }
    }
}
