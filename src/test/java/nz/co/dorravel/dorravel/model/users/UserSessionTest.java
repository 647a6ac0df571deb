/*
 * Checks two kinds of UserSession storage. Stored credentials follow the latest sign-in and are
 * cleared by logout. The current session also survives a saved-state Bundle that is written
 * through a Parcel and restored. Each test starts from TestSupport.reset.
 */
package nz.co.dorravel.dorravel.model.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void storedKeyIsTheLatestSignInsUntilLogout() {
        assertFalse(UserSession.hasStored());
        TestSupport.signIn(TestSupport.GUEST);
        TestSupport.signIn("guest2@example.com");
        assertTrue(UserSession.hasStored());
        // Signing in from storage yields the second account, so the second sign-in replaced the
        // first one's stored credentials.
        assertEquals("guest2@example.com", TestSupport.await(UserSession.loginWithStoredCredentials()).user.email);

        UserSession.getCurrent().logout();
        assertNull(UserSession.getCurrent());
        assertFalse(UserSession.hasStored());
    }

    @Test
    public void sessionSurvivesTheSavedStateBundle() {
        UserSession session = TestSupport.signIn(TestSupport.GUEST);
        Bundle saved = new Bundle();
        UserSession.storeSession(saved);
        // A round trip through a Parcel, as Android does for saved instance state, makes the
        // session go through real serialization instead of staying in the same Bundle object.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Logging out first shows that restoring does not depend on a session still being current.
        session.logout();

        UserSession.restoreSession(Bundle.CREATOR.createFromParcel(parcel));
        // Restoring must give back the same session object, not a new one.
        assertSame(session, UserSession.getCurrent());
        assertEquals(TestSupport.GUEST, session.user.email);
    }
}
