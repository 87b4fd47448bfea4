package com.tellenia.android.sdk.map.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VenueCache
{
	// cached venues in insertion order
	private ArrayList<MapVenue> arrayVenue = new ArrayList<MapVenue>();
	
	// venue index used to retrieve individual venues
	private HashMap<String, MapVenue> hashVenue = new HashMap<String, MapVenue>();
	
	// constructor
	public VenueCache ()
	{
	}
	
	public void setVenues (ArrayList<MapVenue> theItems)
	{
		if (theItems != null)
		{
			// The caller's list is kept by reference, so later changes to it show up in the cache;
			// a null list leaves the cache unchanged.
			arrayVenue = theItems;
			
			// set up internal hash for fast retrieval of individual items
			hashVenue.clear();
			for (MapVenue venue : theItems)
			{
				// A repeated index replaces the earlier entry in the hash, while the list keeps
				// both.
				hashVenue.put(venue.index, venue);
			}
		}
	}
	
	public boolean addVenues (ArrayList<MapVenue> theItems)
	{
		boolean added = false;
		if (theItems != null)
		{
			for (MapVenue item : theItems)
			{
				// only add item if not already in cache
				if (hashVenue.containsKey(item.index) == false)
				{
					arrayVenue.add(item);
					
					hashVenue.put(item.index, item);
					added = true;
				}
			}
		}
		
		// True only when at least one item was not already cached.
		return (added);
	}
	
	public void addVenue (MapVenue theItem)
	{
		// only add item if not already in cache
		if (hashVenue.containsKey(theItem.index) == false)
		{
			arrayVenue.add(theItem);
			
			hashVenue.put(theItem.index, theItem);
		}
	}
	
	public ArrayList<MapVenue> getAllVenues ()
	{
		return (arrayVenue);
	}
	
	public MapVenue getVenue (String theId)
	{
		return hashVenue.get(theId);
	}
	
	public boolean isVenueAvailable (String theId)
	{
		return (hashVenue.containsKey(theId));
	}
	
	
	public MapVenue getVenue (int theSourceId, int theLongId)
	{
		// Keys take the form "source:long", so 3 and 42 look up "3:42".
		return hashVenue.get(theSourceId +":" +theLongId);
	}
	
	public boolean isVenueAvailable (int theSourceId, int theLongId)
	{
		return (hashVenue.containsKey(theSourceId +":" +theLongId));
	}

	
	public boolean isEmpty ()
	{
		return (arrayVenue.isEmpty());
	}
	
	public void clear ()
	{
		// remove all elements
		arrayVenue.clear();
		hashVenue.clear();
	}
}
