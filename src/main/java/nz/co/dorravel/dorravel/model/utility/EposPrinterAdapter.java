/*
 * Passes PrinterAdapter calls one for one to an Epson ePOS2 Printer, so docket and receipt code
 * can build text through the interface; each Epos2Exception passes to the caller.
 */
package nz.co.dorravel.dorravel.model.utility;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;

public class EposPrinterAdapter implements PrinterAdapter {
    private final Printer printer;

    public EposPrinterAdapter(Printer printer) {
        this.printer = printer;
    }

    @Override
    public void addText(String text) throws Epos2Exception {
        printer.addText(text);
    }

    @Override
    public void addTextAlign(Align align) throws Epos2Exception {
        // The printer's codes follow Align's order: 0 left, 1 centre, 2 right.
        printer.addTextAlign(align.ordinal());
    }
}
