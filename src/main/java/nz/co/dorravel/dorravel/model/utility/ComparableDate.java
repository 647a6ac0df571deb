package nz.co.dorravel.dorravel.model.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A Date, now by default, that formats itself.
 */
public class ComparableDate extends Date {

    public String format(String pattern) {
        return formatDate(this, pattern);
    }

    /**
     * A null date gives "".
     */
    public static String formatDate(Date date, String pattern) {
        return date != null ? new SimpleDateFormat(pattern, Locale.getDefault()).format(date) : "";
    }
}
