/*
 * Pairs a floor index with the label shown for it.
 */
package com.tellenia.android.sdk.map.json;

public class FloorInfo {
	public int index;
	public String display;

	public FloorInfo(int i, String d) {
		index = i;
		display = d;
	}
}
