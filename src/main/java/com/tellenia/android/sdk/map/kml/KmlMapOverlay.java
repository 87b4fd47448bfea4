/*
 * Loads placemark data from a KML raw resource in the background, draws it over a map, and picks
 * the nearest entries from a list of places. The constructor starts the load and sets up the
 * paints. When the load finishes, onPostExecute stores the data set in dds_ct and sets
 * isKmlLoaded; until then draw paints nothing of its own and selectPlaces returns an empty list.
 * On each non-shadow pass, draw passes the canvas, projection, display size and zoom to
 * drawGeneralVenue. Helper methods turn GeoPoint lists into screen paths, then fill, stroke or
 * label them with shared paints whose colour is set per call.
 */
package com.tellenia.android.sdk.map.kml;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.tellenia.android.snapp.edinburgh.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Renders the DFP polygons in the map
 * 
 */
public class KmlMapOverlay extends Overlay
{
	/**
	 * Null until the background load finishes; draw reads it only after isKmlLoaded is true.
	 */
	private KmlMapDataSet dds_ct;
	private Context mContext;
	private Display display;
	/**
	 * Reused as the toPixels target in drawText, so no Point is allocated per label.
	 */
	private Point labelPoint = new Point();
	/**
	 * linePaint and shapePaint get a new colour on every drawLine or drawShape call, so the colour
	 * a shape gets depends only on the argument passed.
	 */
	private Paint linePaint = new Paint();
	private Paint shapePaint = new Paint();
	/**
	 * drawLabel changes this paint's text size by zoom, and the last size stays set after the
	 * call.
	 */
	private Paint textPaint = new Paint();
	private Paint markerPaint = new Paint();
	private Paint textCenterPaint = new Paint();
	private Paint textSmallPaint = new Paint();
	private Paint textMediumPaint = new Paint();
	private Paint textLargePaint = new Paint();
	private int colorOutline = 0xff2f2f2f;
	private int colorBase = 0xff62e48e;		// the base of placemarks
	private int colorCorridor = 0x1f2f2f2f;
	private int colorSupermarket = 0xffd5864e;
	private int colorShop = 0xffbbdb66;
	private int colorVoid = 0xffdfdfdf;
	private int colorText = 0xffffffff;
	private int colorMarker = 0xffffff00;
//////////////////////////////////////////////////////////// <Variables for dynamic rendering>
	private RectF dot;
	/**
	 * Set in onPostExecute after dds_ct is assigned, so a reader that sees true also finds the
	 * data set.
	 */
	private boolean isKmlLoaded = false;
	/**
	 * Reused by drawGeneralVenue for each placemark's screen position.
	 */
	private Point centroid = new Point();
////////////////////////////////////////////////////////////</Variables for dynamic rendering>	
	public ArrayList<KmlPlace> arrHardcodedPlaces = new ArrayList<KmlPlace>();
	
	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public KmlMapOverlay(Context context)
	{
		mContext = context;
		// The display size, not the map view size, serves as the visible bounds in draw.
		display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		LoadKmlAsyncTask loadTask = new LoadKmlAsyncTask();
		loadTask.execute(new Void[]{null});
		
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Style.STROKE);
		linePaint.setStrokeJoin(Join.ROUND);
		linePaint.setStrokeCap(Cap.ROUND);
		linePaint.setStrokeWidth(1.3f);
		
		shapePaint.setAntiAlias(true);
		shapePaint.setStyle(Style.FILL);
		shapePaint.setStrokeJoin(Join.ROUND);
		shapePaint.setStrokeCap(Cap.ROUND);
		
		textPaint.setAntiAlias(true);
		textPaint.setColor(colorText);
		textPaint.setTextSize(15.0f);
		textPaint.setTextAlign(Align.LEFT);
		textPaint.setTextSkewX(-0.25f);
		
		textCenterPaint.setAntiAlias(true);
		textCenterPaint.setColor(colorText);
		textCenterPaint.setTextSize(25.0f);
		textCenterPaint.setTextAlign(Align.CENTER);
		textCenterPaint.setTextSkewX(-0.25f);
		
