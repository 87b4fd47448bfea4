/*
 * Holds one map level: its id, z order, name and main flag read from JSON, a base geometry list,
 * and two overlay lists, one for geometry and one for markers, each kept in z-index order.
 * Geometry is found by integer id through geomMap or by address key through addressMap.
 * initGeometry fills both maps, and adding or removing geometry overlays keeps geomMap in step.
 * Rendering draws every visible shape before any label, and hit testing walks overlays and then
 * base geometry from last to first, returning a MapObjectInfo for the first match.
 */
package com.bradeto.mapapi.data;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawingLevel {

    private int levelId;
    private int zlevel;
    private boolean isMain;
    private String name;
    private Drawing drawing;

    /**
     * Stays null until load finds a "g" array or setGeometry supplies a list; geometryLoaded
     * reports this, and unloadLevelGeometry sets it back to null.
     */
    private List<Geometry> geometryList = null;
    /**
     * Kept in ascending z-index order by addGeometryOverlay, and each entry is also entered in
     * geomMap under its id.
     */
    private List<GeometryOverlay> geomOverlayList = new ArrayList<>();
    private List<MarkerOverlay> markerOverlayList = new ArrayList<>();

    /**
     * Holds geometry registered through initGeometry plus every geometry overlay currently added.
     */
    private Map<Integer, Geometry> geomMap = Collections.synchronizedMap(new HashMap<Integer, Geometry>());
    /**
     * Keyed by the lookup key of a geometry's address; initGeometry enters only geometry whose
     * address is non-null.
     */
    private Map<String, Geometry> addressMap = Collections.synchronizedMap(new HashMap<String, Geometry>());

    public Map<Integer, Geometry> getGeomMap()
    {
        return this.geomMap;
    }

    public Map<String, Geometry> getAddressMap()
    {
        return this.addressMap;
    }

    public String toString()
    {
        return this.getName();
    }

    public int getLevelId()
    {
        return this.levelId;
    }

    public int getZlevel()
    {
        return this.zlevel;
    }

    public boolean getIsMain()
    {
        return isMain;
    }

    public String getName()
    {
        return this.name;
    }

    public Drawing getDrawing()
    {
        return this.drawing;
    }

    /**
     * The id, z and nm fields are required, so a missing one makes JSONObject throw; r defaults to
     * false. Without a "g" array the level has no geometry list and geometryLoaded is false. A
     * failure in Geometry.load aborts the whole load, and parsed geometry is not entered into
     * either lookup map here.
     */
    public static DrawingLevel load(JSONObject levelJSON)
    throws Exception
    {
        Geometry geom;
        DrawingLevel level = new DrawingLevel();
        level.levelId  = levelJSON.getInt("id");
        level.zlevel  = levelJSON.getInt("z");
        level.name = levelJSON.getString("nm");
        level.isMain = levelJSON.optBoolean("r", false);

        if (levelJSON.has("g"))
        {
            level.geometryList = new ArrayList<Geometry>();

            JSONArray geomArray = levelJSON.getJSONArray("g");
            int cnt = geomArray.length();
            for (int i = 0 ; i < cnt ; i++)
            {
                JSONObject geomJSON = geomArray.getJSONObject(i);

                geom = Geometry.load(geomJSON);

                level.geometryList.add(geom);
            }
        }
        return level;
    }

    public boolean geometryLoaded()
    {
        return geometryList != null;
    }

    public List<Geometry> getGeometries()
    {
        return geometryList;
    }

    public List<GeometryOverlay> getGeometryOverlays()
    {
        return this.geomOverlayList;
    }

    public List<MarkerOverlay> getMarkerOverlays()
    {
        return markerOverlayList;
    }

    void setDrawing(Drawing drawing)
    {
        this.drawing = drawing;
    }

    void setGeometry(List<Geometry> geomList)
    {
        this.geometryList = geomList;
    }

    Geometry getGeometry(int geomId)
    {
        return geomMap.get(geomId);
    }

    Geometry getGeometryByAddress(String addressKey)
    {
        return addressMap.get(addressKey);
    }

    /**
     * Resolves by the reference's concrete type: id references go to geomMap and address
     * references to addressMap. Any other type, or null, yields null.
     */
    Geometry getGeometryByGeomRef(GeomReference geomRef)
    {
        return (geomRef instanceof IdGeomReference) ? getGeometry(((IdGeomReference)geomRef).getGeomId()) :
        	   ((geomRef instanceof AddressGeomReference) ? getGeometryByAddress(((AddressGeomReference)geomRef).getAddressKey()) :
        	   null);
    }

    /**
     * Inserts before the first overlay with a strictly greater z-index, so equal z-indices keep
     * insertion order. Example: with z-indices 1, 3, 5, a new overlay with z 3 goes to index 2,
     * after the existing 3. With no greater entry it is appended.
     */
    synchronized void addGeometryOverlay(GeometryOverlay geometryOverlay)
    {
        int count = this.geomOverlayList.size();
        GeometryOverlay existing;

        for(int i = 0; i < count; i++)
        {
            existing = this.geomOverlayList.get(i);

            if(existing.getZIndex() > geometryOverlay.getZIndex())
            {
                this.geomOverlayList.add(i, geometryOverlay);
                this.geomMap.put(geometryOverlay.getId(), geometryOverlay);
                return;
            }
        }

        this.geomOverlayList.add(geometryOverlay);
        this.geomMap.put(geometryOverlay.getId(), geometryOverlay);
    }

    synchronized boolean removeGeometryOverlay(GeometryOverlay geometryOverlay)
    {
        boolean removed = this.geomOverlayList.remove(geometryOverlay);

        if(removed)
        {
            // The id is dropped only when the list held the overlay, so a failed remove leaves
            // geomMap untouched.
            this.geomMap.remove(geometryOverlay.getId());
        }

        return removed;
    }

    /**
     * Entries that removeFromAnnotationList appends past the starting size are treated as removed
     * by this call. They are cast to GeometryOverlay and unregistered from geomMap, and entries
     * already in the list from earlier calls are left alone.
     */
    synchronized void removeGeomOverlaysByName(String name, List<Annotation> removedAnnotations)
    {
        int startLength = removedAnnotations.size();
        DataGlobals.removeFromAnnotationList(geomOverlayList, name, removedAnnotations);
        int endLength = removedAnnotations.size();
        GeometryOverlay go;

        for(int i = startLength; i < endLength; i++)
        {
            go = (GeometryOverlay) removedAnnotations.get(i);
            this.geomMap.remove(go.getId());
        }
    }

    /**
     * Uses the same ordering rule as addGeometryOverlay, but markers are not entered in geomMap.
     */
    synchronized void addMarkerOverlay(MarkerOverlay markerOverlay)
    {
        int count = this.markerOverlayList.size();
        MarkerOverlay existing;

        for(int i = 0; i < count; i++)
        {
            existing = this.markerOverlayList.get(i);

            if(existing.getZIndex() > markerOverlay.getZIndex())
            {
                this.markerOverlayList.add(i, markerOverlay);
                return;
            }
        }

        this.markerOverlayList.add(markerOverlay);
    }

    synchronized boolean removeMarkerOverlay(MarkerOverlay markerOverlay)
    {
        return markerOverlayList.remove(markerOverlay);
    }

    synchronized boolean removeMarkerOverlaysByName(String name, List<Annotation> removedAnnotations)
    {
        return DataGlobals.removeFromAnnotationList(markerOverlayList, name, removedAnnotations);
    }

    synchronized void unloadLevelMarkers()
    {
        this.markerOverlayList.clear();
    }

    /**
     * After this, geometryLoaded is false, and hit testing returns null until a list is set again.
     */
    synchronized void unloadLevelGeometry()
    {
        this.geomMap.clear();
        this.geomOverlayList.clear();
        geometryList = null;
    }

    void initGeometry(Geometry geom)
    {
        geomMap.put(geom.getId(), geom);

        GeometryAddress ga = geom.getGeometryAddress();

        if(ga != null)
        {
            addressMap.put(ga.getLookupKey(), geom);
        }
    }
    /**
     * Returns null when no geometry list is loaded. Overlays are tested before base geometry, each
     * list from its end, so the overlay with the highest z-index wins. With onlyClickable set,
     * non-clickable geometry is skipped and does not block geometry below it.
     */
    public synchronized MapObjectInfo geometryHitCheck(float mapX, float mapY, boolean onlyClickable)
    {
        if(geometryLoaded())
        {
            List<? extends Geometry> geomList = getGeometryOverlays();

            if(geomList != null)
            {
                Geometry geom;
                int count = geomList.size();

                for(int i = count - 1; i >= 0; i--)
                {
                    geom = geomList.get(i);

                    if(!onlyClickable || geom.isClickable())
                    {
                        if(geom.hitCheck(mapX, mapY))
                        {
                            return getMapObjectInfo(geom);
                        }
                    }
                }
            }

            geomList = getGeometries();

            Geometry geom;
            int count = geomList.size();

            for(int i = count - 1; i >= 0; i--)
            {
                geom = geomList.get(i);

                if(!onlyClickable || geom.isClickable())
                {
                    if(geom.hitCheck(mapX, mapY))
                    {
                        return getMapObjectInfo(geom);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Passes false for isoLevel and 0 as the entity id, so the result takes its name and details
     * from the geometry and carries both of its entity lists.
     */
    private MapObjectInfo getMapObjectInfo(Geometry geometry)
    {
        MapObjectInfo moi = new MapObjectInfo();
        moi.loadGeometry(geometry, this, false, 0);
        return moi;
    }


    /**
     * Draws in four passes: base shapes, overlay shapes, base labels, then overlay labels, so
     * every label lies above every shape. In each pass, geometry with null bounds or bounds
     * outside tileBounds is skipped.
     */
    public void renderLevel(Canvas workingCanvas, RectF tileBounds, float zoomScale, float biasAngleDeg, MapTheme mapTheme)
    {
        RectF geomBounds;

        for (Geometry geometry : geometryList)
        {
            geomBounds = geometry.getBounds();

            if (geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds())) {
                geometry.renderShape(workingCanvas, zoomScale, mapTheme);
            }
        }

        for (Geometry geometry : geomOverlayList) {
            geomBounds = geometry.getBounds();

            if(geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
            {
                geometry.renderShape(workingCanvas, zoomScale, mapTheme);
            }
        }

        for (Geometry geometry : geometryList)
        {
            geomBounds = geometry.getBounds();

            if (geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
            {
                geometry.renderLabel(workingCanvas, zoomScale, biasAngleDeg, mapTheme);
            }
        }

        for (Geometry geometry : geomOverlayList)
        {
            geomBounds = geometry.getBounds();

            if(geomBounds != null && RectF.intersects(tileBounds, geometry.getBounds()))
            {
                geometry.renderLabel(workingCanvas, zoomScale, biasAngleDeg, mapTheme);
            }
        }
    }
}
