package nz.co.dorravel.dorravel.controllers.login;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void signInOpensScan() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email_field)).setText(TestSupport.GUEST);
        ((EditText) activity.findViewById(R.id.password_field)).setText(TestSupport.PASSWORD);
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(ScanActivity.class.getName(), TestSupport.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.email_field)).setText(TestSupport.GUEST);
        ((EditText) activity.findViewById(R.id.password_field)).setText("wrong");
        activity.findViewById(R.id.login_button).performClick();
        TextView error = activity.findViewById(R.id.error_message_label);
        TestSupport.waitFor("the error", () -> error.isShown());
        assertEquals("Incorrect email or password", error.getText().toString());
    }
}
