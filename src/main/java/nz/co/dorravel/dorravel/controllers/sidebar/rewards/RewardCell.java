/*
 * Custom list cell that renders one reward: its label, progress text, a progress bar, and a date
 * line whose title and background colour depend on the reward's status. Child views are looked up
 * once in onFinishInflate, so the cell must come from an inflated layout before update is called.
 * A used reward shows its use date on grey. Otherwise the expiry date is shown, on orange once
 * progress has reached 1 or on turquoise while it is below.
 */
package nz.co.dorravel.dorravel.controllers.sidebar.rewards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.loyalty.Reward;
import nz.co.dorravel.dorravel.model.utility.ComparableDate;

public class RewardCell extends FrameLayout {

	private static final String CURRENT_TEXT = "Expires: ";
	private static final String EXPIRY_FORMAT = "d MMM yyyy";
	private static final String USED_TEXT = "Used: ";
	private static final int AVAILABLE_COLOUR = R.color.orange;
	private static final int PENDING_COLOUR = R.color.turquoise;
	private static final int USED_COLOUR = android.R.color.darker_gray;

	private View background;
	private TextView dealNameLabel;
	private TextView progressLabel;
	private TextView dateTitleLabel;
	private TextView dateLabel;
	private ProgressBar progressBar;

	public RewardCell(@NonNull Context context) {
		super(context);
	}

	public RewardCell(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public RewardCell(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These lookups are the only place the fields are set, so a cell built with a constructor
		// alone and never inflated has null views when update runs.
		this.background = this.findViewById(R.id.background);
		this.dealNameLabel = this.findViewById(R.id.deal_name_label);
		this.progressLabel = this.findViewById(R.id.progress_label);
		this.dateTitleLabel = this.findViewById(R.id.date_title_label);
		this.dateLabel = this.findViewById(R.id.date_label);
		this.progressBar = this.findViewById(R.id.progress_bar);
	}

	public void update(Reward reward) {
		this.dealNameLabel.setText(reward.label);
		this.progressLabel.setText(reward.progressString);
		// The fraction is scaled by 100 and truncated: 0.75 gives 75, and 0.999 gives 99.
		this.progressBar.setProgress((int) (reward.progressAmount * 100));
		// A used date wins over progress, so a used reward is grey even at full progress.
		if (reward.used != null) {
			this.dateTitleLabel.setText(USED_TEXT);
			this.dateLabel.setText(ComparableDate.formatDate(reward.used, EXPIRY_FORMAT));
			this.background.setBackgroundColor(this.getResources().getColor(USED_COLOUR));
		} else {
			this.dateTitleLabel.setText(CURRENT_TEXT);
			this.dateLabel.setText(ComparableDate.formatDate(reward.expires, EXPIRY_FORMAT));
			// Exactly 1 counts as available; 0.99 stays pending.
			if (reward.progressAmount >= 1) {
				this.background.setBackgroundColor(this.getResources().getColor(AVAILABLE_COLOUR));
			} else {
				this.background.setBackgroundColor(this.getResources().getColor(PENDING_COLOUR));
			}
		}
	}
}
