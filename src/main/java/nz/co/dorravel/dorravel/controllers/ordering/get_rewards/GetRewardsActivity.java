/*
 * A screen that lets the user pick rewards from a list and hands the chosen reward ids back to the
 * caller. The reward list and the starting id list arrive as serializable intent extras, or come
 * from the saved bundle after recreation together with the user session. Each row is a
 * GetRewardCell bound by the inner adapter. Row taps come back through select and unselect, which
 * edit the id list and refresh the adapter so every row is rebound with its new state. Leaving by
 * back or by the done button returns the id list with RESULT_OK.
 */
package nz.co.dorravel.dorravel.controllers.ordering.get_rewards;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class GetRewardsActivity extends AppCompatActivity implements GetRewardCell.RewardCellListener {
    public static final String REWARDS = "rewards";
    public static final String CURRENT_REWARD_IDS = "currentRewardIds";

    private ArrayList<Reward> rewards;
    private ArrayList<Integer> currentRewardIds;
    private final BaseAdapter rewardsAdapter = new RewardsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.ordering_get_rewards_activity);

        // A non-null bundle means the activity is being recreated, so the state saved in
        // onSaveInstanceState wins over the launch intent, which holds only the starting
        // selection. Both lists must be present in one source or the other, since getCount and
        // select dereference them.
        if (savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            this.rewards = (ArrayList<Reward>) savedInstanceState.getSerializable(REWARDS);
            this.currentRewardIds = (ArrayList<Integer>) savedInstanceState.getSerializable(CURRENT_REWARD_IDS);
        } else {
            this.rewards = (ArrayList<Reward>) this.getIntent().getSerializableExtra(REWARDS);
            this.currentRewardIds = (ArrayList<Integer>) this.getIntent().getSerializableExtra(CURRENT_REWARD_IDS);
        }

        ((ListView) this.findViewById(R.id.reward_list)).setAdapter(this.rewardsAdapter);
        // Done reuses the back path, so both exits report the result the same way.
        this.findViewById(R.id.done_button).setOnClickListener(v -> this.onBackPressed());
    }

    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(CURRENT_REWARD_IDS, this.currentRewardIds);
        // The result has to be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        this.setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
        outState.putSerializable(REWARDS, this.rewards);
        outState.putSerializable(CURRENT_REWARD_IDS, this.currentRewardIds);
    }

    @Override
    public void select(Reward reward) {
        this.currentRewardIds.add(reward.id);
        this.rewardsAdapter.notifyDataSetChanged();
    }

    @Override
    public void unselect(Reward reward) {
        this.currentRewardIds.remove(reward.id);
        this.rewardsAdapter.notifyDataSetChanged();
    }

    private class RewardsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return GetRewardsActivity.this.rewards.size();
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
            Reward reward = GetRewardsActivity.this.rewards.get(position);

            GetRewardCell cell;
            if (!(convertView instanceof GetRewardCell)) {
                cell = (GetRewardCell) GetRewardsActivity.this.getLayoutInflater().inflate(R.layout.ordering_get_rewards_reward_cell, parent, false);
            } else {
                cell = (GetRewardCell) convertView;
            }

            // A row counts as added when its reward id is in the current id list. This is worked
            // out again on every bind, so the cells keep no selection of their own.
            boolean added = GetRewardsActivity.this.currentRewardIds.indexOf(reward.id) != -1;

            cell.update(reward, added);
            cell.listener = GetRewardsActivity.this;

            return cell;
        }
    }
}
