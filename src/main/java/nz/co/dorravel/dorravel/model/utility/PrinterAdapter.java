package nz.co.dorravel.dorravel.model.utility;

import com.epson.epos2.Epos2Exception;

/**
 * The printer commands that docket and receipt building needs.
 */
public interface PrinterAdapter {
    enum Align { LEFT, CENTER, RIGHT }

    void addText(String text) throws Epos2Exception;

    void addTextAlign(Align align) throws Epos2Exception;
}
