/*
 * Lists the current user's loyalty groups and opens the rewards screen for a tapped group. A
 * three-value state decides what the list shows: one "Loading..." row until the first fetch
 * returns, then either one message row when no groups came back or one row per group. Each resume
 * fetches the groups again, replaces the held list and notifies the adapter, which reads the state
 * and the list back through the outer instance. The user session is written to the saved-instance
 * bundle and read back from it when the activity is recreated.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.sidebar.rewards.RewardsActivity;
import nz.co.dorravel.dorravel.model.loyalty.LoyaltyGroup;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class LoyaltyGroupsActivity extends AppCompatActivity {

	private enum State {
		LOADING,
		EMPTY,
		NORMAL;
	}

	/**
	 * Starts as LOADING so the first layout pass shows the placeholder row before any fetch has
	 * answered.
	 */
	private State state = State.LOADING;

	private List<LoyaltyGroup> loyaltyGroups = new ArrayList<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sidebar_rewards_activity);

		if (savedInstanceState != null) {
			// Reads back what onSaveInstanceState stored, before onResume asks UserSession for the
			// current session.
			UserSession.restoreSession(savedInstanceState);
		}

		final ListView list = findViewById(R.id.content);
		list.setAdapter(this.adapter);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// The loading and empty rows are placeholders, not loyalty groups
			if (this.state != State.NORMAL) {
				return;
			}
			final LoyaltyGroup loyaltyGroup = this.loyaltyGroups.get(position);
			final Intent intent = new Intent(this, RewardsActivity.class);
			// The group travels as an extra under the key that RewardsActivity reads in its own
			// onCreate.
			intent.putExtra(RewardsActivity.LOYALTY_GROUP, loyaltyGroup);
			startActivity(intent);
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		LoyaltyGroup.get(UserSession.getCurrent()).then(loyaltyGroups -> {
			// Set before the list and the notify so the adapter sees a matching pair: 3 groups
			// give NORMAL and 3 rows, while 0 groups give EMPTY and a single message row.
			this.state = loyaltyGroups.size() > 0 ? State.NORMAL : State.EMPTY;
			this.loyaltyGroups = loyaltyGroups;
			this.adapter.notifyDataSetChanged();
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		UserSession.storeSession(bundle);
	}

	/**
	 * Field initialisers run during construction, before onCreate, so the adapter exists when the
	 * list is bound even though it is declared below.
	 */
	private final BaseAdapter adapter = new LoyaltyGroupsAdapter();

	private class LoyaltyGroupsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// LOADING and EMPTY each show one placeholder row; only NORMAL maps rows to groups by
			// position.
			if (LoyaltyGroupsActivity.this.state == State.LOADING) {
				return 1;
			} else if (LoyaltyGroupsActivity.this.state == State.EMPTY) {
				return 1;
			} else {
				return LoyaltyGroupsActivity.this.loyaltyGroups.size();
			}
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
			final View view;
			if (convertView == null) {
				final LayoutInflater inflater = getLayoutInflater();
				view = inflater.inflate(R.layout.sidebar_loyalty_groups_loyalty_group_cell, parent, false);
			} else {
				view = convertView;
			}
			final TextView label = view.findViewById(R.id.loyalty_group_name_label);
			switch (LoyaltyGroupsActivity.this.state) {
				case NORMAL:
					label.setText(LoyaltyGroupsActivity.this.loyaltyGroups.get(position).name);
					break;
				case LOADING:
					label.setText("Loading...");
					break;
				case EMPTY:
					label.setText("You don't currently have any rewards");
					break;
			}
			return view;
		}
	}
}
