/*
 * Edits the signed-in user's first name, last name and photo, and posts them to the server. The
 * fields are filled once from BaseActivity.profile. A photo picked through the content picker is
 * decoded, recompressed to JPEG and kept in photo until saving. save sends the names, plus the
 * photo as Base64 only if one was picked. On success the returned profile is written to the
 * "UserProfile" preference and set as BaseActivity's profile, and then the screen closes. On any
 * error a dialog asks the user to try again.
 */
package com.lanvevel.tellenia.activities.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;
import com.lanvevel.tellenia.lib.ServerRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.bouncycastle.util.encoders.Base64;

/**
 * The signed-in user's first and last name and profile photo (picked from the gallery), saved to
 * the server; the saved profile replaces the stored one.
 */
public class SettingsProfileActivity extends BaseMapActivity {

	private SettingsProfileActivity context = this;
	/**
	 * Becomes true once the fields have been filled from the profile, and stays true for this
	 * screen.
	 */
	private boolean filled = false;
	/**
	 * JPEG bytes of the picked photo. It stays null, and no photo is sent, until a pick succeeds.
	 */
	private byte[] photo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_profile);

		findViewById(R.id.opt_profilephoto).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Request code 1 is the one onActivityResult checks for.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
			}
		});
		findViewById(R.id.btn_save_changes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Filled once, so returning from the photo picker keeps what was typed.
		if (!filled && BaseActivity.profile != null) {
			filled = true;
			((EditText) findViewById(R.id.field_firstname)).setText(field("firstname"));
			((EditText) findViewById(R.id.field_lastname)).setText(field("lastname"));
			// field gives "" for a missing or JSON null value, so with no URL nothing is fetched
			// and the view keeps its layout image.
			if (!field("profile_photo_url").equals("")) {
				BaseActivity.drawableManager().fetchDrawableOnThread(field("profile_photo_url"), (ImageView) findViewById(R.id.profile_photo));
			}
		}
	}

	/**
	 * Reads from BaseActivity.profile, so it is only called after the null check in onResume.
	 */
	private String field(String name) {
		JsonElement value = BaseActivity.profile.get(name);
		return (value == null || value.isJsonNull()) ? "" : value.getAsString();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Quality 50 on the 0 to 100 JPEG scale. The sent bytes and the preview both come
				// from the same decoded bitmap.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
				photo = bos.toByteArray();
				((ImageView) findViewById(R.id.profile_photo)).setImageBitmap(bitmap);
			} catch (Exception e) {
				// Any exception while opening, decoding or compressing ends here, and photo keeps
				// whatever it held before.
				Toast.makeText(context, "This photo could not be read", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void save() {
		showLoading("Saving...");
		ServerRequest request = new ServerRequest()
			.path("user/profile.json")
			.method(ServerRequest.Method.POST)
			.param("firstname", ((EditText) findViewById(R.id.field_firstname)).getText().toString())
			.param("lastname", ((EditText) findViewById(R.id.field_lastname)).getText().toString());
		if (photo != null) {
			// The bytes are encoded as Base64 text, so the photo travels as an ordinary string
			// parameter.
			request.param("photo", new String(Base64.encode(photo)));
		}
		request.listener(new ServerRequest.ServerRequestListener() {
			public void serverRequestDidReceiveResponse(ServerRequest request, JsonElement response) {
				hideLoading();
				// Both the stored preference and the in-memory profile are replaced with the
				// server's reply.
				preferences.edit().putString("UserProfile", response.toString()).commit();
				BaseActivity.setProfile(response.getAsJsonObject());
				Toast.makeText(context, "Your profile has been saved", Toast.LENGTH_SHORT).show();
				finish();
			}

			public void serverRequestDidReceiveError(ServerRequest request, int status, JsonElement response) {
				// An HTTP error status is handled the same way as no response at all.
				serverRequestDidFail();
			}

			public void serverRequestDidFail() {
				hideLoading();
				new AlertDialog.Builder(context)
					.setTitle("Profile")
					.setMessage("Your profile could not be saved. Please try again.")
					.setNegativeButton("OK", null)
					.show();
			}
		}).execute();
	}
}
