/*
 * Maps numeric error codes to this library's string resources and shows them in Android alert
 * dialogs. A code indexes ERROR_NAMES to get a resource name, and reflection on the R class turns
 * that name into an id. The array order must therefore match both the code values and the R field
 * names. showAlert catches and logs failures, while showFatalAlert finishes the given activity
 * when its dialog is cancelled.
 */
package com.bradeto.mapapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class BradetoErrors {

	
	public static int UNKNOWN_ERROR = 0;
	public static int SESSION_ERROR = 1;
	public static int INVALID_SESSION_KEY_ERROR = 2;
	public static int FAILED_REQUEST = 3;
	public static int SESSION_EXPIRED = -1;
	public static int NOT_AUTHORIZED = 4;
	public static int COMMUNITY_MAP_PARSING_ERROR = 5;
	public static int DRAWING_LEVEL_PARSING_ERROR = 6;
	public static int LEVEL_GEOM_PARSING_ERROR = 7;
	public static int DRAWING_ENTITY_PARSING_ERROR = 8;
	public static int DRAWING_DIR_PARSING_ERROR = 9;
	public static int DETAIL_PARSING_ERROR = 10;
	public static int THEME_PARSING_ERROR = 11;
	public static int REPEAT_FAILED_REQUEST = 12;
	public static int INVALID_URL = 13;
	public static int RESPONSE_FORMAT_ERROR = 14;
	
	private static final int INVALID_VALUE = Integer.MIN_VALUE;
	
	public static final String[] ERROR_NAMES =
		{ "unknown_error", "session_error", "invalid_session_key_error", "failed_request", "not_authorized", 
			"community_map_parsing_error", "drawing_level_parsing_error", "level_geometry_parsing_error",
			"drawing_entity_parsing_error", "drawing_directory_parsing_error", "detail_parsing_error",
			"theme_parsing_error", "repeat_failed_request", "invalid_url", "response_format_error" };
	
	
	
	
	public static void showAlert(Context context, final int error)
	{
		// Any exception thrown while resolving ids or building the dialog is caught, so a bad code
		// produces at most a debug log line.
		try
		{
		// A code outside 0..14, such as SESSION_EXPIRED (-1), makes the array lookup throw, and
		// the catch below handles it.
		int codeStringId = getStringId(error);
		
		new AlertDialog.Builder(context)
	    .setTitle(getStringId("mic_lib_name"))
	    .setMessage(codeStringId)
	    .setCancelable(true)
	    .show();
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			
			if (msg != null) Log.d("AlertFailed", msg);
		}
		
	}
	
	

	public static void showFatalAlert(final Activity activity)
	{
		
		new AlertDialog.Builder(activity)
	    .setTitle(getStringId("mic_lib_name"))
	    .setMessage(getStringId("fatal_error_msg"))
	    .setCancelable(true)
	    .setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Only cancelling reaches this listener, because the dialog has no buttons.
				activity.finish();
			}
	    	
	    }).create().show();
	}
	
	
	
	private static int getStringId(int bradetoErrorCode)
	{
		// For example, code 3 gives "failed_request", which resolves to R.string.failed_request.
		String stringName = ERROR_NAMES[bradetoErrorCode];
		
		return getStringId(stringName);
	
	}
	
	// Looks up the string resource id by name through reflection on R$string
	private static int getStringId(String stringName)
	{
		
		try {
			Class rClass = Class.forName("com.bradeto.mapapi.R");
			
			Class[] classes = rClass.getClasses();

			// getClasses lists R's public member classes, and only the string one holds the
			// message ids.
			for (Class c : classes) {
				if (c.getName().equals("com.bradeto.mapapi.R$string")) {
					
					// getInt(null) reads a static field. A missing name throws, and that falls
					// through to INVALID_VALUE.
					return c.getField(stringName).getInt(null);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return INVALID_VALUE;

	}
}
