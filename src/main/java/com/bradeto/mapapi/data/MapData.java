/*
 * Holds the open community, drawing and level and places annotation layers on the drawing's
 * levels. openCommunity and setLevel each bump generation and carry that value through showLevel,
 * which loads level geometry when needed, to commit or error; a result whose generation is no
 * longer current is dropped, so a slower earlier request cannot overwrite a later one. commit
 * takes every layer off the old drawing, swaps the state, places showing layers again and then
 * tells listeners outside the lock. Placing copies annotations into the levels' overlay lists, and
 * requestRedraw tells the tile manager.
 */
package com.bradeto.mapapi.data;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.BradetoManager;
import com.bradeto.mapapi.render.TileManager;
import com.bradeto.mapapi.store.DataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The open community, its current drawing and level, and the annotation layers. Loading runs on
 * the data store's thread; listeners are told there, with flags 0x1 when the drawing changed and
 * 0x10 when the level changed, or onCommunityError when loading failed.
 */
public class MapData
{
	private final BradetoManager manager;
	private TileManager tileManager;
	/**
	 * Copy-on-write lets commit and error loop over listeners outside the lock while others add or
	 * remove.
	 */
	private final List<CommunityChangedListener> listeners = new CopyOnWriteArrayList<CommunityChangedListener>();
	private final List<AnnotationLayer> layers = new ArrayList<AnnotationLayer>();
	private Community community;
	private Drawing drawing;
	private DrawingLevel level;
	/** Counts open and level requests, so only the latest one's result is shown. */
	private int generation = 0;

	public MapData(BradetoManager manager)
	{
		this.manager = manager;
	}

	public void setTileManager(TileManager tileManager)
	{
		this.tileManager = tileManager;
	}

