/*
 * A sign-in and sign-up form whose mode is chosen by a tab. updateViews shows either the fields
 * for that mode or only a spinner while a request runs. On each start it tries any stored
 * credentials. Stored login, signIn and register all end in nextScreen. That method sends owners
 * to LoadingActivity and diners to ScanActivity, along with a restaurant token taken from a VIEW
 * link. Failures put the form back, with the server's message for manual attempts.
 */
package nz.co.dorravel.dorravel.controllers.login;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.Subscription;
import nz.co.dorravel.dorravel.model.users.UserSession;
import nz.co.dorravel.dorravel.services.MessagingService;

public class LoginActivity extends AppCompatActivity {
    /**
     * Tab positions; only SIGN_UP_INDEX is compared, so any other selected tab means sign-in mode.
     */
    private static final int LOGIN_INDEX = 0;
    private static final int SIGN_UP_INDEX = 1;
    private static final String SIGN_UP_BUTTON_TEXT = "Sign Up";
    private static final String LOGIN_BUTTON_TEXT = "Sign In";
    /**
     * Opened with ACTION_VIEW by forgotPasswordPressed, so another app on the device handles it.
     */
    private static final String FORGOT_PASSWORD_LINK = "https://www.ordering-app.example/reset-password.php";

    private TabLayout actionSelector;
    private TextView errorMessageLabel;
    private View nameContainer;
    private EditText nameField;
    private View emailContainer;
    private EditText emailField;
    private View passwordContainer;
    private EditText passwordField;
    private CheckBox marketingCheckbox;
    private Button loginButton;
    private TextView forgotPasswordButton;
    private View loadingIndicator;

