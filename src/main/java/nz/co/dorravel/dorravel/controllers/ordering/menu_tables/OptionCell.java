/*
 * Draws one menu option row: the option name, plus a signed price adjustment when one is set, and
 * an image marking it selected or unselected. The child views are looked up in onFinishInflate, so
 * update works only on a cell inflated from layout.
 */
package nz.co.dorravel.dorravel.controllers.ordering.menu_tables;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.restaurants.MenuOption;

public class OptionCell extends LinearLayout {

    /**
     * Arguments are name, sign and absolute amount; an adjustment of -1.5 on "Cheese" gives
     * "Cheese (-$1.50)", with the decimal mark taken from the default locale.
     */
    private static final String NAME_FORMAT = "%s (%s$%.2f)";

    private ImageView selectedIndicator;
    private TextView nameLabel;

    public OptionCell(Context context) {
        super(context);
    }

    public OptionCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptionCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        selectedIndicator = findViewById(R.id.selected_indicator);
        nameLabel = findViewById(R.id.name_label);
    }

    public void update(MenuOption option, boolean isSelected) {

        // With a zero adjustment only the name is shown, with no price part.
        if (option.priceAdjustment != 0) {
            nameLabel.setText(String.format(Locale.getDefault(), NAME_FORMAT, option.name, option.priceAdjustment >= 0 ? "+" : "-", Math.abs(option.priceAdjustment)));
        } else {
            nameLabel.setText(option.name);
        }

        if (isSelected) {
            selectedIndicator.setImageResource(R.drawable.menu_table_option_selected);
        } else {
            selectedIndicator.setImageResource(R.drawable.menu_table_option_unselected);
        }
    }

}
