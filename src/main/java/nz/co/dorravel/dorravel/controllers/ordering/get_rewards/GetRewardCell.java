/*
 * A list row that shows one reward's label and a button labelled "Get" or "Remove", and reports
 * taps on that button to a listener. update must run before any tap, because it stores the reward
 * and its selected flag, and the tap handler reads both. The cell never flips its own flag. The
 * listener is expected to change its data and call update again, which relabels the button.
 */
package nz.co.dorravel.dorravel.controllers.ordering.get_rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.loyalty.Reward;

public class GetRewardCell extends FrameLayout {
    private TextView dealNameLabel;
    private Button toggleButton;
    private Reward reward;
    private boolean rewardSelected;
    public RewardCellListener listener;

    public GetRewardCell(Context context) {
        super(context);
    }

    public GetRewardCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetRewardCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.dealNameLabel = findViewById(R.id.deal_name_label);
        this.toggleButton = findViewById(R.id.toggle_button);

        this.toggleButton.setOnClickListener(v -> this.togglePressed());
    }

    public void update(Reward reward, boolean added) {
        this.reward = reward;
        this.rewardSelected = added;

        this.dealNameLabel.setText(reward.label);

        this.toggleButton.setText(added ? "Remove" : "Get");
    }

    private void togglePressed() {
        if (this.listener == null) return;
        // The choice rests on the flag stored at the last update, so a second tap before the
        // rebind sends the same call again.
        if (this.rewardSelected) {
            this.listener.unselect(this.reward);
        } else {
            this.listener.select(this.reward);
        }
    }

    public interface RewardCellListener {
        void select(Reward reward);
        void unselect(Reward reward);
    }
}
