/*
 * Diners scan a table's QR code here. On each resume the camera starts, asking for permission if
 * needed. Each decoded text that parses as a hierarchical URI with a "token" query parameter opens
 * LoadingActivity with that token. A token handed over by LoginActivity opens LoadingActivity once
 * on the first resume, without a scan. The camera is released on pause, and back sends the app to
 * the background.
 */
package nz.co.dorravel.dorravel.controllers.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.Result;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.controllers.sidebar.SidebarView;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class ScanActivity extends AppCompatActivity {
    /**
     * Request code passed with each camera permission request.
     */
    private static final int CAMERA_REQUEST = 0;
    public static final String RESTAURANT_TOKEN = "restaurantToken";

    private CodeScanner codeScanner;
    private TextView messageLabel;
    private String restaurantToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_scan_activity);

        // This is read on every create, but it is used only once, in onResume. A recreated screen
        // takes the saved token, which is null once used.
        this.restaurantToken = getIntent().getStringExtra(RESTAURANT_TOKEN);

        // The saved value replaces the intent value, so a token already used and saved as null is
        // not used again after recreation.
        if (savedInstanceState != null) {
            UserSession.restoreSession(savedInstanceState);
            this.restaurantToken = savedInstanceState.getString(RESTAURANT_TOKEN);
        }

        this.messageLabel = findViewById(R.id.message_label);
        CodeScannerView scannerView = findViewById(R.id.viewport);
        codeScanner = new CodeScanner(this, scannerView);
        codeScanner.setDecodeCallback((Result result) -> handleResult(result));
        // The error is posted to the main looper before it touches the label, since views may only
        // be changed on the main thread.
        codeScanner.setErrorCallback(error -> new Handler(Looper.getMainLooper()).post(() ->
                messageLabel.setText(error.getMessage())
        ));
        // Tapping the viewport restarts the preview without waiting for a resume.
        scannerView.setOnClickListener(view -> codeScanner.startPreview());

        DrawerLayout drawer = findViewById(R.id.drawer);
        findViewById(R.id.sidebar_button).setOnClickListener(view -> SidebarView.openDrawer(drawer));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UserSession.storeSession(outState);
        outState.putString(RESTAURANT_TOKEN, restaurantToken);
    }

    private void startCamera() {
        // There are three cases. With permission granted the preview starts. If the system says to
        // show a rationale, a dialog explains the request first. Otherwise the permission is
        // requested directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            codeScanner.startPreview();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("TableOrder uses your camera to scan the QR code on your table");

            // OK asks for the permission; the rationale would still hold, so checking again would
            // only show this dialog again.
            builder.setNeutralButton(android.R.string.ok, (dialogInterface, i) ->
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST));

            builder.show();

        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startCamera();
        // Each resume also ends the current subscription.
        Subscription.getCurrent().destroy();

        // The token is cleared before LoadingActivity starts, so returning to this screen scans
        // normally instead of reopening it.
        if (this.restaurantToken != null) {
            Intent intent = new Intent(ScanActivity.this, LoadingActivity.class);
            intent.putExtra(LoadingActivity.TOKEN, this.restaurantToken);
            this.restaurantToken = null;
            startActivity(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The camera is freed on every pause and started again by startCamera in onResume.
        codeScanner.releaseResources();
    }

    private void handleResult(Result result) {
        String text = result.getText();
        if (text == null) {
            return;
        }

        Uri uri = Uri.parse(text);
        // getQueryParameter works only on hierarchical URIs, so opaque ones are skipped. Text
        // without a "token" parameter is also ignored below.
        if (uri == null || !uri.isHierarchical()) {
            return;
        }

        String restaurantToken = uri.getQueryParameter("token");
        if (restaurantToken != null) {
            Intent intent = new Intent(ScanActivity.this, LoadingActivity.class);
            intent.putExtra(LoadingActivity.TOKEN, restaurantToken);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background, so this screen does not close and drop back
        // to the login form.
        moveTaskToBack(true);
    }
}
