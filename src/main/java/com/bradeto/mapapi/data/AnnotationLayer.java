package com.bradeto.mapapi.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A named set of markers and geometry overlays. Once added to MapData and shown, its annotations
 * are placed on the levels of the current drawing where their places lie. A system layer is the
 * library's own and is not in MapData's layer list; in an all-levels layer, places that name no
 * level lie on every level. Nothing reads a layer's title, so it is not kept.
 */
public class AnnotationLayer
{
	private final String name;
	private final boolean system;
	private final boolean allLevels;
	private final List<Annotation> annotations = new ArrayList<Annotation>();
	private MapData mapData;
	private boolean showing = false;

	public AnnotationLayer(String name, String title)
	{
		this(name, title, false, false);
	}

	public AnnotationLayer(String name, String title, boolean system, boolean allLevels)
	{
		this.name = name;
		this.system = system;
		this.allLevels = allLevels;
	}

	public String getName() { return name; }

	public void setTitle(String title) { }

	boolean isSystem() { return system; }

	boolean isAllLevels() { return allLevels; }

	synchronized List<Annotation> getAnnotations() { return new ArrayList<Annotation>(annotations); }

	synchronized void setMapData(MapData mapData)
	{
		this.mapData = mapData;
		showing = false;
	}

	public boolean isShowing() { return showing; }

	/** Shows the layer's annotations; only once the layer is added to MapData. */
	public void show()
	{
		MapData md;
		synchronized (this)
		{
			if (mapData == null || showing)
				return;
			showing = true;
			md = mapData;
		}
		md.placeLayer(this);
	}

	public void addAnnotation(Annotation annotation)
	{
		MapData md;
		synchronized (this)
		{
			annotation.setLayerName(name);
			annotations.add(annotation);
			md = showing ? mapData : null;
		}
		if (md != null)
			md.placeAnnotation(this, annotation);
	}

	public void removeAnnotation(Annotation annotation)
	{
		MapData md;
		synchronized (this)
		{
			if (!annotations.remove(annotation))
				return;
			md = mapData;
		}
		if (md != null)
			md.unplaceAnnotation(annotation);
	}

	/** Places the annotation again, after its location changed. */
	public void updateAnnotation(Annotation annotation)
	{
		MapData md;
		synchronized (this)
		{
			md = showing && annotations.contains(annotation) ? mapData : null;
		}
		if (md != null)
		{
			md.unplaceAnnotation(annotation);
			md.placeAnnotation(this, annotation);
		}
	}
}