	public void addCommunityChangedListener(CommunityChangedListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeCommunityChangedListener(CommunityChangedListener listener)
	{
		listeners.remove(listener);
	}

	public synchronized Community getCommunity() { return community; }

	public synchronized Drawing getCurrentDrawing() { return drawing; }

	public synchronized DrawingLevel getCurrentLevel() { return level; }

	/** The open community's map version, -1 (the current one) when none is open. */
	public synchronized int getMapVersion()
	{
		return community != null ? community.getMapVersion() : -1;
	}

	/** Loads the community and shows its main level. */
	public void openCommunity(final int cid)
	{
		final int gen;
		synchronized (this)
		{
			gen = ++generation;
		}
		manager.getDataStore().communityRequest(cid, new DataStore.Callback<Community>() {
			public void onLoaded(Community loaded)
			{
				// A community with no levels at all is reported as a parsing error with level 0
				// and version -1.
				DrawingLevel main = loaded.getMainLevel();
				if (main == null)
					error(gen, BradetoErrors.COMMUNITY_MAP_PARSING_ERROR, cid, 0, 0, -1);
				else
					showLevel(gen, loaded, main);
			}

			public void onError(int errorCode)
			{
				error(gen, errorCode, cid, 0, 0, -1);
			}
		});
	}

	/** Closes the community; a load still under way is dropped. Listeners are not told. */
	public void clearCommunity()
	{
		synchronized (this)
		{
			// Bumping generation makes any pending commit or error for an earlier request drop its
			// result.
			generation++;
			// Layers are taken off before drawing is cleared, since unplaceLayer walks the current
			// drawing's levels.
			if (community != null)
				for (AnnotationLayer layer : layers)
					unplaceLayer(layer);
			community = null;
			drawing = null;
			level = null;
		}
		requestRedraw();
	}

	/** Shows a level of the open community, loading its geometry first when needed. */
	public void setLevel(int levelId)
	{
		final int gen;
		final Community current;
		final DrawingLevel next;
		synchronized (this)
		{
			// An unknown level id returns without bumping generation, so a request already under
			// way can still commit.
			if (community == null || (next = community.getLevel(levelId)) == null)
				return;
			gen = ++generation;
			current = community;
		}
		showLevel(gen, current, next);
	}

	private void showLevel(final int gen, final Community c, final DrawingLevel next)
	{
		// Loaded geometry commits at once on the caller's thread, so listeners hear of it on that
		// thread.
		if (next.geometryLoaded())
		{
			commit(gen, c, next);
			return;
		}
		manager.getDataStore().levelRequest(c.getId(), next.getLevelId(), c.getMapVersion(), new DataStore.Callback<List<Geometry>>() {
			public void onLoaded(List<Geometry> geometries)
			{
				// The geometry is kept on the level even when this request turns out stale, so a
				// later setLevel to it commits without loading.
				synchronized (next)
				{
					next.setGeometry(geometries);
					for (Geometry geom : geometries)
						next.initGeometry(geom);
				}
				commit(gen, c, next);
			}

			public void onError(int errorCode)
			{
				error(gen, errorCode, c.getId(), next.getLevelId(), next.getDrawing().getId(), c.getMapVersion());
			}
		});
	}

	private void commit(int gen, Community c, DrawingLevel next)
	{
		int flags;
		synchronized (this)
		{
			if (gen != generation)
				return;
			// Must run before drawing is reassigned, because unplaceLayer removes annotations from
			// the old drawing's levels.
			if (community != null)
				for (AnnotationLayer layer : layers)
					unplaceLayer(layer);
			// Moving to another level of the same drawing gives 0x10, to another drawing 0x11, and
			// the same level again 0.
			flags = (next.getDrawing() != drawing ? 0x1 : 0) | (next != level ? 0x10 : 0);
			community = c;
			drawing = next.getDrawing();
			level = next;
			// Layers not yet shown stay off the levels until their show() calls placeLayer.
			for (AnnotationLayer layer : layers)
				if (layer.isShowing())
					placeLayer(layer);
		}
		// Listeners are called after the lock is released, so they run without holding MapData's
		// monitor.
		for (CommunityChangedListener listener : listeners)
			listener.onCommunityChanged(c, next.getDrawing(), next, flags);
	}

	private void error(int gen, int errorCode, int cid, int levelId, int drawingId, int mapVersion)
	{
		synchronized (this)
		{
			if (gen != generation)
				return;
		}
		for (CommunityChangedListener listener : listeners)
			listener.onCommunityError(errorCode, cid, levelId, drawingId, mapVersion);
	}

	/** Adds the layer, in place of any layer of the same name; show() then shows it. */
	public synchronized void addLayer(AnnotationLayer layer)
	{
		// The loop walks a copy because removeLayer changes layers; a layer with the same name is
		// replaced.
		for (AnnotationLayer old : new ArrayList<AnnotationLayer>(layers))
			if (old.getName().equals(layer.getName()))
				removeLayer(old);
		layers.add(layer);
		// setMapData resets showing, so a re-added layer needs show() again.
		layer.setMapData(this);
	}

	public synchronized void removeLayer(AnnotationLayer layer)
	{
		if (layers.remove(layer))
		{
			unplaceLayer(layer);
			layer.setMapData(null);
			requestRedraw();
		}
	}

	/** The layers added by the application (not the library's own), as a copy. */
	public synchronized List<AnnotationLayer> getLayerList()
	{
		List<AnnotationLayer> list = new ArrayList<AnnotationLayer>();
		for (AnnotationLayer layer : layers)
			if (!layer.isSystem())
				list.add(layer);
		return list;
	}

	synchronized void placeLayer(AnnotationLayer layer)
	{
		for (Annotation annotation : layer.getAnnotations())
			placeAnnotation(layer, annotation);
	}

	synchronized void placeAnnotation(AnnotationLayer layer, Annotation annotation)
	{
		// With no drawing nothing is placed; commit places showing layers once a level is shown.
		if (drawing == null)
			return;
		for (DrawingLevel l : drawing.getLevels())
		{
			if (annotation instanceof MarkerOverlay)
			{
				PointReference location = ((MarkerOverlay) annotation).getLocation();
				// A marker goes on each level where its location resolves, so in an all-levels
				// layer a location with no level id lands on every level.
				if (location != null && location.locate(l, layer.isAllLevels()) != null)
					l.addMarkerOverlay((MarkerOverlay) annotation);
			}
			else if (annotation instanceof GeometryOverlay && ((GeometryOverlay) annotation).getLevelId() == l.getLevelId())
			{
				l.addGeometryOverlay((GeometryOverlay) annotation);
			}
		}
		requestRedraw();
	}

	synchronized void unplaceAnnotation(Annotation annotation)
	{
		if (drawing == null)
			return;
		// Removal is tried on every level, since a marker may be on several.
		for (DrawingLevel l : drawing.getLevels())
		{
			if (annotation instanceof MarkerOverlay)
				l.removeMarkerOverlay((MarkerOverlay) annotation);
			else if (annotation instanceof GeometryOverlay)
				l.removeGeometryOverlay((GeometryOverlay) annotation);
		}
		requestRedraw();
	}

	private void unplaceLayer(AnnotationLayer layer)
	{
		if (drawing == null)
			return;
		List<Annotation> removed = new ArrayList<Annotation>();
		for (DrawingLevel l : drawing.getLevels())
		{
			// Annotations are found by the layer name that addAnnotation set on them.
			l.removeMarkerOverlaysByName(layer.getName(), removed);
			l.removeGeomOverlaysByName(layer.getName(), removed);
		}
	}

	private void requestRedraw()
	{
		// Before a tile manager is set, changes trigger no redraw.
		if (tileManager != null)
			tileManager.dataChanged();
	}
}
