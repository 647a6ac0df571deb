/*
 * Exercises LoginActivity's sign-in, sign-up, stored-session, staff and forgot-password paths. The
 * submit helpers fill the form and tap the login button, and signUp switches to the second tab and
 * fills the extra fields first. opens checks which screen was launched next, and errorShown waits
 * for the error label before reading it. Each test starts from TestSupport.reset, so no session is
 * stored unless the test signs in.
 */
package nz.co.dorravel.dorravel.controllers.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.controllers.restaurant.RestaurantPagesActivity;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void signInOpensScan() {
        opens(ScanActivity.class, submit(TestSupport.GUEST, TestSupport.PASSWORD));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        assertEquals("Incorrect email or password", errorShown(submit(TestSupport.GUEST, "wrong")));
    }

    @Test
    public void emptyFieldShakesAndSendsNothing() {
        LoginActivity activity = submit("", "");
        // With both fields empty only the email container animates, so validation stops at the
        // first empty field.
        assertNotNull(activity.findViewById(R.id.email_container).getAnimation());
        assertNull(activity.findViewById(R.id.password_container).getAnimation());

        activity = submit(TestSupport.GUEST, "");
        assertNotNull(activity.findViewById(R.id.password_container).getAnimation());
        // The loading indicator stays gone, showing no request was started for an empty password.
        assertEquals(View.GONE, activity.findViewById(R.id.loading_indicator).getVisibility());
    }

    @Test
    public void signUpOpensScanAndATakenEmailShowsTheServersMessage() {
        opens(ScanActivity.class, signUp("new@example.com"));
        // The new session's user carries the name and marketing choice entered on the sign-up tab.
        assertEquals("New Person", UserSession.getCurrent().user.getName());
        assertTrue(UserSession.getCurrent().user.marketing);

        // Signing up with the guest's existing email is refused by the server, whose message is
        // shown.
        assertEquals("An account with this email already exists", errorShown(signUp(TestSupport.GUEST)));
    }

    @Test
    public void storedSessionSignsInWithTheFormHiddenAndAStaleOneShowsTheForm() throws Exception {
        // A stored session makes LoginActivity show the loading indicator and hide the form while
        // it signs in by itself.
        TestSupport.signIn(TestSupport.GUEST);
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_indicator).getVisibility());
        assertFalse(activity.findViewById(R.id.email_container).isShown());
        opens(ScanActivity.class, activity);

        // Resetting the server leaves the stored session stale, so the screen falls back to the
        // visible form and opens nothing.
        TestSupport.SERVER.reset();
        LoginActivity stale = Robolectric.setupActivity(LoginActivity.class);
        TestSupport.waitFor("the form", stale.findViewById(R.id.email_container)::isShown);
        assertNull(shadowOf(stale).getNextStartedActivity());
    }

    @Test
    public void staffSignInOpensTheRestaurantPages() {
        // Staff go through LoadingActivity first; building that screen from the returned intent
        // opens the restaurant pages.
        Intent loading = opens(LoadingActivity.class, submit(TestSupport.STAFF, TestSupport.PASSWORD));
        opens(RestaurantPagesActivity.class, Robolectric.buildActivity(LoadingActivity.class, loading).setup().get());
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        activity.findViewById(R.id.forgot_password_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Only the end of the path is checked, not the host; the data string is the failure
        // message, so a mismatch prints it.
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("/reset-password.php"));
    }

    private static LoginActivity submit(String email, String password) {
        return submit(Robolectric.setupActivity(LoginActivity.class), email, password);
    }

    /**
     * Returns the same activity so callers can inspect it; the click may start a request that
     * completes later.
     */
    private static LoginActivity submit(LoginActivity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email_field)).setText(email);
        ((EditText) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static LoginActivity signUp(String email) {
        // Selecting tab index 1 switches to sign-up, which exposes the name field and marketing
        // checkbox; the same login button then submits.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((TabLayout) activity.findViewById(R.id.action_selector)).getTabAt(1).select();
        ((EditText) activity.findViewById(R.id.name_field)).setText("New Person");
        ((CheckBox) activity.findViewById(R.id.marketing_checkbox)).setChecked(true);
        return submit(activity, email, TestSupport.PASSWORD);
    }

    private static Intent opens(Class<?> screen, Activity from) {
        // Returns the intent so callers can build the next screen from it.
        Intent intent = TestSupport.nextStarted(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String errorShown(LoginActivity activity) {
        TextView error = activity.findViewById(R.id.error_message_label);
        // The server's reply arrives asynchronously, so the label is awaited before its text is
        // read.
        TestSupport.waitFor("the error", error::isShown);
        return error.getText().toString();
    }
}
