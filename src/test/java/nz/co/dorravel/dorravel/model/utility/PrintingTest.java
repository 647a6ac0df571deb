/*
 * Checks how Printing.formatText lays out left and right text on fixed-width receipt lines.
 */
package nz.co.dorravel.dorravel.model.utility;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintingTest {

    @Test
    public void formatTextEndsTheRightTextAtTheLineWidth() {
        String wide = "Toasted sandwich with extra cheese please!";
        // Worked: the 42-character wide text fills a line by itself, so its price follows after
        // one space. An empty right text still pads its line with spaces, and the last line has no
        // newline.
        assertEquals("1 x Burger                          $22.50\n"
                        + "- Fries                                   \n"
                        + wide + " $9.00",
                Printing.formatText(Arrays.asList(new Pair<>("1 x Burger", "$22.50"), new Pair<>("- Fries", ""),
                        new Pair<>(wide, "$9.00"))));
    }
}
