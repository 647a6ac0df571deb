/*
 * A subtotal cell that registers itself with Printing once inflated. It disables and dims its
 * print button while a print job runs, and restores the button when printing finishes.
 */
package nz.co.dorravel.dorravel.controllers.order_details.orders;

import android.content.Context;
import android.util.AttributeSet;

import nz.co.dorravel.dorravel.model.utility.Printing;

public class SubtotalCell extends BaseSubtotalCell implements Printing.PrintingListener {
    public SubtotalCell(Context context) {
        super(context);
    }

    public SubtotalCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtotalCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Printing.addPrintingListener(this);
    }

    @Override
    public void printingStarted() {
        // Half alpha marks the disabled state on screen; printingFinished reverses both changes.
        printButton.setEnabled(false);
        printButton.setAlpha(0.5f);
    }

    @Override
    public void printingFinished() {
        printButton.setEnabled(true);
        printButton.setAlpha(1.0f);
    }

}
