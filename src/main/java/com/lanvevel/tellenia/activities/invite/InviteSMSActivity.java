/*
 * Builds the contact list once, on create, by walking every phone row of the device contacts
 * sorted by display name and adding one row with an invite button per phone number. Each button
 * carries its number as a view tag. sendInvite opens a chooser for an SMS to that number with the
 * invite text filled in. If no row was added, the empty notice replaces the list.
 */
package com.lanvevel.tellenia.activities.invite;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseMapActivity;

/**
 * Lists the device contacts that have a phone number, each with a button that opens an SMS invite
 * to that number. Also offers an SMS invite to any number.
 */
public class InviteSMSActivity extends BaseMapActivity {

	private InviteSMSActivity context = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_sms);
		initUI();
	}

	private void initUI() {
		TableLayout friends_table = (TableLayout) findViewById(R.id.friends_table);
		((TextView) findViewById(R.id.manual_label)).setText("Send to a different number");

		Cursor phoneCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		// A null cursor skips the loop and leaves the table empty, which shows the empty notice
		// below. A contact with several numbers gets a row for each number.
		while (phoneCur != null && phoneCur.moveToNext()) {
			String name = phoneCur.getString(phoneCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			String number = phoneCur.getString(phoneCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));

			TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.find_friends_row, friends_table, false);
			row.findViewById(R.id.network_icon).setVisibility(View.GONE);
			((TextView) row.findViewById(R.id.friend_name)).setText(name);
			Button btn_invite = (Button) row.findViewById(R.id.btn_invite);
			// The number is stored on the button's tag so the click code reads it back from the
			// clicked view.
			btn_invite.setTag(number);
			btn_invite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					sendInvite((String) v.getTag());
				}
			});
			friends_table.addView(row);
		}
		if (phoneCur != null) {
			phoneCur.close();
		}

		if (friends_table.getChildCount() == 0) {
			findViewById(R.id.friends_none).setVisibility(View.VISIBLE);
			findViewById(R.id.friends_scroll).setVisibility(View.GONE);
		}

		findViewById(R.id.opt_manualinvite).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty number leaves the recipient open, for the user to fill in within the
				// messaging app.
				sendInvite("");
			}
		});
	}

	private void sendInvite(String number) {
		Intent smsIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		smsIntent.putExtra("sms_body", "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app.example/apps/snapp");
		Toast.makeText(context, "Please confirm and / or modify the invite and press send", 1000).show();
		startActivity(Intent.createChooser(smsIntent, "Send SMS..."));
	}
}
