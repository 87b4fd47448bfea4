package com.bradeto.mapapi.store;

import com.bradeto.mapapi.data.Theme;

public interface ThemeDataListener
{
	void onThemeLoaded(Theme theme);

	/** errorCode is a BradetoErrors code. */
	void onThemeError(int errorCode);
}
