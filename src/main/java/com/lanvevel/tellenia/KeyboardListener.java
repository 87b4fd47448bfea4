package com.lanvevel.tellenia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A screen's root: it holds the given layout and tells its listeners when the soft keyboard is
 * shown or hidden, seen as the view's height shrinking or growing at the same width.
 */
public class KeyboardListener extends LinearLayout {
	public interface IKeyboardChanged {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private ArrayList<IKeyboardChanged> keyboardListeners = new ArrayList<IKeyboardChanged>();

	public KeyboardListener(Context context, AttributeSet attrs, int layoutId) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(layoutId, this, true);
	}

	public void addKeyboardStateChangedListener(IKeyboardChanged listener) {
		keyboardListeners.add(listener);
	}

	public void clearKeyboardStateChangedListeners() {
		keyboardListeners.clear();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldh == 0 || w != oldw || h == oldh) {
			return;
		}
		for (IKeyboardChanged listener : new ArrayList<IKeyboardChanged>(keyboardListeners)) {
			if (h < oldh) {
				listener.onKeyboardShown();
			} else {
				listener.onKeyboardHidden();
			}
		}
	}
}