    /**
     * These two flags pick the layout in updateViews; isLoading is checked first and overrides
     * isRegistering.
     */
    private boolean isRegistering = false;
    private boolean isLoading = false;
    /**
     * Taken from a VIEW link, handed to ScanActivity on the next diner login and then cleared, so
     * later logins do not reuse it.
     */
    private String restaurantToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_login_activity);

        Uri data = getIntent().getData();
        // Only a VIEW intent that carries data is read. For a link with "?token=abc",
        // restaurantToken becomes "abc"; a link without that parameter leaves it null.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && data != null) {
            String token = data.getQueryParameter("token");
            if (token != null) {
                this.restaurantToken = token;
            }
        }

        this.actionSelector = findViewById(R.id.action_selector);
        this.errorMessageLabel = findViewById(R.id.error_message_label);
        this.nameContainer = findViewById(R.id.name_container);
        this.nameField = findViewById(R.id.name_field);
        this.emailContainer = findViewById(R.id.email_container);
        this.emailField = findViewById(R.id.email_field);
        this.passwordContainer = findViewById(R.id.password_container);
        this.passwordField = findViewById(R.id.password_field);
        this.marketingCheckbox = findViewById(R.id.marketing_checkbox);
        this.loginButton = findViewById(R.id.login_button);
        this.forgotPasswordButton = findViewById(R.id.forgot_password_button);
        this.loadingIndicator = findViewById(R.id.loading_indicator);

        // Only selection changes the mode; reselecting the current tab does nothing.
        actionSelector.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                actionSelectorChanged(actionSelector);
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}
            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        // Any editor action moves to the next step, from name to email to password and then
        // submit, and returning true consumes the event.
        nameField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> { nameFinished(); return true; });
        emailField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> { emailFinished(); return true; });
        passwordField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> { passwordFinished(); return true; });
        loginButton.setOnClickListener((View v) -> loginPressed());
        forgotPasswordButton.setOnClickListener((View v) -> forgotPasswordPressed());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isLoading is set before the first updateViews, so a stored login shows only the spinner
        // and the form does not flash.
        this.isLoading = UserSession.hasStored();
        updateViews();

        // The fields are cleared on every start, so a typed password is not left behind when the
        // user returns from a later screen.
        nameField.setText("");
        emailField.setText("");
        passwordField.setText("");

        if (UserSession.hasStored()) {
            UserSession.loginWithStoredCredentials()
                    .then(this::nextScreen)
                    .catchError(error -> {
                        isLoading = false;
                        updateViews();
                    });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time this screen comes to the front, the current subscription is ended.
        Subscription.getCurrent().destroy();
    }

    private void nextScreen(UserSession user) {
        if (user.isOwner) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // check if SDK is high enough for notification channels
                MessagingService.createRestaurantChannel(getPackageName(), getSystemService(NotificationManager.class));
            }
            startActivity(new Intent(LoginActivity.this, LoadingActivity.class));
        } else {
            Intent intent = new Intent(LoginActivity.this, ScanActivity.class);
            // The token may be null here; clearing it afterwards means only the first diner login
            // after a link passes it on.
            intent.putExtra(ScanActivity.RESTAURANT_TOKEN, this.restaurantToken);
            this.restaurantToken = null;
            startActivity(intent);
        }
    }

    /**
     * Each branch puts all nine views in one list or the other, so every call sets every view,
     * whatever state came before. In both form modes the error label is hidden unless a message is
     * passed.
     */
    private void updateViews(String errorMessage) {
        List<View> showViews;
        List<View> hideViews;
        if (this.isLoading) {
            showViews = new ArrayList<>(Collections.singletonList(this.loadingIndicator));
            hideViews = new ArrayList<>(Arrays.asList(this.actionSelector, this.errorMessageLabel, this.nameContainer, this.emailContainer, this.passwordContainer, this.marketingCheckbox, this.loginButton, this.forgotPasswordButton));
        } else if (this.isRegistering) {
            // update for registering
            this.loginButton.setText(SIGN_UP_BUTTON_TEXT);

            showViews = new ArrayList<>(Arrays.asList(this.actionSelector, this.nameContainer, this.emailContainer, this.passwordContainer, this.marketingCheckbox, this.loginButton));
            hideViews = new ArrayList<>(Arrays.asList(this.loadingIndicator, this.errorMessageLabel, this.forgotPasswordButton));
        } else {
            // update for logging in
            this.loginButton.setText(LOGIN_BUTTON_TEXT);

            showViews = new ArrayList<>(Arrays.asList(this.actionSelector, this.emailContainer, this.passwordContainer, this.loginButton, this.forgotPasswordButton));
            hideViews = new ArrayList<>(Arrays.asList(this.nameContainer, this.marketingCheckbox, this.loadingIndicator, this.errorMessageLabel));
        }

        for (View view : showViews) {
            view.setVisibility(View.VISIBLE);
        }
        for (View view : hideViews) {
            view.setVisibility(View.GONE);
        }

        // This runs after the hide loop so a message overrides the label's hidden state; callers
        // pass one only after clearing isLoading.
        if (errorMessage != null) {
            this.errorMessageLabel.setVisibility(View.VISIBLE);
            this.errorMessageLabel.setText(errorMessage);
        }
    }

    private void updateViews() {
        this.updateViews(null);
    }

    private void shake(View view) {
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    private void signIn() {
        // Only an exactly empty field is rejected, and a space passes. The first empty field
        // shakes and no request is sent.
        if (this.emailField.getText().toString().equals("")) {
            shake(this.emailContainer);
            return;
        } else if (this.passwordField.getText().toString().equals("")) {
            shake(this.passwordContainer);
            return;
        }

        // The form, and its button, are hidden before the request, so it cannot be submitted again
        // while the request runs.
        this.isLoading = true;
        updateViews();

        UserSession.login(this.emailField.getText().toString(), this.passwordField.getText().toString())
                .then(this::nextScreen)
                .catchError(error -> {
                    this.isLoading = false;
                    updateViews(error.getMessage());
                });
    }

    private void register() {
        if (this.nameField.getText().toString().equals("")) {
            shake(this.nameContainer);
            return;
        } else if (this.emailField.getText().toString().equals("")) {
            shake(this.emailContainer);
            return;
        } else if (this.passwordField.getText().toString().equals("")) {
            shake(this.passwordContainer);
            return;
        }

        this.isLoading = true;
        updateViews();

        // The marketing checkbox is sent as the opt-in flag; sign-in ignores it.
        UserSession.register(this.nameField.getText().toString(), this.emailField.getText().toString(), this.passwordField.getText().toString(), this.marketingCheckbox.isChecked())
                .then(this::nextScreen)
                .catchError(error -> {
                    this.isLoading = false;
                    updateViews(error.getMessage());
                });
    }

    private void actionSelectorChanged(TabLayout sender) {
        // Example: selecting the tab at position 1 sets isRegistering true and shows the name
        // field and the checkbox.
        this.isRegistering = (sender.getSelectedTabPosition() == SIGN_UP_INDEX);
        updateViews();
    }

    private void nameFinished() {
        this.emailField.requestFocus();
        // Showing the soft keyboard keeps it open on the next field after focus moves.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.emailField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void emailFinished() {
        this.passwordField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.passwordField, InputMethodManager.SHOW_IMPLICIT);
    }

    private void passwordFinished() {
        loginPressed();
    }

    private void loginPressed() {
        // Focus is cleared on all three fields, including the name field hidden in sign-in mode,
        // before checking them.
        for (EditText view : new EditText[]{this.nameField, this.emailField, this.passwordField}) {
            view.clearFocus();
        }

        if (this.isRegistering) {
            register();
        } else {
            signIn();
        }
    }

    private void forgotPasswordPressed() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(FORGOT_PASSWORD_LINK)));
    }
}
