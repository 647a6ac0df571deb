/*
 * Lists the rewards of one loyalty group, taken from the launching intent or, after recreation,
 * from the saved-instance bundle. onCreate binds the adapter to an empty list and fetches the
 * rewards for the group and the current session. It then swaps in the result and notifies the
 * adapter. Each row is a RewardCell updated from the reward at its position.
 */
package nz.co.dorravel.dorravel.controllers.sidebar.rewards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.loyalty.LoyaltyGroup;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class RewardsActivity extends AppCompatActivity {

	/**
	 * Key shared by the launching intent extra and this activity's saved state.
	 */
	public static final String LOYALTY_GROUP = "loyaltyGroup";

	private LoyaltyGroup loyaltyGroup;

	/**
	 * Empty until the fetch returns, so the list shows no rows at first rather than reading a null
	 * list.
	 */
	private List<Reward> rewards = new ArrayList<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sidebar_rewards_activity);

		if (savedInstanceState != null) {
			UserSession.restoreSession(savedInstanceState);
			// On recreation the bundle's copy is used rather than the intent, matching what
			// onSaveInstanceState wrote.
			this.loyaltyGroup = (LoyaltyGroup) savedInstanceState.getSerializable(LOYALTY_GROUP);
		} else {
			this.loyaltyGroup = (LoyaltyGroup) this.getIntent().getSerializableExtra(LOYALTY_GROUP);
		}

		final ListView list = findViewById(R.id.content);
		list.setAdapter(this.adapter);

		Reward.get(this.loyaltyGroup, UserSession.getCurrent()).then(rewards -> {
			this.rewards = rewards;
			this.adapter.notifyDataSetChanged();
		});
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		UserSession.storeSession(bundle);
		bundle.putSerializable(LOYALTY_GROUP, this.loyaltyGroup);
	}

	private final BaseAdapter adapter = new RewardsAdapter();

	private class RewardsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return RewardsActivity.this.rewards.size();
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
			final RewardCell view;

			// A recycled view is reused only when it is already a RewardCell. The cast after
			// inflating relies on the cell layout's root being a RewardCell.
			if (convertView instanceof RewardCell) {
				view = (RewardCell) convertView;
			} else {
				final LayoutInflater inflater = getLayoutInflater();
				view = (RewardCell) inflater.inflate(R.layout.sidebar_rewards_reward_cell, parent, false);
			}

			view.update(RewardsActivity.this.rewards.get(position));
			return view;
		}
	}

}
