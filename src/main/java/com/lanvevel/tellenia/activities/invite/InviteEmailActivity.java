/*
 * Lists the device's contacts that have a given name and lets the user email an invitation to any
 * of them, or to an address typed in by hand. Each row's invite button carries the contact id as
 * its tag. On click, that id drives a second contacts query for the contact's email address, and a
 * send intent prefilled with subject, text and recipient goes through a chooser. The manual option
 * sends the same intent without a recipient. As in the other invite screens, gaining window focus
 * lifts the form over the measured map and centres the map on the shared latest location.
 */
package com.lanvevel.tellenia.activities.invite;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.tellenia.android.snapp.edinburgh.R;
import com.lanvevel.tellenia.activities.BaseActivity;
import com.lanvevel.tellenia.activities.BaseMapActivity;

public class InviteEmailActivity extends BaseMapActivity {
	/**
	 * Activity context
	 */
	private InviteEmailActivity context = this;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Run the onCreate of the super class
        super.onCreate(savedInstanceState);
        
        // Set the screen to display the email invite view
        setContentView(R.layout.invite_email);

        initUI();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Same overlay step as the invite menu: the form's top margin is set to minus the map
		// height once the map has been measured.
		final MapView mapview = (MapView) findViewById(R.id.mapview);
        final LinearLayout main = (LinearLayout) findViewById(R.id.main);

        LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		main_params.setMargins(0, 0 - mapview.getHeight(), 0, 0);
		main.setLayoutParams(main_params);

		if (BaseActivity.latestLocation != null) {
			MapController map_controller = mapview.getController();
			GeoPoint center = new GeoPoint((int)(BaseActivity.latestLocation.getLatitude() * 1E6), (int)(BaseActivity.latestLocation.getLongitude() * 1E6));
			map_controller.setCenter(center);
			map_controller.setZoom(18);
		}
	}

	/**
	 * Does this phone have an email account setup (always assumed true)
	 */
	private boolean hasEmail() {
		return true;
	}
	
	/**
	 * Initialise the UI
	 */
	private void initUI() {
		// UI elements
		ScrollView friends_scroll = (ScrollView)findViewById(R.id.friends_scroll);
		TableLayout friends_table = (TableLayout)findViewById(R.id.friends_table);
		LayoutInflater inflater = getLayoutInflater();
				
		LinearLayout opt_manualinvite = (LinearLayout)findViewById(R.id.opt_manualinvite);
		TextView manual_label = (TextView)findViewById(R.id.manual_label);
		manual_label.setText("Send to different email");
		
		// Find a list of contacts
		String whereName = ContactsContract.Data.MIMETYPE + " = ?";
		String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		// Only structured-name data rows are returned, sorted by given name, so the table lists
		// people in first-name order.
		Cursor nameCur = getContentResolver().query(ContactsContract.Data.CONTENT_URI,null, whereName, whereNameParams, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
		
		// The empty notice depends only on the row count, so a cursor whose rows all lack a given
		// name shows an empty table rather than the notice.
		if (nameCur.getCount() != 0) {
		
			// Build a list to display
			while (nameCur.moveToNext()) {
				// Get the details of this contact
				String contactid = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID));
				String firstname = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
				String lastname = nameCur.getString(nameCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
				
				// Skip contacts without a given name
				if (firstname == null) {
					continue;
				}
				
				// A missing family name becomes empty, so "Ann" with no surname shows as "Ann "
				// with a trailing space.
				if (lastname == null) {
					lastname = "";
				}
				
				// Create the row
				TableRow row = (TableRow)inflater.inflate(R.layout.find_friends_row, friends_table, false);
		        TextView friend_name = (TextView)row.findViewById(R.id.friend_name);
		        Button btn_invite = (Button)row.findViewById(R.id.btn_invite);
		        
		        // Fill in the details
		        friend_name.setText(firstname + " " + lastname);
		        // The contact id travels on the button's tag because the loop variable is not
		        // final and cannot be captured by the listener; the listener reads it back with
		        // getTag.
		        btn_invite.setTag(contactid);
		        
		        btn_invite.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (hasEmail() == false) {
							new AlertDialog.Builder(context)
					        .setTitle("Email Invite")
					        .setMessage("You have no email accounts setup in your phones settings. Please set one up before you can send an email.")
					        .setNegativeButton("Back", null)
					        .show();							
						} else {
							// Look up the contact's first email address
							
							Cursor emailCur = getContentResolver().query(
									ContactsContract.CommonDataKinds.Email.CONTENT_URI,
					                null,
					                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
					                new String[]{(String)v.getTag()},
					                null);
							
							// moveToFirst is false when the contact has no email rows, which leads
							// to the alert. When there are several, only the first in the
							// provider's returned order is used, as no sort order is given.
							if (emailCur != null && emailCur.moveToFirst()) {
								String email = emailCur.getString(emailCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA));
								
								Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
	
								emailIntent.setType("plain/text");
						
								// EXTRA_EMAIL takes an array of addresses, here holding the single
								// one found.
								emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
						
								emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "snapp! Invitation");
						
								emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app.example/apps/snapp");
								
								Toast.makeText(context, "Please confirm and / or modify the invite and press send", 1000).show();

								// createChooser shows the app picker each time rather than using a
								// default mail app.
								startActivity(Intent.createChooser(emailIntent, "Send mail..."));								
							} else {
								new AlertDialog.Builder(context)
						        .setTitle("Email Invite")
						        .setMessage("Unable to find an email address for this contact")
						        .setNegativeButton("Back", null)
						        .show();								
							}
							// The email cursor is closed in both the found and not-found cases.
							if (emailCur != null) {
								emailCur.close();
							}
						}
					}
					
				});	
					
				// Add this to the table
				friends_table.addView(row);
			}
			
			// Closed after the loop; the empty branch below closes it as well, so each path
			// releases the cursor once.
			nameCur.close();
			
		} else {
			// No contacts on device
			
			LinearLayout friends_none = (LinearLayout)findViewById(R.id.friends_none);
	        
			friends_none.setVisibility(View.VISIBLE);
	        friends_scroll.setVisibility(View.GONE);
	        
	        nameCur.close();	        
		}
		
		// Show the option to invite any email
		opt_manualinvite.setVisibility(View.VISIBLE);
		
		// Setup the email form
		opt_manualinvite.setOnClickListener(new View.OnClickListener() {

			// The manual option, made visible just above whether or not any contacts were found,
			// lets an address be entered even when the list is empty.
			@Override
			public void onClick(View v) {
				if (hasEmail() == false) {
					new AlertDialog.Builder(context)
			        .setTitle("Email Invite")
			        .setMessage("You have no email accounts setup in your phones settings. Please set one up before you can send an email.")
			        .setNegativeButton("Back", null)
			        .show();							
				} else {
					// No EXTRA_EMAIL is set, so the mail app opens with an empty recipient for the
					// user to fill in, as the toast asks.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);  
	
					emailIntent.setType("plain/text");
			
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "snapp! Invitation");
			
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hey, why not try out snapp!... You can check-in, anywhere and see your friends check-in's. - http://www.app.example/apps/snapp");
			
					Toast.makeText(context, "Please enter the email you wish to invite and press send", 1000).show();

					startActivity(Intent.createChooser(emailIntent, "Send mail..."));						
				}
			}
		});
		
	}
}
