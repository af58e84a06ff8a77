/*
 * Login screen: it reads the username-or-email and password fields, checks them locally and hands
 * them to ServerFunctions for the login request. It also opens a password-reset dialog and moves
 * on to Register. onCreate must run before any click handler, because it builds sp, function and
 * server, which the handlers use. It stores itself in the static activity fields of this class and
 * of LandingPage.
 */
package com.tellenex;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.ive.CustomEditText;
import com.utils.CustomActivity;
import com.utils.Functions;
import com.utils.ServerFunctions;
import com.utils.SharePrefs;

public class LoginPage extends CustomActivity {

	/**
	 * Set to the running instance in onCreate and null until then; the same object is also written
	 * to LandingPage.activity.
	 */
	public static CustomActivity activity;

	SharePrefs sp;
	Functions function;
	private ServerFunctions server;
	private CustomEditText email;
	private CustomEditText password;
	private String emailStr;
	private String passwordStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		email = (CustomEditText) findViewById(R.id.editText1);
		password = (CustomEditText) findViewById(R.id.editText2);
		activity = LoginPage.this;
		LandingPage.activity = activity;
		String[] tmp = getResources().getString(R.string.email).split(" ");
		String uname = getResources().getString(R.string.username);
		String or = getResources().getString(R.string.or);
		emailHint = uname + " " + or + " " + tmp[0];

		emailHint = tmp[0];

		// The hint shown is only the first word of the email string resource, because the combined
		// username-or-email text built above is replaced before this call.
		email.setHint(emailHint);
		sp = new SharePrefs(LoginPage.this);
		function = new Functions(LoginPage.this);
		// The helpers are created last, so nothing above may use function, sp or server.
		server = new ServerFunctions(activity);

	}

	private String emailHint;

	/**
	 * Bound from the layout; it opens a full-screen translucent dialog with its own email field.
	 * On an empty or malformed address the reset button only shows a toast and leaves the dialog
	 * open. Only a valid address closes it, shows the progress dialog and asks the server to reset
	 * the password.
	 */
	public void forgot(View v) {
		final Dialog dialog = new Dialog(LoginPage.this,
				android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_forgot);
		final EditText email = (EditText) dialog.findViewById(R.id.editText1);
		Button reset = (Button) dialog.findViewById(R.id.reset);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

		reset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				String emailStr = email.getText().toString();
				if (emailStr.equals("")) {
					function.showToast(R.string.enter_email);
				} else if (!Functions.validateEmail(emailStr)) {
					function.showToast(R.string.enter_email_address);
				} else {
					dialog.dismiss();
					function.showDialog();
					getResources().getString(R.string.enter_email_address);
					server.resetPassword(emailStr);

				}
			}
		});
		dialog.show();
	}

	public void checkbox(View v) {

	}

	/**
	 * Runs only after verify passes. The raw password text is stored in the static
	 * ServerFunctions.passwordTxt before the request, and the field views themselves are passed to
	 * server.login.
	 */
	public void login(View v) {
		if (verify()) {
			ServerFunctions.passwordTxt = password.getText().toString();
			function.showDialog();
			server.login(email, password);
		}
	}

	/**
	 * The checks run in order and stop at the first failure with one toast: an empty username or
	 * email, then a password under 8 characters (7 fails, 8 passes). Email format is not checked
	 * here. Returns true only when both checks pass, and caches the texts in emailStr and
	 * passwordStr.
	 */
	boolean verify() {
		boolean allowReg = false;
		emailStr = email.getText().toString();
		passwordStr = password.getText().toString();
		if (emailStr.equals("")) {
			function.showToast(R.string.valid_login_username);
		} else if (passwordStr.length() < 8) {
			function.showToast(R.string.password_length);
		} else {
			allowReg = true;
		}
		return allowReg;
	}

	public void register(View v) {
		Intent intent = new Intent(activity, Register.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing Register in the back stack is brought forward
		// and the activities above it are finished, rather than a second one being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
