/*
 * Row for picking a print type. It shows the type's icon and label and marks the chosen row with a
 * radio button. Views are found once inflation finishes, so update must come after
 * onFinishInflate.
 */
package nz.co.dorravel.dorravel.controllers.printing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import nz.co.dorravel.dorravel.R;

public class PrintTypeCell extends LinearLayout {

    private ImageView typeImageContainer;
    private TextView typeLabel;
    private RadioButton radio;

    public PrintTypeCell(Context context) {
        super(context);
    }

    public PrintTypeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrintTypeCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        typeImageContainer = findViewById(R.id.type_image_container);
        typeLabel = findViewById(R.id.type_label);
        radio = findViewById(R.id.radio);
    }

    public void update(PrintType type, boolean selected) {
        typeImageContainer.setImageResource(type.icon);
        typeLabel.setText(type.label);
        // INVISIBLE rather than GONE keeps the radio's space, so selected and unselected rows stay
        // the same width.
        radio.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }

}
