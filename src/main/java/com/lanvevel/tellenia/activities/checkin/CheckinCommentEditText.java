package com.lanvevel.tellenia.activities.checkin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The check-in comment field. Back pressed while the keyboard is up closes the keyboard without
 * reaching the screen; the listener is told.
 */
public class CheckinCommentEditText extends EditText {
	public interface CheckinKeyboardClosedListener {
		void keyboardDidClose();
	}

	private CheckinKeyboardClosedListener listener;

	public CheckinCommentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(CheckinKeyboardClosedListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
			listener.keyboardDidClose();
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
