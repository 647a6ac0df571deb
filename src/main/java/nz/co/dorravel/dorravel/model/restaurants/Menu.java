package nz.co.dorravel.dorravel.model.restaurants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import nz.co.dorravel.dorravel.model.core.Entity;

/**
 * from and to are times of day in the menu's timezone, held as Dates on 1970-01-01.
 */
public class Menu extends Entity {

    public String name;
    public List<MenuItem> menuItems;
    public String timezone;
    public Date from;
    public Date to;

    /**
     * Whether now's time of day lies between from and to, both included. A menu whose to is before
     * its from runs past midnight. A menu without hours is always available.
     */
    public boolean isAvailable() {
        if (from == null || to == null) {
            return true;
        }

        SimpleDateFormat format = timeFormat();
        String now = format.format(new Date());
        String from = format.format(this.from);
        String to = format.format(this.to);

        boolean afterFrom = now.compareTo(from) >= 0;
        boolean beforeTo = now.compareTo(to) <= 0;

        return from.compareTo(to) <= 0 ? afterFrom && beforeTo : afterFrom || beforeTo;
    }

    private SimpleDateFormat timeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone(timezone));
        return format;
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        name = json.getString("name");
        menuItems = json.getEntities("menuItems", MenuItem.class);
        timezone = json.getString("timezone");

        try {
            from = timeFormat().parse(json.getString("from"));
            to = timeFormat().parse(json.getString("to"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }
}
