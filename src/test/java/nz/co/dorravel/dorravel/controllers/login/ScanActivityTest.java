/*
 * Tests ScanActivity, which reads QR codes and opens LoadingActivity with the token from a code's
 * link. camera writes a QR image and publishes its path in the scanner.image property. tearDown
 * clears that property so it cannot leak into later tests. The tests cover a granted permission,
 * the rationale dialog, ignored codes, and a token link carried through sign-in.
 */
package nz.co.dorravel.dorravel.controllers.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static nz.co.dorravel.dorravel.TestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import nz.co.dorravel.dorravel.R;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Before
    public void setUp() throws Exception {
        reset();
        signIn(GUEST);
    }

    @After
    public void tearDown() {
        System.clearProperty("scanner.image");
    }

    /** Points the camera stand-in at a new PNG of a QR code holding text. */
    private static void camera(String text) throws Exception {
        // Encodes into a 200 by 200 bit matrix; a true bit becomes a black pixel (0) and a false
        // bit white (0xFFFFFF).
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // i walks the image row by row, with x = i % 200 and y = i / 200; for example, i = 401
        // sets pixel (1, 2).
        for (int i = 0; i < 200 * 200; i++) {
            image.setRGB(i % 200, i / 200, matrix.get(i % 200, i / 200) ? 0 : 0xFFFFFF);
        }
        // Each call makes a new temp file, removed when the JVM exits.
        File file = File.createTempFile("code", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("scanner.image", file.getPath());
    }

    private static void assertOpensLoading(ScanActivity scan, String token) {
        assertEquals(token, nextStarted(scan, LoadingActivity.class).getStringExtra(LoadingActivity.TOKEN));
    }

    @Test
    public void scanOpensLoadingWithTheTablesToken() throws Exception {
        // With CAMERA granted the activity scans as soon as it starts, without waiting for a tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        camera("https://www.app.example/?token=table1");
        assertOpensLoading(Robolectric.setupActivity(ScanActivity.class), "table1");
    }

    @Test
    public void okOnTheCameraRationaleAsksForThePermission() {
        // With the rationale flag set, the activity shows an explanation dialog first, so nothing
        // is requested yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        assertNull(shadowOf(scan).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idles the main looper to run work queued by the click before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void codeWithoutTokenIsIgnored() throws Exception {
        // Without the camera permission nothing is scanned until the viewfinder is tapped.
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        shadowOf(scan).getNextStartedActivity(); // the camera permission request
        // One link lacks a token and the other code is not a link at all; each must decode yet
        // open nothing.
        for (String text : new String[]{"https://www.app.example/menu", "WIFI:T:WPA;S:HarbourCafe-Guest;P:flatwhite42;;"}) {
            camera(text);
            scan.findViewById(R.id.viewport).performClick();
            // The decoded code is the next thing posted to the main looper.
            long end = System.currentTimeMillis() + 10000;
            // Decoding happens off the main thread, so the test polls until something is queued on
            // the main looper, failing after 10 seconds.
            while (shadowOf(Looper.getMainLooper()).isIdle()) {
                assertTrue("no code decoded", System.currentTimeMillis() < end);
                Thread.sleep(5);
            }
            // Running the queued result lets the activity handle the code; no started activity
            // shows it was ignored.
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(scan).getNextStartedActivity());
        }
        // A token code after the ignored ones still opens loading, so ignoring a code does not
        // stop later scans.
        camera("https://www.app.example/?token=table1");
        scan.findViewById(R.id.viewport).performClick();
        assertOpensLoading(scan, "table1");
    }

    @Test
    public void linkWithTokenReachesLoadingAfterSignIn() throws Exception {
        // Resets again to drop the session made in setUp, so the link reaches a signed-out
        // LoginActivity.
        reset();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/?token=table1"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, link).setup().get();
        ((EditText) login.findViewById(R.id.email_field)).setText(GUEST);
        ((EditText) login.findViewById(R.id.password_field)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // The link's token is carried through sign-in into ScanActivity's intent, which opens
        // loading straight away.
        assertOpensLoading(Robolectric.buildActivity(ScanActivity.class, nextStarted(login, ScanActivity.class)).setup().get(), "table1");
    }
}
