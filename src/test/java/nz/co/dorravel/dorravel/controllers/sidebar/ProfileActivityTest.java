/*
 * Robolectric tests for the guest's profile screen. setUp resets the data, signs in the guest and
 * opens the activity. save() clicks save, waits for the error message label to be shown and
 * returns its text; that label carries both the success message and the server's error message.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.signIn(TestSupport.GUEST);
        activity = Robolectric.setupActivity(ProfileActivity.class);
    }

    @Test
    public void fieldsShowTheUserAndSaveUpdatesIt() {
        assertEquals("Alice Guest", text(R.id.name_field));
        assertEquals(TestSupport.GUEST, text(R.id.email_field));
        assertEquals("021 555 0101", text(R.id.phone_field));
        assertTrue(((CheckBox) activity.findViewById(R.id.marketing_checkbox)).isChecked());

        ((TextView) activity.findViewById(R.id.name_field)).setText("Alice Smith");
        // A successful save updates the current session. Signing in again also returns the new
        // name, so the change reached the server too.
        assertEquals("Profile updated successfully", save());
        assertEquals("Alice Smith", UserSession.getCurrent().user.getName());
        assertEquals("Alice Smith", TestSupport.signIn(TestSupport.GUEST).user.getName());
    }

    @Test
    public void serverErrorShowsItsMessage() {
        ((TextView) activity.findViewById(R.id.email_field)).setText("guest2@example.com");
        // Changing the email to one another account already uses fails on the server. The server's
        // message is shown, the session keeps the old email, and the save button stays visible.
        assertEquals("An account with this email already exists", save());
        assertEquals(TestSupport.GUEST, UserSession.getCurrent().user.email);
        assertTrue(activity.findViewById(R.id.save_button).isShown());
    }

    private String save() {
        activity.findViewById(R.id.save_button).performClick();
        TextView label = activity.findViewById(R.id.error_message_label);
        // The same label reports both success and failure, so waiting for it to be shown covers
        // both outcomes.
        TestSupport.waitFor("the message", label::isShown);
        return label.getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
