package com.lanvevel.tellenia.activities.map;

import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.standard.SelectionManager;

/**
 * Keeps the one indoor map manager the app shares across map screens, and the selection manager
 * of the map screen last created.
 */
public class BradetoMapHolder {
	private static final String BRADETO_KEY = "YOUR_BRADETO_KEY";
	private static BradetoManager bradetoManager;
	public static SelectionManager selectionManager;

	/** Created, with the map server key, on first use. */
	public static synchronized BradetoManager getBradetoManager() {
		if (bradetoManager == null) {
			bradetoManager = new BradetoManager();
			bradetoManager.setRequestKey(BRADETO_KEY);
		}
		return bradetoManager;
	}
}
