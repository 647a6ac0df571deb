package nz.co.dorravel.dorravel.model.restaurants;

import java.util.List;

import nz.co.dorravel.dorravel.model.core.Entity;

/**
 * Options of which an order item takes at most one.
 */
public class MenuOptionGroup extends Entity {

    public String name;
    public List<MenuOption> options;

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        name = json.getString("name");
        options = json.getEntities("options", MenuOption.class);
    }
}
