/*
 * A header row for a menu that shows its name, an indicator rotated 90 degrees when the section is
 * open, and an availability line. That line appears only when the menu is not available right now
 * and gives the hours it opens.
 */
package nz.co.dorravel.dorravel.controllers.ordering.menu_tables;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.restaurants.Menu;

public class MenuCell extends ConstraintLayout {
    private static final String TIME_STRING = "h:mm a";
    private static final String AVAILABLE_STRING = "Available from %s to %s";
    private ImageView openIndicator;
    private TextView nameLabel;
    private TextView availabilityLabel;

    public MenuCell(Context context) {
        super(context);
    }

    public MenuCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.openIndicator = findViewById(R.id.open_indicator);
        this.nameLabel = findViewById(R.id.name_label);
        this.availabilityLabel = findViewById(R.id.availability_label);
    }

    public void update(Menu menu, boolean open) {
        this.nameLabel.setText(menu.name);

        float indicatorAngle = open ? 90.0F : 0.0F;
        this.openIndicator.setRotation(indicatorAngle);

        boolean available = menu.isAvailable();
        // The label is hidden while the menu is available and shown otherwise.
        this.availabilityLabel.setVisibility(available ? GONE : VISIBLE);
        if (!available) {
            // Times are formatted in the menu's own time zone with a 12-hour pattern, whatever the
            // device zone. A start at 17:30 menu time reads "Available from 5:30 PM to ..." in an
            // English locale. A new formatter is built on each call because it carries its own
            // time zone setting.
            DateFormat dateFormat = new SimpleDateFormat(TIME_STRING, Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone(menu.timezone));
            String from = dateFormat.format(menu.from);
            String to = dateFormat.format(menu.to);

            this.availabilityLabel.setText(String.format(AVAILABLE_STRING, from, to));
        }

    }
}
