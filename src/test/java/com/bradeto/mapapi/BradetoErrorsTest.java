/*
 * Checks BradetoErrors.showAlert: a code with a message gets a dialog titled with the library
 * name, and a code without one shows nothing.
 */
package com.bradeto.mapapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BradetoErrorsTest
{
	@Test
	public void showAlertShowsTheCodesStringAndNothingForACodeWithoutOne()
	{
		// setup() takes the activity through its lifecycle so a dialog can be shown over it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BradetoErrors.showAlert(activity, BradetoErrors.NOT_AUTHORIZED);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.not_authorized), shadowOf(dialog).getMessage().toString());
		assertEquals(activity.getString(R.string.mic_lib_name), shadowOf(dialog).getTitle().toString());

		// Clearing the recorded dialog makes the null check prove SESSION_EXPIRED showed nothing,
		// rather than finding the earlier dialog.
		ShadowAlertDialog.reset();
		BradetoErrors.showAlert(activity, BradetoErrors.SESSION_EXPIRED);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