		textSmallPaint.setAntiAlias(true);
		textSmallPaint.setColor(colorText);
		textSmallPaint.setTextSize(15.0f);
		textSmallPaint.setTextAlign(Align.LEFT);
		textSmallPaint.setTextSkewX(-0.25f);
		
		textMediumPaint.setAntiAlias(true);
		textMediumPaint.setColor(colorText);
		textMediumPaint.setTextSize(25.0f);
		textMediumPaint.setTextAlign(Align.LEFT);
		textMediumPaint.setTextSkewX(-0.25f);
		
		textLargePaint.setAntiAlias(true);
		textLargePaint.setColor(colorText);
		textLargePaint.setTextSize(50.0f);
		textLargePaint.setTextAlign(Align.LEFT);
		textLargePaint.setTextSkewX(-0.25f);
		
		markerPaint.setAntiAlias(true);
		markerPaint.setColor(colorMarker);
	}
	
	/**
	 * Draws everything.
	 * @see com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean)
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		// Skips the shadow pass so placemarks are drawn once per frame, and draws nothing until
		// the data set is loaded.
		if ((!shadow) && isKmlLoaded)
		{
			int h = display.getHeight();
			int w = display.getWidth();
			int z = mapView.getZoomLevel();
			Projection projection = mapView.getProjection();
			/* draw KML map if set */
			drawGeneralVenue(canvas, projection, h, w, z, dds_ct);
		}
		// Runs in every case, including the shadow pass and before loading.
		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Do drawing.
	 */
	private boolean drawVenue(Canvas canvas, Projection projection, int h, int w, int z, KmlMapDataSet dds)
	{
		Point	pointNW = new Point();
		Point	pointSE = new Point();
		
		// Below zoom 18 nothing is drawn and the method returns false.
		if (z > 17)
		{
			/* get list of placemarks */
			ArrayList<KmlMapPlacemark> array = dds.getPlacemarks();
			
			// The first placemark's bounding box culls the whole venue, so the list must not be
			// empty; an empty list makes get(0) throw.
			KmlMapPlacemark pm_perim = array.get(0);
			projection.toPixels(pm_perim.gpNW, pointNW);
			projection.toPixels(pm_perim.gpSE, pointSE);
			
			// Example: with w 800, a NW corner at x 1200 means the box starts right of the screen,
			// so nothing is drawn.
			if (pointNW.x > w || pointSE.x < 0)
			{
				return(false);
			}
			if (pointNW.y > h || pointSE.y < 0)
			{
				return(false);
			}
			/* go along all placemarks */
			for (KmlMapPlacemark p : array)
			{
				// An off-screen perimeter returns and stops the loop, while the other kinds below
				// only skip themselves with continue.
				if (p.title.equals("perimeter"))
				{
					projection.toPixels(p.gpNW, pointNW);
					projection.toPixels(p.gpSE, pointSE);
					if (pointNW.x > w || pointSE.x < 0)
					{
						return(false);
					}
					if (pointNW.y > h || pointSE.y < 0)
					{
						return(false);
					}
					
					
					/* Draw the polygon */
					Path path = createPolygonPath(p.gpCoords, projection);
					drawShape(projection, canvas, colorBase, path);
					drawLine(projection, canvas, colorOutline, path);
					// The description is drawn only at zoom 18 and 19, centred 10 px below the
					// placemark centre.
					if (p.description.length() > 0)
					{if (z <20){
						drawText(projection, canvas, colorText, p.gpCentre, p.description);}
					}
				}
				else if (p.title.equals("corridor") && (z > 19))
				{
					//	leave blank
				}
				else if (p.title.equals("void") && (z > 19))
				{
					projection.toPixels(p.gpNW, pointNW);
					projection.toPixels(p.gpSE, pointSE);
					if (pointNW.x > w || pointSE.x < 0)
					{
						continue;
					}
					if (pointNW.y > h || pointSE.y < 0)
					{
						continue;
					}
					
					/* Draw the polygon */
					Path path = createPolygonPath(p.gpCoords, projection);
					drawShape(projection, canvas, colorVoid, path);
				}
				else if (p.title.equals("super market") && (z > 19))
				{
					projection.toPixels(p.gpNW, pointNW);
					projection.toPixels(p.gpSE, pointSE);
					if (pointNW.x > w || pointSE.x < 0)
					{
						continue;
					}
					if (pointNW.y > h || pointSE.y < 0)
					{
						continue;
					}
					
					/* Draw the polygon */
					Path path = createPolygonPath(p.gpCoords, projection);
					drawShape(projection, canvas, colorSupermarket, path);
					drawLine(projection, canvas, colorOutline, path);
				}
				else if (p.title.equals("shop") && (z > 19))
				{
					projection.toPixels(p.gpNW, pointNW);
					projection.toPixels(p.gpSE, pointSE);
					if (pointNW.x > w || pointSE.x < 0)
					{
						continue;
					}
					if (pointNW.y > h || pointSE.y < 0)
					{
						continue;
					}
					
					/* Draw the polygon */
					Path path = createPolygonPath(p.gpCoords, projection);
					drawShape(projection, canvas, colorShop, path);
					drawLine(projection, canvas, colorOutline, path);
				}
				else if (p.title.equals("block") && (z > 19))
				{
					projection.toPixels(p.gpNW, pointNW);
					projection.toPixels(p.gpSE, pointSE);
					if (pointNW.x > w || pointSE.x < 0)
					{
						continue;
					}
					if (pointNW.y > h || pointSE.y < 0)
					{
						continue;
					}
					/* Draw the polygon */
					Path path = createPolygonPath(p.gpCoords, projection);
					// Blocks use the same fill colour as shops.
					drawShape(projection, canvas, colorShop, path);
					drawLine(projection, canvas, colorOutline, path);
					
				}
			}
			// Returns true even if no placemark was drawn in the loop.
			return(true);
		}
		return(false);
	}
	
	/**
	 * Do drawing.
	 */
	private boolean drawGeneralVenue(Canvas canvas, Projection projection, int h, int w, int z, KmlMapDataSet dds)
	{
			/* Go along all placemarks */
			if (z > 0)
			{ArrayList<KmlMapPlacemark> array = dds.getPlacemarks();
				// Every placemark gets a dot of radius 10 at its centre and its title 20 px above,
				// with no off-screen check. The title uses textLargePaint at size 50,
				// left-aligned, so the text starts at the centre x.
				for (KmlMapPlacemark p : array)
				{
					/* draw placemark markers */
					projection.toPixels(p.gpCentre, centroid);
					// A new RectF is built for each placemark and stored in the dot field,
					// replacing the previous one.
					dot = new RectF(centroid.x-10, centroid.y-10, centroid.x+10, centroid.y+10);
				    canvas.drawOval(dot, markerPaint);
				    canvas.drawText(p.title, centroid.x, centroid.y - 20, textLargePaint);	// Draw title
				}
				return(true);
			}
			return(false);
	}
	
	/**
	 * Do drawing.
	 */
	private boolean drawLabel(Canvas canvas, Projection projection, int h, int w, int z, KmlMapDataSet dds)
	{
		Point	pointMiddle = new Point();
		
		// Draws only at zoom 21 and above, yet returns true at any zoom.
		if (z > 20)
		{
			/* get list of placemarks */
			ArrayList<KmlMapPlacemark> array = dds.getPlacemarks();
			for (KmlMapPlacemark p : array)
			{
				// Only placemarks titled stand or label get a marker and text.
				if (p.title.equals("stand") || p.title.equals("label"))
				{
					projection.toPixels(p.gpCentre, pointMiddle);
					// Culls on the centre point alone, so a label whose centre is just off screen
					// is skipped even if its text would show.
					if (pointMiddle.x > w || pointMiddle.x < 0)
					{
						continue;
					}
					if (pointMiddle.y > h || pointMiddle.y < 0)
					{
						continue;
					}
					// Per-character offsets for the text path: zoom 21 uses size 15 with 4 and 2,
					// higher zooms use size 25 with 6 and 3.
					int xDiff = 6;
					int yDiff = 3;
					if (z == 21)
					{
						textPaint.setTextSize(15.0f);
						xDiff = 4;
						yDiff = 2;
					}
					else
					{
						textPaint.setTextSize(25.0f);
					}
					
					// Label marker dot of radius 6, smaller than the radius 10 used in
					// drawGeneralVenue.
					RectF dot = new RectF(pointMiddle.x-6, pointMiddle.y-6, pointMiddle.x+6, pointMiddle.y+6);
				    canvas.drawOval(dot, markerPaint);			// draw Label Marker dot
					
					// Text runs along a slanted path that starts back from the centre by length
					// times xDiff and down by length times yDiff, then rises toward 100*xDiff and
					// -100*yDiff. Example: "Cafe" at zoom 22 gives l 4, so the path runs from
					// (x-24, y+12) to (x+600, y-300) and the text climbs up-right at slope 1/2.
					int l = p.description.length();
					int X_Width = l * xDiff;
					int Y_Height = l * yDiff;
					if (l > 16)
					{
						String[] label = p.description.split(" ", 3);
						
						if (label.length == 3)
						{
							l = label[0].length();
							X_Width = l * xDiff;
							Y_Height = l * yDiff;
							Path shapePath = new Path();
							shapePath.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
							shapePath.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
						    canvas.drawTextOnPath(label[0], shapePath, 0, -46, textPaint);
						    
						    l = label[1].length();
							X_Width = l * xDiff;
							Y_Height = l * yDiff;
						    Path shapePath1 = new Path();
							shapePath1.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
							shapePath1.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
						    canvas.drawTextOnPath(label[1], shapePath1, 0, -28, textPaint);
						    
						    l = label[2].length();
							X_Width = l * xDiff;
							Y_Height = l * yDiff;
						    Path shapePath2 = new Path();
							shapePath2.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
							shapePath2.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
						    canvas.drawTextOnPath(label[2], shapePath2, 0, -10, textPaint);
						}
						else if ((label.length == 2))
						{
							l = label[0].length();
							X_Width = l * xDiff;
							Y_Height = l * yDiff;
						    Path shapePath = new Path();
							shapePath.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
							shapePath.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
						    canvas.drawTextOnPath(label[0], shapePath, 0, -30, textPaint);
						    
						    l = label[1].length();
							X_Width = l * xDiff;
							Y_Height = l * yDiff;
						    Path shapePath1 = new Path();
							shapePath1.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
							shapePath1.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
						    canvas.drawTextOnPath(label[1], shapePath1, 0, -10, textPaint);
						}
						else 
						{
							// With no space, label[0] is the whole description, drawn as a single
							// line.
							l = label[0].length();
							X_Width = l * xDiff;
							Y_Height = l * yDiff;
						    Path shapePath = new Path();
							shapePath.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
							shapePath.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
						    canvas.drawTextOnPath(label[0], shapePath, 0, -10, textPaint);
						}
					}
					else 
					{
						// For 16 characters or fewer, the start offsets come from the full length
						// computed above.
						Path shapePath = new Path();
						shapePath.moveTo(pointMiddle.x - X_Width, pointMiddle.y + Y_Height);
						shapePath.lineTo(pointMiddle.x + 100*xDiff, pointMiddle.y - 100*yDiff);
					    canvas.drawTextOnPath(p.description, shapePath, 0, -10, textPaint);
					}
				}
			}
		}
		return(true);
	}
	
	/**
	 * Draws the polygon line
	 * 
	 * @param projection
	 * @param canvas
	 * @param color
	 * @param path
	 */
	private boolean drawLine(Projection projection, Canvas canvas,
							 int color, Path path)
	{
		// createPolygonPath returns null when there are no coordinates; in that case nothing is
		// drawn and the method returns false.
		if (path == null)
		{return(false);}
		// Colour is set on the shared paint right before drawing, so each call picks its own
		// colour.
		linePaint.setColor(color);
		if (path != null)
		{canvas.drawPath(path, linePaint);}
		return(true);
	}
	
	/**
	 * Draws the filled polygon shape
	 * 
	 * @param projection
	 * @param canvas
	 * @param color
	 * @param path
	 */
	private boolean drawShape(Projection projection, Canvas canvas,
							  int color, Path path)
	{
		if (path == null)
		{return(false);}
		// Same pattern as drawLine, but the paint fills the closed path.
		shapePaint.setColor(color);
		if (path != null)
		{canvas.drawPath(path, shapePaint);}
		return(true);
	}
	
	/**
	 * Draws the text label
	 * 
	 * @param projection
	 * @param canvas
	 * @param color
	 * @param gp
	 * @param label
	 */
	private boolean drawText(Projection projection, Canvas canvas,
							  int color, GeoPoint gp, String label)
	{
		// A null centre draws nothing and returns false; otherwise the text is centred on the
		// point and moved 10 px down.
		if (gp == null)
		{
			return(false);
		}
		projection.toPixels(gp, labelPoint);
		canvas.drawText(label, labelPoint.x, labelPoint.y + 10, textCenterPaint);
		return(true);
	}
	
	/**
	 * Creates the closed polygon path for the placemark. 
	 * 
	 * @param arrGpCoords
	 * @param projection
	 * @return the path, or null if there are no coordinates
	 */
	private Path createPolygonPath(ArrayList<GeoPoint> arrGpCoords, Projection projection)
	{
		// Returns null for a null or empty list. The first point starts the path, each later point
		// adds a segment, and close() joins the last point back to the first; a single point gives
		// a path with only a moveTo.
		Path path = new Path();
		Point pointPre = new Point();
		Point point = new Point();
		if (arrGpCoords == null || arrGpCoords.isEmpty())
		{
			return(null);
		}
		
		Iterator<GeoPoint> it = arrGpCoords.iterator();
		
		/* Starting point */
		GeoPoint gp = it.next();
		projection.toPixels(gp, pointPre);
		path.moveTo(pointPre.x, pointPre.y);
		while (it.hasNext())
		{
			gp = it.next();
			projection.toPixels(gp, point);
			path.lineTo(point.x, point.y);
		}
		path.close();
		
		return(path);
	}
	
	/**
	 * Creates the stroke path for the placemark. 
	 * 
	 * @param arrGpCoords
	 * @param projection
	 * @return the path, or null if there are no coordinates
	 */
	private Path createLinePath(ArrayList<GeoPoint> arrGpCoords, Projection projection)
	{
		// Builds the same path as createPolygonPath but leaves it open, so the last point is not
		// joined to the first.
		Path path = new Path();
		Point pointPre = new Point();
		Point point = new Point();
		if (arrGpCoords == null || arrGpCoords.isEmpty())
		{
			return(null);
		}
		
		Iterator<GeoPoint> it = arrGpCoords.iterator();
		
		/* Starting point */
		GeoPoint gp = it.next();
		projection.toPixels(gp, pointPre);
		path.moveTo(pointPre.x, pointPre.y);
		while (it.hasNext())
		{
			gp = it.next();
			projection.toPixels(gp, point);
			path.lineTo(point.x, point.y);
		}
		
		return(path);
	}
	
	/*
	 * Select nearest places within the given distance
	 */
	public ArrayList<KmlPlace> selectPlaces(double devLatitude, double devLongitude, int dist)
	{
		// Returns up to five places closer than dist metres, nearest first, or an empty list
		// before the KML data has loaded.
		ArrayList<KmlPlace> arrSelectPlace = new ArrayList<KmlPlace>();
		if (isKmlLoaded)
		{
			float thresDistance = dist;
			// All five slots start at dist, so only places strictly closer than dist can enter.
			float[] thresDistances = {thresDistance, thresDistance, thresDistance, thresDistance, thresDistance};	// [0] the most near and [4] the most far
			
			float distance = 0;
			KmlPlace place;
			double pLatitude;
			double pLongitude;
			
			for (int n = 0; n < arrHardcodedPlaces.size(); n++)
			{
				place = arrHardcodedPlaces.get(n);	// get the place
				// Converts E6 integers to degrees; for example 55950000 becomes 55.95.
				pLatitude = place.geoPoint.getLatitudeE6() / 1E6;
				pLongitude = place.geoPoint.getLongitudeE6() / 1E6;
				float[] result = new float[3];
				// result[0] receives the distance in metres; the other entries hold bearings and
				// are not used.
				Location.distanceBetween(devLatitude, devLongitude, pLatitude, pLongitude, result);
				distance = result[0];
				
				Log.d("Place Distance", "place: " + place.name + " distance: " + String.valueOf(distance));
				
				// A place is inserted at the index of the first slot it beats, and the larger
				// slots shift down. Example with dist 50: distances 30, 10, 40 give the list order
				// 10, 30, 40. A place not below slot [4] is not added, and one pushed past it is
				// dropped.
				if (distance < thresDistances[0])		// check the nearest first
				{
					thresDistances[4] = thresDistances[3];
					thresDistances[3] = thresDistances[2];
					thresDistances[2] = thresDistances[1];
					thresDistances[1] = thresDistances[0];
					thresDistances[0] = distance;
					arrSelectPlace.add(0, place);
				}
				else if (distance < thresDistances[1])
				{
					thresDistances[4] = thresDistances[3];
					thresDistances[3] = thresDistances[2];
					thresDistances[2] = thresDistances[1];
					thresDistances[1] = distance;
					arrSelectPlace.add(1, place);
				}
				else if (distance < thresDistances[2])
				{
					thresDistances[4] = thresDistances[3];
					thresDistances[3] = thresDistances[2];
					thresDistances[2] = distance;
					arrSelectPlace.add(2, place);
				}
				else if (distance < thresDistances[3])
				{
					thresDistances[4] = thresDistances[3];
					thresDistances[3] = distance;
					arrSelectPlace.add(3, place);
				}
				else if (distance < thresDistances[4])
				{
					thresDistances[4] = distance;
					arrSelectPlace.add(4, place);
				}
				// Each pass adds at most one place, so removing index 5 keeps the list at five.
				if (arrSelectPlace.size() > 5)
				{
					arrSelectPlace.remove(5);
				}
			}
		}
		return(arrSelectPlace);
	}
	
	/**
	 * A background task for loading kml file.
	 * 
	 */
	private class LoadKmlAsyncTask	extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Captures the overlay's context when the task is created.
		 */
		Context context = mContext;
		KmlMapDataSet ndds_ct;
		/**
		 * Constructor
		 */
		public LoadKmlAsyncTask()
		{
		}
		/*
		 * Load KML file to KmlMapDataSet
		 */
		@Override
		protected Void doInBackground(Void... params)
		{
			// The KML is read as a raw resource through an R.drawable id.
			InputStream fileKml = context.getResources().openRawResource(R.drawable.efv);
		    // Kept in the task and handed to the overlay in onPostExecute.
		    ndds_ct = KmlMapDataService.getDfpnDataSet(fileKml);			// Load placemark data
		    ndds_ct.toString();
		    try {
				// Closed after parsing; an IOException is only printed.
				fileKml.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		    System.gc();
			return null;
		}
		/*
		 * Set isKmlLoaded true after updating dds_ct
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			// AsyncTask runs this on the UI thread after doInBackground returns.
			dds_ct = ndds_ct;		// keep a reference
			isKmlLoaded = true;
			super.onPostExecute(result);
		}
	}
}
