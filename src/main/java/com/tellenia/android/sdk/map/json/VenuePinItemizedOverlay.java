/*
 * Keeps map pins in a public list that the base ItemizedOverlay reads through size and createItem,
 * plus an id map used only to answer whether an id was already added. Every add or clear resets
 * the focused index and calls populate, so the base class rebuilds its items from the list.
 * Shadows are never drawn, and taps go to a replaceable callback before the default handling.
 */
package com.tellenia.android.sdk.map.json;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.HashMap;

public class VenuePinItemizedOverlay extends ItemizedOverlay<VenuePinOverlayItem>
{
	private HashMap<Integer, Integer> hashMapIds = new HashMap<Integer, Integer>();
	
	public ArrayList<VenuePinOverlayItem> items = new ArrayList<VenuePinOverlayItem>();

    Drawable marker = null;

	public VenuePinItemizedOverlay(Drawable defaultMarker)
	{
		// The base class and the items share a marker bounded so its bottom centre sits on the
		// pin's point.
		super(boundCenterBottom(defaultMarker));
		
		marker = boundCenterBottom(defaultMarker);
		populate();
	}
	
	public void addOverlayItem (int theId, GeoPoint point, String theTitle, String theSnippet)
	{
		items.add(new VenuePinOverlayItem(theId, point, theTitle, theSnippet, marker));
		// Only the key matters; the stored value is never read.
		hashMapIds.put(theId,1);
		// Clearing focus first stops the base class from keeping an index that may not match the
		// rebuilt list.
		setLastFocusedIndex(-1);
		populate();
	}
	
	public void clear ()
	{
		items.clear();
		hashMapIds.clear();
		setLastFocusedIndex(-1);
		populate();
	}
	
	public boolean isItemAlreadyAdded (int theId)
	{
		return hashMapIds.containsKey(theId);
	}

	@Override
	protected VenuePinOverlayItem createItem(int location)
	{
		return items.get(location);
	}
	
	@Override
	public int size()
	{
		return items.size();
	}
	
	@Override
	public void draw(Canvas canvas, MapView view, boolean shadow)
	{
	    // Don't draw shadows
	    if(!shadow)
	    {
	        super.draw(canvas, view,false);
	    }
	}
	
	@Override
	protected boolean onTap(int index)
	{
		// The default callback does nothing, so taps work without a listener set.
		onTapCallback.doOnTap(index);
		
		return super.onTap(index);
	}
	
	public interface OnTapCallback 
	{
		abstract public void doOnTap (int theIndex);
	}
	
	private OnTapCallback onTapCallback = new OnTapCallback ()
	{
		public void doOnTap (int theIndex)
		{
		}
	};
	
	public void setOnTapCallback(OnTapCallback theCallback)
	{
		// A null argument leaves the current callback in place.
		if (theCallback != null)
			onTapCallback = theCallback;
	}

}
