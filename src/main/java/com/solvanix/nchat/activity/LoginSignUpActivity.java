/*
 * Hosts a login form and a sign-up form in one placeholder and swaps between them, with the
 * boolean isLoginForm deciding which form the primary button submits, the button labels, the
 * toolbar up arrow and the back behaviour. A submit first checks connectivity, then reads the
 * fields from the current fragment's views, validates them locally and shows any problems in
 * tv_error. Only then does it show the progress dialog and pass the data to UserService, with this
 * activity as the listener. The result comes back through onLoginOrSignUp, which marks the Parse
 * user online, links the installation to that user and only then opens HomeActivity.
 */
package com.solvanix.nchat.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvanix.nchat.R;
import com.solvanix.nchat.Utilities;
import com.solvanix.nchat.logger.ChatLogger;
import com.solvanix.nchat.services.CommonService;
import com.solvanix.nchat.services.IUserService;
import com.solvanix.nchat.services.Listeners.LoginListener;
import com.solvanix.nchat.services.UserService;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import im.delight.android.location.SimpleLocation;

/**
 * Implements LoginListener so UserService can report login and sign-up results back through
 * onLoginOrSignUp.
 */
public class LoginSignUpActivity extends AppCompatActivity implements
		LoginListener {

	private Toolbar toolbar;
	/**
	 * The form EditTexts live inside the fragment layouts, not the activity layout, so they stay
	 * null until findLoginViews or findSignUpViews looks them up at submit time.
	 */
	public EditText et_email_login;
	private EditText et_password_login;
	private EditText et_username;
	private EditText et_email_signup;
	private EditText et_password_signup;
	private RelativeLayout loginLayout;
	/**
	 * Replaced on each showProgressDialog call and dismissed by the password-reset and login
	 * callbacks; it is null before the first submit, which is why onLoginOrSignUp checks it.
	 */
	private ProgressDialog progressDialog;
	private Button btnLogin;
	private Button btnSignUp;
	/**
	 * True while LoginFragment is shown; set by getLoginFragment and getSignUpFragment before
	 * anything else reads it.
	 */
	private boolean isLoginForm;
	private TextView tv_errors;
	private SimpleLocation location;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_login_sign_up);
			// Keeps the soft keyboard hidden when the screen first opens.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// The toolbar must be installed as the action bar before the first getLoginFragment
			// call, because that call sets the up arrow through getSupportActionBar.
			getToolbar();

			loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
			tv_errors = (TextView) findViewById(R.id.tv_error);
			btnLogin = (Button) findViewById(R.id.btn_login);
			btnLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// The connectivity check comes first; when offline, only a toast appears
						// and the form and error text stay as they are.
						if (new CommonService(LoginSignUpActivity.this).isConnectingToInternet()) {
							tv_errors.setVisibility(View.INVISIBLE);
							if (isLoginForm)
								userLogin();
							else
								userSignUp();
						} else {
							Toast.makeText(LoginSignUpActivity.this,
									getResources().getString(
											R.string.network_error_message), Toast.LENGTH_LONG)
									.show();
						}
					} catch (Exception e) {
						ChatLogger.logHandledException(e);
					}
				}
			});
			btnSignUp = (Button) findViewById(R.id.btn_sign_up);
			btnSignUp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					try {
						tv_errors.setVisibility(View.INVISIBLE);
						// The secondary button always switches to the other form, so its label
						// names the form it leads to.
						if (!isLoginForm)
							getLoginFragment();
						else
							getSignUpFragment();
					} catch (Exception e) {
						ChatLogger.logHandledException(e);
					}
				}
			});

			// Starts on the login form, which also sets the flag, the labels and the title.
			getLoginFragment();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}
	/**
	 * Sends a reset request for the trimmed address in the login email field, which must be
	 * non-empty and pass Utilities.isEmailValid. Otherwise an error dialog shows and no request is
	 * made. The callback shows either the success string or Parse's error message, then closes the
	 * progress dialog.
	 */
	public void forgetPassword() {
		if (!et_email_login.getText().toString().equals("")
				&& Utilities.isEmailValid(et_email_login.getText().toString()
				.trim())) {
			showProgressDialog();
			ParseUser.requestPasswordResetInBackground(et_email_login.getText()
					.toString().trim(), new RequestPasswordResetCallback() {
				public void done(ParseException e) {
					if (e == null) {
						// An email was successfully sent with reset
						// instructions.
						Utilities
								.showDialog(
										LoginSignUpActivity.this,
										getResources().getString(
												R.string.forget_password_sent));
					} else {
						Utilities.showDialog(LoginSignUpActivity.this,
								e.getMessage());
					}
					progressDialog.dismiss();
				}
			});
		} else {
			Utilities.showDialog(this,
					getResources().getString(R.string.error_password_reset_email));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login_sign_up, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// The up arrow is only enabled on the sign-up form, so pressing it always returns to
			// login.
			case android.R.id.home:
				try {
					getLoginFragment();
					switchBackToLogin();
				} catch (Exception e) {
					ChatLogger.logHandledException(e);
				}
				return true;
			default:
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The flag is set before switchButtonsUI and switchBackToLogin because both read it. A new
	 * LoginFragment replaces the placeholder, so anything typed in the previous form is discarded.
	 */
	private void getLoginFragment() {
		try {
			isLoginForm = true;
			switchButtonsUI();
			switchBackToLogin();
			setTitle("Login");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Replace the contents of the container with the new fragment
			ft.replace(R.id.form_placeholder, new LoginFragment());
			// Complete the changes added above
			ft.commit();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private void getSignUpFragment() {
		try {
			// Mirrors getLoginFragment with the flag cleared, so the up arrow appears and the
			// button labels swap.
			isLoginForm = false;
			switchButtonsUI();
			switchBackToLogin();
			setTitle("Sign Up");
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.replace(R.id.form_placeholder, new SignUpFragment());
			ft.commit();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private void getToolbar() {
		try {
			// Set a Toolbar to replace the ActionBar.
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * The up arrow shows only on the sign-up form, giving a second way back to login besides the
	 * back key.
	 */
	private void switchBackToLogin() {
		try {
			if (isLoginForm)
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			else
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private void switchButtonsUI() {
		try {
			// On the login form the primary button reads login and the secondary reads sign up; on
			// the sign-up form the two labels are swapped.
			if (isLoginForm) {
				btnLogin.setText(getResources().getString(
						R.string.layout_login_signup_login));
				btnSignUp.setText(getResources().getString(
						R.string.layout_login_signup_signup));
			} else {
				btnLogin.setText(getResources().getString(
						R.string.layout_login_signup_signup));
				btnSignUp.setText(getResources().getString(
						R.string.layout_login_signup_login));
			}
		} catch (Resources.NotFoundException e) {
			ChatLogger.logHandledException(e);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Back from the sign-up form returns to login instead of leaving; only on the login
			// form does it close the activity.
			if (isLoginForm)
				super.onBackPressed();
			else {
				getLoginFragment();
				switchBackToLogin();
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	public void userSignUp() {
		try {
			// Views are looked up on every submit because the fragment and its views are recreated
			// each time the forms are swapped.
			findSignUpViews();
			String username = et_username.getText().toString().trim();
			String email = et_email_signup.getText().toString().trim();
			String password = et_password_signup.getText().toString().trim();

			// The validator returns true when errors were found, so the request is made only when
			// it returns false. The fourth argument passed to userSignUp is null.
			if (!validateFormForSignUp(username, email, password)) {
				showProgressDialog();
				IUserService userService = UserService
						.getInstance(LoginSignUpActivity.this);
				userService.userSignUp(username, email, password, null, this);
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	public void findSignUpViews() {
		try {
			et_username = (EditText) findViewById(R.id.et_sign_up_username);
			et_email_signup = (EditText) findViewById(R.id.et_sign_up_email);
			et_password_signup = (EditText) findViewById(R.id.et_sign_up_password);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Returns true if any check fails and collects one message per failure in tv_error. The email
	 * must be non-empty and valid, and the password at least six characters after trimming. For
	 * example, all three fields empty gives three lines: username, email, password.
	 */
	public boolean validateFormForSignUp(String username, String email,
										 String password) {
		boolean validationError = false;
		try {
			StringBuilder validationErrorMessage = new StringBuilder();
			if (TextUtils.isEmpty(username)) {
				validationError = true;
				et_username.setError("Username can't be empty");
				validationErrorMessage.append(getString(R.string.error_blank_username));
				}
			if (TextUtils.isEmpty(email) || !Utilities.isEmailValid(email)) {
				// A separator is added only after an earlier message, so the text never starts
				// with a blank line.
				if (validationError) {
					validationErrorMessage.append(System
							.getProperty("line.separator"));
				}
				validationError = true;
				et_email_signup.setError("Email can't be empty");
				validationErrorMessage.append(getString(R.string.error_blank_email));
			}
			if (TextUtils.isEmpty(password) || password.length() < 6) {
				if (validationError) {
					validationErrorMessage.append(System
							.getProperty("line.separator"));
				}
				validationError = true;
				et_password_signup.setError("Password can't be empty");
				validationErrorMessage.append(getString(R.string.error_blank_password));
			}
			if (validationError) {
				tv_errors.setText(validationErrorMessage);
				tv_errors.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
			// After an unexpected exception the form counts as valid, so the caller goes on to
			// submit.
			validationError = false;
		}

		return validationError;
	}




	public void userLogin() {
		try {
			findLoginViews();
			String email = et_email_login.getText().toString().trim();
			String password = et_password_login.getText().toString().trim();
			// Login validation only checks that both fields are non-empty; the email format is not
			// checked here, unlike on sign-up.
			if (!validateFormForLogin(email, password)) {
				showProgressDialog();
				IUserService userService = UserService
						.getInstance(LoginSignUpActivity.this);
				userService.userLogin(email, password, this);
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	private void showProgressDialog() {
		// Stores the dialog so later callbacks can dismiss it.
		progressDialog = Utilities.progressDialogShow(LoginSignUpActivity.this,
				"Loading", "please wait");
	}

	public void findLoginViews() {
		try {
			et_email_login = (EditText) findViewById(R.id.et_login_username);
			et_password_login = (EditText) findViewById(R.id.et_login_password);
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * The username parameter receives the email field's text, and the blank-field message for it
	 * is set on et_email_login.
	 */
	public boolean validateFormForLogin(String username, String password) {
		boolean validationError = false;
		try {
			StringBuilder validationErrorMessage = new StringBuilder();
			if (TextUtils.isEmpty(username)) {
				validationError = true;
				validationErrorMessage
						.append(getString(R.string.error_blank_email_login));
				et_email_login.setError("Username can't be empty");
			}
			if (TextUtils.isEmpty(password)) {
				if (validationError) {
					validationErrorMessage.append(System
							.getProperty("line.separator"));
				}
				validationError = true;
				validationErrorMessage
						.append(getString(R.string.error_blank_password_login));
				et_password_login.setError("Password can't be empty");
			}
			if (validationError) {
				tv_errors.setText(validationErrorMessage);
				tv_errors.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
		return validationError;
	}

	public void goToHome() {
		try {
			Intent intent = new Intent(LoginSignUpActivity.this,
					HomeActivity.class);
			startActivity(intent);
			// finish removes this screen from the back stack, so back from home does not return to
			// the login form.
			finish();
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	/**
	 * Skips this screen when Parse already holds a current user, for example from an earlier
	 * session.
	 */
	public void checkForLoggedUser() {
		try {
			ParseUser user = ParseUser.getCurrentUser();
			if (user != null) {
				goToHome();
			}
		} catch (Exception e) {
			ChatLogger.logHandledException(e);
		}
	}

	@Override
	public void onLoginOrSignUp(ParseException e) {
		try {
			// A null exception means the login or sign-up succeeded; otherwise the error branch
			// below runs.
			if (e == null) {
				//Get current user
				ParseUser user = ParseUser.getCurrentUser();
				//Set current user online status to true
				user.put("onLine", true);
				// Order matters: first the online flag is saved, then the installation is linked
				// to this user with an empty groupId, and only after both saves succeed does the
				// dialog close and home open. If either save fails, nothing navigates: the dialog
				// closes and the error shows as a failed login does.
				user.saveInBackground(new SaveCallback() {
					public void done(ParseException e) {
						if (e == null) {
							//when successfully set current user online status to true then set current installation's properties
							try {
									ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
									if (parseInstallation != null) {
										parseInstallation.put("user", ParseUser.getCurrentUser());
										parseInstallation.put("groupId", "");
										// saveEventually can hold the save until the device is
										// online, and home opens only when this callback runs.
										parseInstallation.saveEventually(new SaveCallback() {
											@Override
											public void done(ParseException e) {
												if (e != null) {
													ChatLogger.logHandledException(e);
													// Calls this method again with a non-null error, so
													// the error branch closes the dialog and shows the
													// message.
													onLoginOrSignUp(e);
												} else {
													if (progressDialog != null)
														progressDialog.dismiss();
													goToHome();

												}
											}
										});
									}
							} catch (Exception e1) {
								ChatLogger.logHandledException(e1);
							}
						} else {
							// A failure to save the online flag is reported the same way as a
							// failed login.
							onLoginOrSignUp(e);
						}
					}
				});

			} else {
				if (progressDialog != null)
					progressDialog.dismiss();
				// Looks up the same tv_error view that onCreate stored in the field and puts "* "
				// before the Parse message.
				TextView tv_errors = (TextView) findViewById(R.id.tv_error);
				tv_errors.setText("* " + e.getMessage());
				tv_errors.setVisibility(View.VISIBLE);
			}
		} catch (Exception e1) {
			// Any unexpected exception still closes the dialog, so the screen does not stay
			// blocked behind it.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			ChatLogger.logHandledException(e1);
		}
	}
}
