/*
 * Robolectric test that logging out from the scan screen's sidebar clears the current session and
 * opens the sign-in form. The log-out action is performed directly on the sidebar's menu. The
 * started intent is checked by class name and then used to build the login activity, which must
 * show its email entry and not its loading indicator.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;
import nz.co.dorravel.dorravel.controllers.login.LoginActivity;
import nz.co.dorravel.dorravel.controllers.login.ScanActivity;
import nz.co.dorravel.dorravel.model.users.UserSession;

@RunWith(RobolectricTestRunner.class)
public class SidebarViewTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void logOutOpensTheSignInForm() {
        TestSupport.signIn(TestSupport.GUEST);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        // The drawer's opening animation never ends here, so the tap reaches the menu directly.
        SidebarView sidebar = scan.findViewById(R.id.sidebar);
        sidebar.getMenu().performIdentifierAction(R.id.log_out, 0);

        Intent intent = TestSupport.nextStarted(scan);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(UserSession.getCurrent());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // With no session left, the login screen shows the email entry rather than the loading
        // indicator.
        assertTrue(login.findViewById(R.id.email_container).isShown());
        assertFalse(login.findViewById(R.id.loading_indicator).isShown());
    }
}
