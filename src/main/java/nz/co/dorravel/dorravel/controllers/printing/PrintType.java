/*
 * The three print choices, each paired with the label and drawable icon that PrintTypeCell shows.
 */
package nz.co.dorravel.dorravel.controllers.printing;

import nz.co.dorravel.dorravel.R;

public enum PrintType {
    ALL("All", R.drawable.printing_all),
    FOOD("Food", R.drawable.printing_food),
    DRINKS("Drinks", R.drawable.printing_drinks);

    public String label;
    public int icon;

    PrintType(String label, int icon) {
        this.label = label;
        this.icon = icon;
    }
}
