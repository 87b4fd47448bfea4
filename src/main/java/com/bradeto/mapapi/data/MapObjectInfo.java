/*
 * Records what a hit test or selection found on a level, either a marker overlay or a geometry,
 * with its ids, name, links, click flag, position and detail data. loadMapObject fills the fields
 * the two kinds share. loadMarkerOverlay and loadGeometry add the reference, marker offsets and
 * detail fields around that call. For geometry, a non-zero entity id narrows the result to one
 * entity found in the geometry's entity lists.
 */
package com.bradeto.mapapi.data;

import com.bradeto.mapapi.render.AnchoredDrawable;

import java.util.ArrayList;
import java.util.List;

public class MapObjectInfo {
    /**
     * The detail fields are set before loadMapObject, which leaves them alone, while the name it
     * sets from the marker is kept. The offsets are read from the marker's drawable, so the marker
     * needs one.
     */
    public void loadMarkerOverlay(MarkerOverlay marker, DrawingLevel level, boolean isoLevel)
    {
        this.type = Type.MARKER_OVERLAY;
        this.pointReference = marker.getLocation();

        AnchoredDrawable ad = marker.getDrawable();

        this.markerOffsetX = ad.getMarkerOffsetX();
        this.markerOffsetY = ad.getMarkerOffsetY();

        this.detailType = marker.getDetailType();
        this.detailObject = marker.getDetailObject();


        loadMapObject(marker, level, isoLevel);
    }

    void loadGeometry(Geometry geom, DrawingLevel level, boolean isoLevel, int entityId)
    {
        this.type = Type.GEOMETRY;

        // Common fields are filled first, so the entity or geometry name set below is kept.
        loadMapObject(geom, level, isoLevel);

        GeomReference gr = new IdGeomReference(geom.getId());

        // With isoLevel set, the reference also carries this level's id.
        if (isoLevel) {
            gr.setLevelId(level.getLevelId());
        }

        this.pointReference = gr;
        this.markerOffsetX = 0.0f;
        this.markerOffsetY = 0.0f;

        // Stored before the lookup, so getEntityId reports the requested id even when no entity
        // matches.
        this.eid = entityId;

        List<Entity> idEntities = geom.getEntities();
        List<Entity> contentsEntities = geom.getInternalEntities();

        // A matching entity supplies the name and details and becomes the only id entity. If no
        // entity matches, these fields are blanked. With id 0, the geometry's own values and both
        // of its lists are used.
        if (this.eid != 0)
        {
            Entity entity = getEntity(this.eid, idEntities, contentsEntities);
            if (entity != null)
            {
                this.name = entity.getName();
                this.detailType = entity.getDetailType();
                this.detailObject = entity.getDetailObject();
                this.idEntities = new ArrayList<>();
                this.idEntities.add(entity);
                this.contentsEntities = null;
            } else {
                this.name = "";
                this.detailType = 0;
                this.detailObject = null;
                this.idEntities = null;
                this.contentsEntities = null;
            }
        } else {
            this.name = geom.getName();
            this.detailType = geom.getDetailType();
            this.detailObject = geom.getDetailObject();
            this.idEntities = idEntities;
            this.contentsEntities = contentsEntities;
        }
    }

    /**
     * getValue returns the fixed integer given to each constant.
     */
    public enum Type
    {
        GEOMETRY(4),
        MARKER_OVERLAY(6);

        public int getValue()
        {
            return this.value;
        }

        Type(int val)
        {
            value = val;
        }

        private int value;
    }

    private int id;
    private boolean isClickable;
    private float markerOffsetX;
    private float markerOffsetY;
    private float[] xy;
    private Type type;
    private PointReference pointReference;
    private int lid;
    private boolean isoLevel;
    private int eid;
    private String name;
    private int detailType = 0;
    private Object detailObject = null;
    private List<MapLink> mapLinks = null;
    private List<Entity> idEntities = null;
    private List<Entity> contentsEntities = null;

    public Type getType()
    {
        return this.type;
    }

    public int getId()
    {
        return this.id;
    }

    public boolean isClickable()
    {
        return this.isClickable;
    }

    public int getLevelId()
    {
        return this.lid;
    }

    public boolean getIsoLevel()
    {
        return this.isoLevel;
    }

    public int getEntityId()
    {
        return this.eid;
    }

    public String getName()
    {
        return this.name;
    }

    public int getDetailType()
    {
        return this.detailType;
    }

    public Object getDetailObject()
    {
        return this.detailObject;
    }

    public List<MapLink> getMapLinks()
    {
        return this.mapLinks;
    }

    public float getMarkerOffsetX()
    {
        return this.markerOffsetX;
    }

    public float getMarkerOffsetY()
    {
        return this.markerOffsetY;
    }

    public PointReference getReference()
    {
        return this.pointReference;
    }

    public float[] getXY()
    {
        return this.xy;
    }

    public List<Entity> getIdEntities()
    {
        return idEntities;
    }

    public List<Entity> getContentsEntities()
    {
        return this.contentsEntities;
    }

    /**
     * Fills the fields shared by markers and geometry; xy is whatever getMarkerXY returns for this
     * level.
     */
    void loadMapObject(MapObject mapObject, DrawingLevel level, boolean isoLevel)
    {
        this.id = mapObject.getId();
        this.lid = level.getLevelId();
        this.isoLevel = isoLevel;
        this.name = mapObject.getName();
        this.mapLinks = mapObject.getLinks();
        this.isClickable = mapObject.isClickable();
        this.xy = mapObject.getMarkerXY(level);
    }

    // Make sure to pass in idEntities first
    private Entity getEntity(int eid, List<Entity> idEntities, List<Entity> contentsEntities)
    {
        // Returns the first entity whose id equals eid, searching idEntities fully before
        // contentsEntities. A null list is skipped, and no match gives null.
        if (idEntities != null)
        {
            for (Entity entity : idEntities)
            {
                if (entity.getId() == eid)
                    return entity;
            }
        }

        if (contentsEntities != null)
        {
            for (Entity entity : contentsEntities)
            {
                if (entity.getId() == eid) {
                    return entity;
                }
            }
        }

        return null;
    }
}
