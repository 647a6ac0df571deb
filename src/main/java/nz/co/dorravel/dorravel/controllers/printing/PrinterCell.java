/*
 * Row for picking a printer. It shows the printer name and marks the chosen row with a radio
 * button, using views looked up after inflation.
 */
package nz.co.dorravel.dorravel.controllers.printing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import nz.co.dorravel.dorravel.R;

public class PrinterCell extends LinearLayout {

    private TextView printerLabel;
    private RadioButton radio;

    public PrinterCell(Context context) {
        super(context);
    }

    public PrinterCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrinterCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        printerLabel = findViewById(R.id.printer_label);
        radio = findViewById(R.id.radio);
    }

    public void update(String printer, boolean selected) {

        printerLabel.setText(printer);

        // INVISIBLE keeps the radio's space, so every row lines up whether or not it is selected.
        radio.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

    }

}
