package com.bradeto.mapapi.data;

import android.graphics.Paint;

import java.util.HashMap;
import java.util.Map;

/**
 * The paints geometry is drawn with, per geometry type, from a Theme; grey and black for types
 * the theme lacks, or while no theme is loaded.
 */
public class MapTheme
{
	private static final int[] DEFAULT_COLORS = { 0xFFEEEEEE, 0xFF757575, 0xFF000000 };

	private final Theme theme;
	private final Map<String, Paint[]> paints = new HashMap<String, Paint[]>();

	MapTheme(Theme theme)
	{
		this.theme = theme;
	}

	private Paint[] paints(String type)
	{
		Paint[] p = paints.get(type);
		if (p == null)
		{
			int[] colors = theme != null && theme.styles.containsKey(type) ? theme.styles.get(type) : DEFAULT_COLORS;
			p = new Paint[3];
			for (int i = 0; i < 3; i++)
			{
				p[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
				p[i].setColor(colors[i]);
			}
			p[1].setStyle(Paint.Style.STROKE);
			p[1].setStrokeCap(Paint.Cap.ROUND);
			paints.put(type, p);
		}
		return p;
	}

	Paint getFillPaint(String type) { return paints(type)[0]; }

	Paint getLinePaint(String type) { return paints(type)[1]; }

	Paint getTextPaint(String type) { return paints(type)[2]; }
}
