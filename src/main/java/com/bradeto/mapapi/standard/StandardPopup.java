/*
 * Lays out and draws the popup around a point, then answers hit tests against that layout. Each
 * call to draw recomputes the body, button and arrow rectangles from the title's measured width
 * and keeps them in fields. hit therefore reflects only the popup as last drawn. Before the first
 * draw every rectangle is empty and hit returns NONE.
 */
package com.bradeto.mapapi.standard;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bradeto.mapapi.R;
import com.bradeto.mapapi.data.MapObjectInfo;

/**
 * The popup over a selected object: its name between a left (jump) and a right (more) button, on
 * the popup background with an arrow pointing down at the object.
 */
public class StandardPopup
{
	public interface PopupListener
	{
		void onLeftPressed(MapObjectInfo mapObjectInfo);

		void onRightPressed(MapObjectInfo mapObjectInfo);
	}

	/**
	 * Hit results; BODY is a tap on the popup outside both buttons, which SelectionManager still
	 * counts as a popup tap.
	 */
	static final int NONE = 0;
	static final int LEFT = 1;
	static final int RIGHT = 2;
	static final int BODY = 3;

	/**
	 * Sizes in pixels, not scaled by screen density.
	 */
	private static final int HEIGHT = 48;
	private static final int ICON = 32;
	private static final int PAD = 8;
	private static final int ARROW_W = 20;
	private static final int ARROW_H = 12;

	private final Drawable background;
	private final Drawable arrow;
	private final Drawable left;
	private final Drawable right;
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect body = new Rect();
	private final Rect leftRect = new Rect();
	private final Rect rightRect = new Rect();

	StandardPopup(Resources resources)
	{
		background = resources.getDrawable(R.drawable.popup_background, null);
		arrow = resources.getDrawable(R.drawable.popup_arrow_bottom_center, null);
		left = resources.getDrawable(R.drawable.jump_icon, null);
		right = resources.getDrawable(R.drawable.more_icon, null);
		text.setColor(0xFFFFFFFF);
		text.setTextSize(18);
	}

	/** Draws the popup with its arrow's tip at x, y. */
	void draw(Canvas canvas, float x, float y, String title)
	{
		// Example: a title 100 px wide gives 8 + 32 + 8 + 100 + 8 + 32 + 8 = 196 px.
		int width = PAD + ICON + PAD + (int) text.measureText(title) + PAD + ICON + PAD;
		// The arrow fills the ARROW_H pixels between the body's bottom and y, so its tip sits on
		// the point.
		int bottom = Math.round(y) - ARROW_H;
		int l = Math.round(x) - width / 2;
		body.set(l, bottom - HEIGHT, l + width, bottom);
		// Centres the 32 px icons vertically: (48 - 32) / 2 = 8 px below the body's top.
		int iconTop = body.top + (HEIGHT - ICON) / 2;
		leftRect.set(body.left + PAD, iconTop, body.left + PAD + ICON, iconTop + ICON);
		rightRect.set(body.right - PAD - ICON, iconTop, body.right - PAD, iconTop + ICON);

		background.setBounds(body);
		background.draw(canvas);
		arrow.setBounds(Math.round(x) - ARROW_W / 2, bottom, Math.round(x) + ARROW_W / 2, bottom + ARROW_H);
		arrow.draw(canvas);
		left.setBounds(leftRect);
		left.draw(canvas);
		right.setBounds(rightRect);
		right.draw(canvas);
		// drawText takes a baseline, so adding a third of the text size to the body's centre line
		// roughly centres the glyphs vertically.
		canvas.drawText(title, leftRect.right + PAD, body.centerY() + text.getTextSize() / 3, text);
	}

	/** What of the popup, as last drawn, lies at x, y. */
	int hit(float x, float y)
	{
		// The buttons are checked before the body because they lie inside it.
		if (leftRect.contains((int) x, (int) y))
			return LEFT;
		if (rightRect.contains((int) x, (int) y))
			return RIGHT;
		return body.contains((int) x, (int) y) ? BODY : NONE;
	}
}
