/*
 * Drives the invite screens opened from the map's Find friends menu item and checks, for each
 * invite button, which intent it hands to a chooser, or which toast or dialog appears when it
 * starts none. The nested Contacts provider serves a fixed address book, so the e-mail and SMS
 * screens always list the same two people. Helpers open the invite screen, tap a table row's
 * invite button and unwrap the chooser's inner intent. The network tests rely on the base class's
 * linked Facebook account, the stub server's recorded invites and the hold latch that keeps the
 * Facebook friends back.
 */
package com.lanvevel.tellenia.activities.invite;

import static com.lanvevel.tellenia.Screens.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.TableLayout;
import android.widget.TabHost;
import android.view.View;

import com.google.gson.JsonArray;
import com.lanvevel.tellenia.Screens;
import com.lanvevel.tellenia.activities.MapScreenTestBase;
import com.tellenia.android.snapp.edinburgh.R;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Find friends from the map's menu: network friends, e-mail and SMS invites. */
public class InviteScreensTest extends MapScreenTestBase {

	/** The device's contacts: Isla with an e-mail address and a phone, Rory with a phone only. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers by URI. The phone URI gets two name and number rows, and the e-mail URI gets an
		 * address only for contact id "1". Any other URI gets the name rows that carry each
		 * contact_id.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
				MatrixCursor phones = new MatrixCursor(new String[] { "display_name", "data1" });
				phones.addRow(new Object[] { "Isla Murray", "+447700900456" });
				phones.addRow(new Object[] { "Rory Gunn", "+447700900789" });
				return phones;
			}
			if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
				MatrixCursor emails = new MatrixCursor(new String[] { "data1" });
				// The e-mail query's first selection argument is taken as the contact id, so Isla
				// ("1") gets her address and Rory ("2") gets an empty cursor, which the e-mail
				// screen must report as a missing address.
				if (args[0].equals("1")) {
					emails.addRow(new Object[] { "isla@example.com" });
				}
				return emails;
			}
			MatrixCursor names = new MatrixCursor(new String[] { "contact_id", "data2", "data3" });
			names.addRow(new Object[] { "1", "Isla", "Murray" });
			names.addRow(new Object[] { "2", "Rory", "Gunn" });
			return names;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Opens the invite screen through the map's options menu and returns the activity that
	 * Screens.open gives for it.
	 */
	private InviteActivity invite() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.find_friends);
		return Screens.open(activity);
	}

	/** Taps the view and returns the intent the chooser it started offers, if it started one. */
	private static Intent sent(Activity screen, View view) {
		// Clearing first keeps a chooser started by an earlier tap from being taken for this one,
		// so null really means this tap started nothing.
		shadowOf(screen).clearNextStartedActivities();
		view.performClick();
		Screens.idle();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The chooser carries the invite itself in EXTRA_INTENT, so that inner intent is what the
		// assertions inspect.
		return chooser == null ? null : (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * The row index counts children of friends_table, so row 0 is the first friend shown.
	 */
	private static Intent invite(Activity screen, int row) {
		return sent(screen, ((TableLayout) screen.findViewById(R.id.friends_table)).getChildAt(row).findViewById(R.id.btn_invite));
	}

	private static int rows(Activity screen) {
		return ((TableLayout) screen.findViewById(R.id.friends_table)).getChildCount();
	}

	@Test
	public void networkFriendsAreInvitedRemotelyOrByEmailAndSms() throws Exception {
		linkFacebook();
		open();
		InviteActivity invite = invite();
		click(invite, R.id.opt_networkfriends);
		final InviteNetworksActivity networks = Screens.open(invite);
		// The friend list loads in the background, so the test waits for both rows before tapping.
		await(() -> rows(networks) == 2);
		// No chooser here means the invite went to the server rather than to an e-mail or SMS app.
		assertNull(invite(networks, 0)); // Fiona, a Facebook friend, is invited through the server
		assertEquals("Invite sent", ShadowToast.getTextOfLatestToast());
		// The stub server keeps its received invites in a private field, read by reflection. The
		// request is asynchronous, hence the wait for one entry.
		final JsonArray sent = ReflectionHelpers.getField(server, "invites");
		await(() -> sent.size() == 1);
		assertEquals("100002", sent.get(0).getAsJsonObject().get("remote_userid").getAsString());

		((TabHost) networks.findViewById(R.id.my_tabhost)).setCurrentTabByTag("friendswhere");
		// The friendswhere tab reloads the table with three friends: one with an e-mail address,
		// one with a phone number and one with neither.
		await(() -> rows(networks) == 3);
		assertArrayEquals(new String[] { "gordon@example.com" }, invite(networks, 0).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("smsto:+447700900123", invite(networks, 1).getDataString());
		// The friend with neither gets no chooser, only the toast checked next.
		assertNull(invite(networks, 2));
		assertEquals("This user doesn't seem to have a phone number or email set.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTabShowsOnlyItsOwnFriendsAndAListThatFailsSaysSo() throws Exception {
		linkFacebook();
		open();
		InviteActivity invite = invite();
		// The latch is set before the screen opens and released only after the tab switch, so the
		// friendswhere list arrives before the Facebook one.
		hold = new CountDownLatch(1);
		click(invite, R.id.opt_networkfriends);
		final InviteNetworksActivity networks = Screens.open(invite);
		TabHost tabs = (TabHost) networks.findViewById(R.id.my_tabhost);
		tabs.setCurrentTabByTag("friendswhere"); // before the Facebook friends have come
		hold.countDown();
		// Waiting for at least three rows and then settling before asserting exactly three catches
		// Facebook friends that land in the wrong tab's table after the latch is released.
		await(() -> rows(networks) >= 3);
		settle();
		assertEquals(3, rows(networks));
		assertArrayEquals(new String[] { "gordon@example.com" }, invite(networks, 0).getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A token of "ended" makes the Facebook tab's fresh load fail, so the failure toast must
		// show and the loading indicator must still be hidden.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiToken", "ended").commit();
		tabs.setCurrentTabByTag("facebook");
		await(() -> networks.findViewById(R.id.friends_loading).getVisibility() == View.GONE);
		assertEquals("Failed to load your friends. Please try again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contactsAreInvitedByEmailAndBySms() throws Exception {
		// Registers Contacts under the contacts authority, so the screens' ContactsContract
		// queries reach it.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		open();
		InviteActivity invite = invite();
		click(invite, R.id.opt_email);
		InviteEmailActivity email = Screens.open(invite);
		assertEquals(2, rows(email));
		assertArrayEquals(new String[] { "isla@example.com" }, invite(email, 0).getStringArrayExtra(Intent.EXTRA_EMAIL));
		// Rory has no e-mail address, so his invite opens no chooser and an alert explains why.
		assertNull(invite(email, 1));
		assertEquals("Unable to find an email address for this contact",
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
		// The manual invite sends ACTION_SEND without any recipient filled in.
		Intent any = sent(email, email.findViewById(R.id.opt_manualinvite));
		assertEquals(Intent.ACTION_SEND, any.getAction());
		assertNull(any.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// The invite screen is still usable after the e-mail screen opened, so it opens the SMS
		// screen next.
		click(invite, R.id.opt_sms);
		InviteSMSActivity sms = Screens.open(invite);
		assertEquals(2, rows(sms));
		// Row 1 is Rory, whose phone number becomes the smsto: data of the SMS intent.
		assertEquals("smsto:+447700900789", invite(sms, 1).getDataString());
		assertTrue(sent(sms, sms.findViewById(R.id.opt_manualinvite)).getStringExtra("sms_body").contains("snapp!"));
	}
}
