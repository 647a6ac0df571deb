/*
 * Maps a user's profile, which can also be set directly from a profile form.
 */
package nz.co.dorravel.dorravel.model.users;

import nz.co.dorravel.dorravel.model.core.Entity;

public class User extends Entity {

    private String name;
    public String email;
    public String phone;
    public boolean marketing;

    public String getName() {
        return name;
    }

    /**
     * The name as the given session sees it: "You" for the session's own user.
     */
    public String getName(UserSession session) {
        // Compares with session.user through Entity's equals, so the session's own user reads
        // "You" and anyone else reads their stored name.
        return equals(session.user) ? "You" : name;
    }

    public void updateFromForm(String name, String email, String phone, boolean marketing) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.marketing = marketing;
    }

    @Override
    protected void mapping(MappableJsonObject json) {
        super.mapping(json);
        // Mapping goes through updateFromForm, so both fill the same four fields.
        updateFromForm(json.getString("name"), json.getString("email"), json.getString("phone"), json.getBoolean("marketing"));
    }
}
