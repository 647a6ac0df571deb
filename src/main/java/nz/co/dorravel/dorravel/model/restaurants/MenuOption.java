/*
 * Maps one selectable option of a menu item: its name and the amount that choosing it changes the
 * item's price by.
 */
package nz.co.dorravel.dorravel.model.restaurants;

import nz.co.dorravel.dorravel.model.core.Entity;

public class MenuOption extends Entity {

    public String name;
    public float priceAdjustment;

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        name = json.getString("name");
        priceAdjustment = json.getFloat("priceAdjustment");
    }
}
