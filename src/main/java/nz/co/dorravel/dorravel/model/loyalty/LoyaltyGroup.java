/*
 * A loyalty group the user belongs to. get downloads the list from loyalty/groups with the
 * session's body, and mapping adds the name to the shared Entity fields.
 */
package nz.co.dorravel.dorravel.model.loyalty;

import java.util.List;

import nz.co.dorravel.dorravel.model.core.Entity;
import nz.co.dorravel.dorravel.model.core.Promise;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class LoyaltyGroup extends Entity {

    public String name;

    /**
     * The user's loyalty groups.
     */
    public static Promise<List<LoyaltyGroup>> get(UserSession session) {
        return downloadAll(LoyaltyGroup.class, UserSession.url("loyalty/groups"), session.body());
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        name = json.getString("name");
    }
}
