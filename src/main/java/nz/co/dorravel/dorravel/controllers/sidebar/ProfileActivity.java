/*
 * Shows the signed-in user's profile in an editable form and sends changes to the server. onCreate
 * fills the fields from the current session's user. Pressing save swaps the button for a progress
 * indicator and submits the form, including the new password. On either outcome it restores the
 * button and reports through the message label. On success the same name, email, phone and
 * marketing values are also written into the local user object, so the session matches what was
 * sent.
 */
package nz.co.dorravel.dorravel.controllers.sidebar;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import nz.co.dorravel.dorravel.R;
import nz.co.dorravel.dorravel.model.users.UserSession;

public class ProfileActivity extends AppCompatActivity {

	private TextView errorMessageLabel;
	private TextView nameField;
	private TextView emailField;
	private TextView phoneField;
	private TextView newPasswordField;
	private CheckBox marketingCheckbox;
	private Button saveButton;
	private ProgressBar loadingIndicator;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sidebar_profile_activity);

		if (savedInstanceState != null) {
			// Reads back the session that onSaveInstanceState stored, before the fields below are
			// filled from it.
			UserSession.restoreSession(savedInstanceState);
		}

		errorMessageLabel = findViewById(R.id.error_message_label);
		nameField = findViewById(R.id.name_field);
		emailField = findViewById(R.id.email_field);
		phoneField = findViewById(R.id.phone_field);
		newPasswordField = findViewById(R.id.new_password_field);
		marketingCheckbox = findViewById(R.id.marketing_checkbox);
		saveButton = findViewById(R.id.save_button);
		loadingIndicator = findViewById(R.id.loading_indicator);

		// The label stays hidden until a save finishes, and then carries either the success text
		// or the error message.
		errorMessageLabel.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.GONE);

		nameField.setText(UserSession.getCurrent().user.getName());
		emailField.setText(UserSession.getCurrent().user.email);
		phoneField.setText(UserSession.getCurrent().user.phone);
		marketingCheckbox.setChecked(UserSession.getCurrent().user.marketing);

		saveButton.setOnClickListener(v -> updatePressed());
	}

	private void updatePressed() {
		// Hiding the button while the request runs means it cannot be pressed again until one of
		// the callbacks below shows it.
		saveButton.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.VISIBLE);
		UserSession.getCurrent().updateProfile(
				nameField.getText().toString(),
				emailField.getText().toString(),
				phoneField.getText().toString(),
				marketingCheckbox.isChecked(),
				newPasswordField.getText().toString()
		)
				.then(v -> {
					// The fields are read again here, when the request completes, rather than when
					// it was sent. The new password is not passed, since updateFromForm takes only
					// the four profile values.
					UserSession.getCurrent().user.updateFromForm(
							nameField.getText().toString(),
							emailField.getText().toString(),
							phoneField.getText().toString(),
							marketingCheckbox.isChecked()
					);
					errorMessageLabel.setVisibility(View.VISIBLE);
					errorMessageLabel.setText("Profile updated successfully");
					saveButton.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.GONE);
				})
				.catchError(e -> {
					errorMessageLabel.setVisibility(View.VISIBLE);
					errorMessageLabel.setText(e.getLocalizedMessage());
					saveButton.setVisibility(View.VISIBLE);
					loadingIndicator.setVisibility(View.GONE);
				});
	}

	@Override protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		UserSession.storeSession(bundle);
	}
}
