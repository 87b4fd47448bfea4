/*
 * Swaps one screen among three layouts: the sign-in choices, the e-mail sign-in form and the
 * e-mail sign-up form. The shown layout is kept in a field, so back returns to the choices before
 * it leaves. Each call to show sets the content view and wires that layout's buttons. Network
 * buttons enable a Network, and the e-mail forms go through Auth with a shared listener; every
 * success path ends in signedIn, which finishes with RESULT_OK.
 */
package com.lanvevel.tellenia.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.lib.Auth;
import com.lanvevel.tellenia.lib.Network;
import com.lanvevel.tellenia.lib.network.Network_Facebook;
import com.lanvevel.tellenia.lib.network.Network_Foursquare;
import com.lanvevel.tellenia.lib.network.Network_Twitter;

/**
 * Sign in through Facebook, Twitter or Foursquare, or with a Friendswhere e-mail account (sign in
 * or sign up). A successful sign-in returns RESULT_OK to the launcher, which opens the map.
 */
public class LoginActivity extends BaseActivity {

	private LoginActivity context = this;
	private int layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		show(R.layout.login);
	}

	@Override
	public void onBackPressed() {
		// From either e-mail form, back returns to the sign-in choices. Only from the choices does
		// it leave, without RESULT_OK, so the launcher finishes too.
		if (layout != R.layout.login) {
			show(R.layout.login);
		} else {
			super.onBackPressed();
		}
	}

	private void show(int layout) {
		// Recorded before the view is set so onBackPressed knows which layout is up; the else
		// branch below treats any layout other than the first two as the sign-up form.
		this.layout = layout;
		setContentView(layout);
		if (layout == R.layout.login) {
			signInWith(R.id.signin_facebook, "Facebook", new Network_Facebook());
			signInWith(R.id.signin_twitter, "Twitter", new Network_Twitter());
			signInWith(R.id.signin_foursquare, "Foursquare", new Network_Foursquare());
			findViewById(R.id.signin_friendswhere).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					show(R.layout.friendswhere_login);
				}
			});
		} else if (layout == R.layout.friendswhere_login) {
			findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (filled(R.id.field_email, R.id.field_password)) {
						showLoading("Signing in...");
						Auth.instance().login(context, text(R.id.field_email), text(R.id.field_password), authListener);
					}
				}
			});
			findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					show(R.layout.friendswhere_signup);
				}
			});
		} else {
			findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (filled(R.id.field_email, R.id.field_password, R.id.field_firstname, R.id.field_lastname)) {
						showLoading("Signing up...");
						Auth.instance().signup(context, text(R.id.field_email), text(R.id.field_password), text(R.id.field_firstname),
								text(R.id.field_lastname), text(R.id.field_phone), authListener);
					}
				}
			});
		}
	}

	private void signInWith(int button, final String name, final Network network) {
		findViewById(button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				network.enable(new Network.NetworkListener() {
					public void networkDidEnable(String ref, JsonObject userInfo) {
						signedIn();
					}

					// When the network asks for dialogs to be suppressed the failure stays silent;
					// otherwise an alert names the network.
					public void networkDidNotEnable(boolean supressDialogs) {
						if (!supressDialogs) {
							message(name + " Login", "There was a problem logging you in with " + name + ". Please try again.");
						}
					}
				}, false);
			}
		});
	}

	/**
	 * Shared by sign-in and sign-up: both hide the loading indicator their button showed, then
	 * either finish signed in or show Auth's failure message.
	 */
	private Auth.AuthListener authListener = new Auth.AuthListener() {
		public void authDidSucceed(JsonObject profile) {
			hideLoading();
			signedIn();
		}

		public void authDidFail(String message) {
			hideLoading();
			message("Login", message);
		}
	};

	private void signedIn() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	private String text(int field) {
		return ((EditText) findViewById(field)).getText().toString();
	}

	/**
	 * Stops at the first field that is empty or only whitespace and shows a single alert; the
	 * phone field is not passed in, so sign-up goes ahead with an empty phone.
	 */
	private boolean filled(int... fields) {
		for (int field : fields) {
			if (text(field).trim().equals("")) {
				message("Login", "Please fill in every field.");
				return false;
			}
		}
		return true;
	}

	private void message(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNegativeButton("OK", null).show();
	}
}
