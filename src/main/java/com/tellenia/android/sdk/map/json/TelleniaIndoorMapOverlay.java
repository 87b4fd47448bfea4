package com.tellenia.android.sdk.map.json;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An extension of {@link com.google.android.maps.Overlay Overlay} class. 
 * This class can be merged with {@link com.google.android.maps.MapView MapView} 
 * to draw the indoor map.
 * 
 */
public class TelleniaIndoorMapOverlay extends Overlay {

	// Fields
	private Context mContext;
	private Display display;
	private Point labelPoint = new Point();	

	private Paint linePaint = new Paint();
	private Paint shapePaint = new Paint();
	private Paint textPaint = new Paint();
	private Paint markerPaint = new Paint();
	private Paint textCenterPaint = new Paint();
	private Paint textSmallPaint = new Paint();
	private Paint textMediumPaint = new Paint();
	private Paint textLargePaint = new Paint();

	private int colorOutline = 0xff342323;
	private int colorBlockLine = 0xffa1a1a1;
	private int colorBase = 0xffffffa5;
	/**
	 * The colours are ARGB. This one has alpha 0, so it is fully transparent, while colorPassage
	 * is only partly opaque.
	 */
	private int colorCorridor = 0x00000000;
	private int colorBlock = 0xfffee9d8;
	private int colorRoom = 0xffF8F8F8;
	private int colorPassage = 0x2f002f1a;
	private int colorVoid = 0xffd4d4d4;
	private int colorText = 0xff666666;
	private int colorMarker = 0xffaa831e;

	HashMap<String, Bitmap> hashIcons = new HashMap<String, Bitmap>();

	float perimeterStrokeWidth = 3f;
	float blockStrokeWidth = 1f;

	private int floor = 0;
	private int building = 0;
	private boolean isBuildingInSight = false;
	/**
	 * Nothing is drawn at this zoom or below. At zoom 18 the outlines and venue labels appear, and
	 * from 19 the blocks appear.
	 */
	public static final int BASE_ZOOM_LEVEL = 17;
	public static final int BLOCK_ZOOM_LEVEL = 18;

	public VenueCache cache = new VenueCache();
	private VenueCache toDraw = new VenueCache();
	private HashMap<Integer, Integer> hashBuildingDrawn = new HashMap<Integer, Integer>();

	private boolean isFinished = false;

	/**
	 * Displayed mapview width
	 */
	public int displayWidth = 0;

	/**
	 * Displayed mapview height
	 */
	public int displayHeight = 0;

	/**
	 * Current mapview projection
	 */
	public Projection mapProjection = null;

	/**
	 * Constructor.
	 * @param context context of the calling activity or application.
	 */
	public TelleniaIndoorMapOverlay(Context context){
		super();		
		mContext = context;

		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setStrokeWidth(1.3f);

		shapePaint.setAntiAlias(true);
		shapePaint.setStyle(Paint.Style.FILL);
		shapePaint.setStrokeJoin(Paint.Join.ROUND);
		shapePaint.setStrokeCap(Paint.Cap.ROUND);

		textPaint.setAntiAlias(true);
		textPaint.setColor(colorText);
		textPaint.setTextSize(15f);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSkewX(-0.25f);

		textCenterPaint.setAntiAlias(true);
		textCenterPaint.setColor(colorText);
		textCenterPaint.setTextSize(25f);
		textCenterPaint.setTextAlign(Paint.Align.CENTER);
		textCenterPaint.setTextSkewX(-0.25f);

		textSmallPaint.setAntiAlias(true);
		textSmallPaint.setColor(colorText);
		textSmallPaint.setTextSize(15f);
		textSmallPaint.setTextAlign(Paint.Align.CENTER);

		textMediumPaint.setAntiAlias(true);
		textMediumPaint.setColor(colorText);
		textMediumPaint.setTextSize(25f);
		textMediumPaint.setTextAlign(Paint.Align.LEFT);
		textMediumPaint.setTextSkewX(-0.25f);

		textLargePaint.setAntiAlias(true);
		textLargePaint.setColor(colorText);
		textLargePaint.setTextSize(50f);
		textLargePaint.setTextAlign(Paint.Align.LEFT);
		textLargePaint.setTextSkewX(-0.25f);

		markerPaint.setAntiAlias(true);
		markerPaint.setColor(colorMarker);
	}

	/**
	 * Invoked to set the MapVenues in this overlay.
	 * @param mapVenues the {@link com.tellenia.android.sdk.map.json.MapVenue MapVenues} to draw.
	 */
	public void setVenues(ArrayList<MapVenue> mapVenues) {
		// This replaces the cached venues. What is drawn does not change until refreshToDrawCache
		// rebuilds toDraw.
		cache.setVenues(mapVenues);
	}

	/**
	 * Invoked to set the VenueCache in this overlay.
	 * @param venueCache the {@link com.tellenia.android.sdk.map.json.VenueCache VenueCache} to draw.
	 */
	public void setVenueCache(VenueCache venueCache) {
		// The cache is replaced by reference. toDraw still holds the old venues until the next
		// refreshToDrawCache.
		cache = venueCache;
	}

	/**
	 * Invoked to set the current floor that's required.
	 * @param floorIndex the floor to draw.
	 */
	public void setFloor(int floorIndex) {
		// draw may overwrite this on the next frame, either with a fallback floor or with 0.
		floor = floorIndex;
	}

	/**
	 * Invoked to set the current building that's required. 
	 * @param buildingId the buildingId to be set as the current building.
	 */
	public void setBuilding(int buildingId) {
		// draw may overwrite this on the next frame. It keeps a buildingId only when exactly one
		// building is drawn.
		building = buildingId;
	}

	/**
	 * Returns the floor that's being shown as the main focus.
	 * @return the floor on display.
	 */
	public int getFloor() {
		return floor;
	}

	public int getBuilding() {
		return building;
	}

	public void stopAsyncTasks(){
		// Nothing in this class sets the flag back to false, so icon results are dropped for the
		// rest of this overlay's life.
		isFinished = true;
	}


	/**
	 * This rebuilds toDraw from cache. Through isVenueVisible it also sets toDraw on every block
	 * of each visible venue, and drawVenue relies on those flags.
	 */
	public void refreshToDrawCache(){

		if (mapProjection != null){

			// toDraw is cleared first so venues that left the viewport are not drawn again.
			toDraw.clear();			
			Iterator<MapVenue> iterator = cache.getAllVenues()
					.iterator();
			while (iterator.hasNext()) {
				MapVenue venue = iterator.next();

				if(isVenueVisible(mapProjection, venue, displayWidth, displayHeight)){
					toDraw.addVenue(venue);
				}

			}
			Log.d("indoor map", "to draw: " + String.valueOf(toDraw.getAllVenues().size()));


		}		
	}

	@Override
	public void draw(android.graphics.Canvas canvas, com.google.android.maps.MapView mapView, boolean shadow){
		if (shadow == false){

			// The default display's size stands in for the viewport, both here and in
			// refreshToDrawCache. A MapView smaller than the screen is therefore treated as
			// screen-sized.
			int height = display.getHeight();
			int width = display.getWidth();
			displayWidth = width;
			displayHeight = height;

			int zoomLevel = mapView.getZoomLevel();
			Projection projection = mapView.getProjection();
			// The projection is kept for refreshToDrawCache. Until the first non-shadow draw has
			// run, mapProjection is null and refreshing does nothing.
			mapProjection = projection;

			if(!toDraw.isEmpty() && zoomLevel > BASE_ZOOM_LEVEL){

				Iterator<MapVenue> iterator = toDraw.getAllVenues().iterator();
				
				int floorToShow = floor;
				boolean foundTheFloor = false;
				int buildingsFound = 0;
				
				hashBuildingDrawn.clear();

				while (iterator.hasNext()) {
					MapVenue venue = iterator.next();

					if (venue != null && venue.centroid != null) {
						
						// Each building is drawn at most once per frame. The first venue of a
						// building that draws successfully blocks every later venue with the same
						// buildingId, so the order of toDraw decides which floor wins.
						if (!hashBuildingDrawn.containsKey(venue.buildingId)) {

						if (venue.floor == floor) { // if it's in the current floor

							boolean b = drawVenue(canvas, projection, height, width, zoomLevel, venue);
							if (b == true){

								if (building != venue.buildingId) {
									building = venue.buildingId;  
								}		

								foundTheFloor = true;
								isBuildingInSight = true;		
								buildingsFound++;
								hashBuildingDrawn.put(venue.buildingId, floor);
							}
						} else {
							// the building has no venue on the current floor, so draw another floor of it
							if(!toDraw.isVenueAvailable(venue.buildingId, floor)){
								boolean b = drawVenue(canvas, projection, height, width, zoomLevel, venue);								
								if (b == true) {
									if (building != venue.buildingId) {
										building = venue.buildingId;
									}
									floorToShow = venue.floor;
									isBuildingInSight = true;
									buildingsFound++;
									// Only the key is read, by the check above. The stored value
									// is the requested floor, not the floor drawn.
									hashBuildingDrawn.put(venue.buildingId, floor);
								}
							}							 							
						}
						}
					}
				}		

				// The building stays selected only when exactly one building was drawn in this
				// frame. Zero or several drawn buildings reset it to 0.
				if (buildingsFound != 1) {
					building = 0;
				} 

				// The floor changes only when no building had a venue on it. It then becomes the
				// floor of the last fallback venue drawn, so setFloor can be overridden on the
				// next frame.
				if (foundTheFloor == false) {
					floor = floorToShow;
				}

				isBuildingInSight = false;

			} else {
				// At zoom 17 or below, or with nothing visible, the floor and building selection
				// are cleared, so both read 0 until the next drawn frame.
				floor = 0;
				building = 0;
			}

		}		
		super.draw(canvas, mapView, shadow);
	}

	/**
	 * Called to render a venue drawn with polygons and lines within the MapVenue.
	 * This implementation uses Path to draw polygons and lines.  
	 * @param canvas
	 * @param projection
	 * @param height
	 * @param width
	 * @param zoomLevel
	 * @param venue
	 * @return true if the venue is drawn, false if not drawn.
	 */
	private boolean drawVenue(Canvas canvas, Projection projection, int height, int width,
			int zoomLevel, MapVenue venue) {

		// This returns true whenever zoom is above 17, whether or not any geometry was present.
		// The caller's success count depends only on that.
		if(zoomLevel > BASE_ZOOM_LEVEL){

			if (venue.isBradeto) {
				Iterator<ArrayList<GeoPoint>> i = venue.perimeters.iterator();
				while (i.hasNext()) {
					ArrayList<GeoPoint> alPerimeter = i.next();
					Path path = createPolygonPath(alPerimeter, projection);
					drawShape(projection, canvas, colorBase, path);
					drawLine(projection, canvas, colorOutline,
						perimeterStrokeWidth, path);	
					// The venue name label shows only at zoom 18; from 19 up the block detail
					// replaces it. In the isBradeto branch, the label is drawn once per perimeter
					// at the same centroid.
					if (zoomLevel < (BASE_ZOOM_LEVEL + 2)) {
						drawLabel(projection, canvas, colorText,
								venue.centroid, venue.name);
					}
				}
			} else {
				Path path = createPolygonPath(venue.perimeter, projection);
				drawShape(projection, canvas, colorBase, path);
				drawLine(projection, canvas, colorOutline,
					perimeterStrokeWidth, path);	

				if (zoomLevel < (BASE_ZOOM_LEVEL + 2)) {
					drawLabel(projection, canvas, colorText,
							venue.centroid, venue.name);
				}
			}

			// Blocks appear from zoom 19. All fills are drawn before any icon or text, so labels
			// stay on top of every block.
			if(zoomLevel > BLOCK_ZOOM_LEVEL){
				
				// draw halls
				if(!venue.halls.isEmpty()){
					Iterator<BasicBlock> iterator = venue.halls.iterator();
					while (iterator.hasNext()) {
						BasicBlock hall = iterator.next();
						
						if (hall.toDraw) {
							Path path = createPolygonPath(hall.boundary, projection);
							drawShape(projection, canvas, colorBlock, path);
							drawLine(projection, canvas, colorBlockLine, blockStrokeWidth, path);
						}
					}
				}				

				if(!venue.corridors.isEmpty()){
					Iterator<Corridor> iterator = venue.corridors.iterator();
					while (iterator.hasNext()) {
						Corridor corridor = iterator.next();						
						Path path = createPolygonPath(corridor.boundary, projection);
						// colorCorridor has alpha 0, so corridor fills leave the base colour
						// showing.
						drawShape(projection, canvas, colorCorridor, path);						
					}
				}

				if(!venue.voids.isEmpty()){
					Iterator<BasicBlock> iterator = venue.voids.iterator();
					while (iterator.hasNext()) {
						BasicBlock voidd = iterator.next();
						
						if (voidd.toDraw) {
							Path path = createPolygonPath(voidd.boundary, projection);
							drawShape(projection, canvas, colorVoid, path);
							drawLine(projection, canvas, colorBlockLine, blockStrokeWidth, path);
						}
					}
				}				

				if(!venue.rooms.isEmpty()){
					Iterator<BasicBlock> iterator = venue.rooms.iterator();
					while (iterator.hasNext()) {
						BasicBlock room = iterator.next();
						
						if (room.toDraw) {
							Path path = createPolygonPath(room.boundary, projection);
							drawShape(projection, canvas, colorRoom, path);
							drawLine(projection, canvas, colorBlockLine, blockStrokeWidth, path);
						}
					}
				}

				if(!venue.passages.isEmpty()){
					Iterator<BasicBlock> iterator = venue.passages.iterator();
					while (iterator.hasNext()) {
						BasicBlock block = iterator.next();
						
						if (block.toDraw) {
							Path path = createPolygonPath(block.boundary, projection);
							drawShape(projection, canvas, colorPassage, path);
						}
					}
				}

				if(!venue.halls.isEmpty()){
					Iterator<BasicBlock> iterator = venue.halls.iterator();
					while (iterator.hasNext()) {
						BasicBlock block = iterator.next();
						
						if (block.toDraw) {
							if(block.isIconAvailable){								
								// A block's icon appears only when zoomLevel > priority + 18. For
								// example, priority 1 shows from zoom 20, and priority 0 shows
								// from 19.
								if(zoomLevel > block.priority + BLOCK_ZOOM_LEVEL){
									Bitmap b = hashIcons.get(block.icon.type);
									if(b != null && b.isRecycled() == false){
										drawIcon(projection, canvas, b, block.centroid, 20	, 20);
									}
								}

							} else {
								if(block.name.length() > 0){
									// Above boxed + 18 the name is drawn along the block's angle.
									// Otherwise, above priority + 18, it is drawn as a point
									// label. At lower zoom nothing is drawn.
									if(zoomLevel > block.boxed + BLOCK_ZOOM_LEVEL){
										drawText(canvas, projection, height, width, zoomLevel, block.name, block.centroid, block.angle);
									} else if (zoomLevel > block.priority + BLOCK_ZOOM_LEVEL) {
										drawLabel(projection, canvas, colorText,	block.centroid, block.name);
									}
								}
							}
						}
					}

				}

				if(!venue.voids.isEmpty()){
					Iterator<BasicBlock> iterator = venue.voids.iterator();
					while (iterator.hasNext()) {
						BasicBlock block = iterator.next();
						
						if (block.toDraw) {
							if(block.isIconAvailable){								
								if(zoomLevel > block.priority + BLOCK_ZOOM_LEVEL){
									Bitmap b = hashIcons.get(block.icon.type);
									if(b != null && b.isRecycled() == false){
										drawIcon(projection, canvas, b, block.centroid, 20	, 20);
									}
								}

							} else {
								if(block.name.length() > 0){
									if(zoomLevel > block.boxed + BLOCK_ZOOM_LEVEL){
										drawText(canvas, projection, height, width, zoomLevel, block.name, block.centroid, block.angle);
									} else if (zoomLevel > block.priority + BLOCK_ZOOM_LEVEL) {
										drawLabel(projection, canvas, colorText,	block.centroid, block.name);
									}
								}
							}
						}
					}

				}

				if(!venue.rooms.isEmpty()){
					Iterator<BasicBlock> iterator = venue.rooms.iterator();
					while (iterator.hasNext()) {

						BasicBlock block = iterator.next();

						if (block.toDraw) {
							if (block.isIconAvailable) {
								if (zoomLevel > block.priority + BLOCK_ZOOM_LEVEL) {

									Bitmap b = hashIcons
											.get(block.icon.type);
									if (b != null && b.isRecycled() == false) {
										drawIcon(projection, canvas, b,
												block.centroid, 20, 20);
									} else {
										drawLabel(projection, canvas, colorText,
												block.centroid, block.name);
									}
								}

							} else {
								if(block.name.length() > 0){
									if (zoomLevel > block.boxed + BLOCK_ZOOM_LEVEL) {
										drawText(canvas, projection, height,
												width, zoomLevel, block.name,
												block.centroid, block.angle);
									} else if (zoomLevel > block.priority + BLOCK_ZOOM_LEVEL) {
										drawLabel(projection, canvas, colorText,
												block.centroid, block.name);
									}
								}
							}
						}
					}
				}

				if(!venue.passages.isEmpty()){
					Iterator<BasicBlock> iterator = venue.passages.iterator();
					while (iterator.hasNext()) {
						BasicBlock block = iterator.next();
						
						if (block.toDraw) {
							if(block.isIconAvailable){								
								if(zoomLevel > block.priority + BLOCK_ZOOM_LEVEL){
									Bitmap b = hashIcons.get(block.icon.type);
									if(b != null && b.isRecycled() == false){
										drawIcon(projection, canvas, b, block.centroid, 20	, 20);
									}
								}

							} else {
								if(block.name.length() > 0){
									if(zoomLevel > block.boxed + BLOCK_ZOOM_LEVEL){
										drawText(canvas, projection, height, width, zoomLevel, block.name, block.centroid, block.angle);
									} else if (zoomLevel > block.priority + BLOCK_ZOOM_LEVEL) {
										drawLabel(projection, canvas, colorText,	block.centroid, block.name);
									}
								}
							}
						}
					}

				}				

				// Draw the venue icons; bitmaps not yet loaded are requested in the background
				if(!venue.icons.isEmpty()){
					Iterator<Icon> iterator = venue.icons.iterator();
					while (iterator.hasNext()) {
						Icon icon = iterator.next();
						
						// Before a request is started, null is stored under the type. This
						// guarantees one request per icon type. Until the task completes, and
						// forever if it yields null, the icon is skipped.
						if (hashIcons.containsKey(icon.type)) {
							Bitmap b = hashIcons.get(icon.type);
							if (b != null && b.isRecycled() == false) {
								drawIcon(projection, canvas, b, icon.geoPoint,
										28, 28);
							}
						} else {
							hashIcons.put(icon.type, null);
							// No redraw is requested when the bitmap arrives, so the icon appears
							// at the next draw pass.
							new RequestIconAsyncTask(icon.type).execute((Void)null);
						}
					}
				}
			}

			return true;
		} 

		return false;			

	}

	/**
	 * Called to draw a line using the parameters specified. 
	 * @param projection projection provided by {@link com.google.android.maps.MapView MapView}{@link com.google.android.maps.MapView#getProjection() getProjection()}.
	 * @param canvas canvas provided by the {@link com.google.android.maps.Overlay Overlay}{@link com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean) draw()} method.
	 * @param colorARGB the color for the line
	 * @param lineWidth the line width
	 * @param polygon Path of the object defining the line
	 * @return true if the line was drawn, false if the path is null
	 */
	private boolean drawLine(Projection projection, Canvas canvas, int colorARGB, float lineWidth,
			Path polygon) {

		if (polygon == null) {
			return false;
		}		

		// linePaint is shared, so colour and width are reset on every call rather than carried
		// over.
		linePaint.setColor(colorARGB);
		linePaint.setStrokeWidth(lineWidth);

		if (polygon != null) {
			canvas.drawPath(polygon, linePaint);
		}

		return true;
	}

	/**
	 * Called to draw a shape using the parameters specified in the Path object. 
	 * @param projection projection provided by {@link com.google.android.maps.MapView MapView}{@link com.google.android.maps.MapView#getProjection() getProjection()}.
	 * @param canvas canvas provided by the {@link com.google.android.maps.Overlay Overlay}{@link com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean) draw()} method.
	 * @param colorARGB fill color
	 * @param polygon Path of the object defining the shape
	 * @return true if the shape was drawn, false if the path is null
	 */
	private boolean drawShape(Projection projection, Canvas canvas, int colorARGB,
			Path polygon) {

		if (polygon == null) {
			return false;
		}		

		// shapePaint is shared, so the fill colour is set on every call.
		shapePaint.setColor(colorARGB);

		if (polygon != null) {
			canvas.drawPath(polygon, shapePaint);
		}

		return true;
	}

	private boolean drawText(Canvas canvas, Projection projection, int height, int width, int zoomLevel, 
			String name, GeoPoint gp, double angle){

		if(gp == null){
			return false;
		}

		// labelPoint is a shared scratch point. It is valid only until the next drawText,
		// drawLabel or drawIcon call.
		projection.toPixels(gp, labelPoint);

		// Text is skipped when the anchor is off-screen, but the method still returns true. It
		// returns false only for a null GeoPoint.
		if (labelPoint.x <= width && labelPoint.x >= 0
				&& labelPoint.y <= height && labelPoint.y >= 0) {

			double cX, cY;

			// Text size follows zoom: 15 px up to zoom 21 and 25 px above. The per-character
			// offset cX and cY scales with it.
			if(zoomLevel <= 21){
				textPaint.setTextSize(15f);

				// cX and cY are half the text size, projected along the angle in radians. Screen y
				// grows downward, so y is subtracted along the baseline.
				cX = 7.5 * Math.cos(angle);
				cY = 7.5 * Math.sin(angle);

			} else {
				textPaint.setTextSize(25f);

				cX = 12.5 * Math.cos(angle);
				cY = 12.5 * Math.sin(angle);
			}

			int stringSize = name.length();

			// long names are split into up to three lines
			if (stringSize > 16){

				// Names longer than 16 characters are split at the first two spaces only. Any
				// further spaces stay in the third line, and a long name without spaces stays on
				// one line.
				String[] tag = name.split(" ", 3);

				if(tag.length == 3){
					stringSize = tag[0].length();
					int lessX, lessY;
					// The start point is pulled back by length x half the text size along the
					// angle, which roughly centres the text. For example, "Room 12" at zoom 20
					// with angle 0 gives 7 x 7.5 = 52 px left of the anchor.
					lessX = (int) (stringSize * cX);
					lessY = (int) (stringSize * cY);

					Path path = new Path();
					path.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
					// The baseline runs 100 half-sizes past the anchor, 750 px or 1250 px long,
					// which is long enough for any single line.
					path.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
					// The lines are offset -18, 0 and +18 px from the baseline, so the middle line
					// sits on the anchor.
					canvas.drawTextOnPath(tag[0], path, 0, -18, textPaint);

					stringSize = tag[1].length();					
					lessX = (int) (stringSize * cX);
					lessY = (int) (stringSize * cY);

					Path path1 = new Path();
					path1.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
					path1.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
					canvas.drawTextOnPath(tag[1], path1, 0, 0, textPaint);

					stringSize = tag[2].length();
					lessX = (int) (stringSize * cX);
					lessY = (int) (stringSize * cY);

					Path path2 = new Path();
					path2.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
					path2.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
					canvas.drawTextOnPath(tag[2], path2, 0, 18, textPaint);

				} else if (tag.length == 2){

					stringSize = tag[0].length();
					int lessX, lessY;
					lessX = (int) (stringSize * cX);
					lessY = (int) (stringSize * cY);

					Path path = new Path();
					path.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
					path.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
					// With two lines, the offsets are -10 and +10 px, centring the pair on the
					// anchor.
					canvas.drawTextOnPath(tag[0], path, 0, -10, textPaint);

					stringSize = tag[1].length();					
					lessX = (int) (stringSize * cX);
					lessY = (int) (stringSize * cY);

					Path path1 = new Path();
					path1.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
					path1.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
					canvas.drawTextOnPath(tag[1], path1, 0, 10, textPaint);

				} else {
					stringSize = tag[0].length();
					int lessX, lessY;
					lessX = (int) (stringSize * cX);
					lessY = (int) (stringSize * cY);

					Path path = new Path();
					path.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
					path.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
					canvas.drawTextOnPath(tag[0], path, 0, 0, textPaint);					
				}

			} else  {

				int lessX, lessY;
				lessX = (int) (stringSize * cX);
				lessY = (int) (stringSize * cY);

				Path path = new Path();
				path.moveTo(labelPoint.x - lessX, labelPoint.y + lessY);
				path.lineTo(labelPoint.x + (int)(100 * cX),	labelPoint.y - (int)(100 * cY));
				canvas.drawTextOnPath(name, path, 0, 0, textPaint);
			}			
		}

		return true;
	}

	/**
	 * Called to draw a label on the specified geopoint with a small oval below it.
	 * @param projection projection provided by {@link com.google.android.maps.MapView MapView}{@link com.google.android.maps.MapView#getProjection() getProjection()}.
	 * @param canvas canvas provided by the {@link com.google.android.maps.Overlay Overlay}{@link com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean) draw()} method.
	 * @param colorTopic unused.
	 * @param gp geographical position of the label.
	 * @param mark text to be drawn above the oval.
	 * @return true upon drawing of the label, false if the geopoint is null.
	 */
	private boolean drawLabel(Projection projection, Canvas canvas, int colorTopic, GeoPoint gp,
			String mark) {

		if (gp == null) {
			return false;
		}

		projection.toPixels(gp, labelPoint);

		// The 8 x 8 px dot is centred on the point. The text is centred horizontally, with its
		// baseline 8 px above the dot's centre.
		RectF marker = new RectF(labelPoint.x - 4, labelPoint.y - 4,
				labelPoint.x + 4, labelPoint.y + 4);

		canvas.drawOval(marker, markerPaint);
		canvas.drawText(mark, labelPoint.x, labelPoint.y - 8, textSmallPaint);		

		return true;
	}

	/**
	 * Called to draw an icon centered on the specified geopoint with the bitmap specified.
	 * @param projection projection provided by {@link com.google.android.maps.MapView MapView}{@link com.google.android.maps.MapView#getProjection() getProjection()}.
	 * @param canvas canvas provided by the {@link com.google.android.maps.Overlay Overlay}{@link com.google.android.maps.Overlay#draw(android.graphics.Canvas, com.google.android.maps.MapView, boolean) draw()} method.
	 * @param bmp icon to be shown.
	 * @param gp geographical position of the icon.
	 * @param width width of the drawn icon.
	 * @param height height of the drawn icon.
	 * @return true upon drawing of the icon, false if the geopoint is null.
	 */
	private boolean drawIcon(Projection projection, Canvas canvas, Bitmap bmp, GeoPoint gp,
			int width, int height) {

		if (gp == null) {
			return false;
		}

		projection.toPixels(gp, labelPoint);

		// With the even sizes used here (20 and 28), width/2 is exact. An odd size would lose a
		// pixel to integer division. The whole bitmap is scaled into these bounds.
		RectF bounds = new RectF(labelPoint.x - (width/2), labelPoint.y - (height/2),
				labelPoint.x + (width/2), labelPoint.y + (height/2));

		canvas.drawBitmap(bmp, null, bounds, markerPaint);

		return true;
	}

	/**
	 * Called to form a polygon from an array of GeoPoints
	 * @param arrGpCoords an ArrayList of GeoPoint
	 * @param projection projection from a MapView instance
	 * @return a Path describing the polygon that can be drawn with a Canvas instance 
	 */
	private Path createPolygonPath(ArrayList<GeoPoint> arrGpCoords,
			Projection projection) {

		Path path = new Path();
		Point point = new Point();

		// With a null or empty list this returns null, and drawShape and drawLine then draw
		// nothing and return false.
		if (arrGpCoords == null || arrGpCoords.isEmpty()) {
			return null;
		}

		Iterator<GeoPoint> iterator = arrGpCoords
				.iterator();
		GeoPoint nextGp = iterator.next();
		projection.toPixels(nextGp, point);
		path.moveTo(point.x, point.y);

		int bezier = 0;
		int bezierX1 = 0;
		int bezierY1 = 0;
		int bezierX2 = 0;
		int bezierY2 = 0;

		while (iterator.hasNext()) {
			nextGp = iterator.next();

			// a (0, 0) point marks that the next three points form a cubic curve
			if (nextGp.getLatitudeE6() == 0 && nextGp.getLongitudeE6() == 0) {
				// If fewer than three points follow the marker, the partial curve is dropped and
				// close() joins the last plotted point back to the start.
				bezier = 1;
				continue;
			}

			if (bezier == 0) {
				projection.toPixels(nextGp, point);
				path.lineTo(point.x, point.y);
			} else if (bezier == 1) {
				projection.toPixels(nextGp, point);
				bezierX1 = point.x;
				bezierY1 = point.y;
				bezier++;
			} else if (bezier == 2){
				projection.toPixels(nextGp, point);
				bezierX2 = point.x;
				bezierY2 = point.y;
				bezier++;
			} else if (bezier == 3){
				projection.toPixels(nextGp, point);
				int endX = point.x;
				int endY = point.y;

				path.cubicTo(bezierX1, bezierY1, bezierX2, bezierY2, endX, endY);

				bezier = 0;
			}
		}

		// Closing joins the last point back to the first, so boundary lists need not repeat their
		// first point.
		path.close();

		return path;
	}

	/**
	 * Called to form a line from an array of GeoPoints
	 * @param arrGpCoords an ArrayList of GeoPoint
	 * @param projection projection from a MapView instance
	 * @return a Path describing the line that can be drawn with a Canvas instance 
	 */
	private Path createLinePath(ArrayList<GeoPoint> arrGpCoords, Projection projection) {

		// Unlike createPolygonPath, this neither treats (0, 0) as a curve marker nor closes the
		// path.
		Path path = new Path();
		Point point = new Point();

		if(arrGpCoords == null || arrGpCoords.isEmpty()){
			return null;
		}

		Iterator<GeoPoint> iterator = arrGpCoords.iterator();
		GeoPoint nextGp = iterator.next();
		projection.toPixels(nextGp, point);
		path.moveTo(point.x, point.y);

		while (iterator.hasNext()) {

			nextGp = iterator.next();
			projection.toPixels(nextGp, point);
			path.lineTo(point.x, point.y);
		}

		return path;
	}
	
	/**
	 * Returns true if the MapVenue is visible in the viewport of the MapView, and marks which of its
	 * blocks are to be drawn. The method requires a projection generated by the MapView.
	 * @param projection a projection generated by the MapView.
	 * @param venue MapVenue to check
	 * @param width width of the viewport
	 * @param height height of the viewport
	 * @return <code>true</code> if the MapVenue is visible.
	 */
	private boolean isVenueVisible(Projection projection, MapVenue venue, int width, int height){

		boolean ret = true;
		Point point1 = new Point();
		Point point2 = new Point();

		// NW maps to the top-left pixel and SE to the bottom-right. The test checks the box
		// against [0, width] x [0, height] with inclusive edges. For example, at width 480, a box
		// spanning x -50..10 counts as visible.
		projection.toPixels(venue.gpNW, point1);
		projection.toPixels(venue.gpSE, point2);

		if (point1.x <= width && point2.x >= 0
				&& point1.y <= height && point2.y >= 0) {

			// Each block's toDraw flag is rewritten only while its venue is visible. Blocks of a
			// venue found off-screen keep their previous flags.
			if(!venue.halls.isEmpty()){
				Iterator<BasicBlock> iterator = venue.halls.iterator();
				while (iterator.hasNext()) {
					BasicBlock hall = iterator.next();
					projection.toPixels(hall.gpNW, point1);
					projection.toPixels(hall.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						hall.toDraw = true;
					} else {
						hall.toDraw = false;
					}

				}
			}

			

			if(!venue.voids.isEmpty()){
				Iterator<BasicBlock> iterator = venue.voids.iterator();
				while (iterator.hasNext()) {
					BasicBlock voidd = iterator.next();
					projection.toPixels(voidd.gpNW, point1);
					projection.toPixels(voidd.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						voidd.toDraw = true;
					} else {
						voidd.toDraw = false;
					}

				}
			}

			if(!venue.rooms.isEmpty()){
				Iterator<BasicBlock> iterator = venue.rooms.iterator();
				while (iterator.hasNext()) {
					BasicBlock room = iterator.next();
					projection.toPixels(room.gpNW, point1);
					projection.toPixels(room.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						room.toDraw = true;
					} else {
						room.toDraw = false;
					}

				}
			}

			if(!venue.passages.isEmpty()){
				Iterator<BasicBlock> iterator = venue.passages.iterator();
				while (iterator.hasNext()) {
					BasicBlock passage = iterator.next();
					projection.toPixels(passage.gpNW, point1);
					projection.toPixels(passage.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						passage.toDraw = true;
					} else {
						passage.toDraw = false;
					}

				}
			}

			if(!venue.halls.isEmpty()){
				Iterator<BasicBlock> iterator = venue.halls.iterator();
				while (iterator.hasNext()) {
					BasicBlock hall = iterator.next();
					projection.toPixels(hall.gpNW, point1);
					projection.toPixels(hall.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						hall.toDraw = true;
					} else {
						hall.toDraw = false;
					}

				}
			}

			if(!venue.voids.isEmpty()){
				Iterator<BasicBlock> iterator = venue.voids.iterator();
				while (iterator.hasNext()) {
					BasicBlock voidd = iterator.next();
					projection.toPixels(voidd.gpNW, point1);
					projection.toPixels(voidd.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						voidd.toDraw = true;
					} else {
						voidd.toDraw = false;
					}

				}
			}

			if(!venue.rooms.isEmpty()){
				Iterator<BasicBlock> iterator = venue.rooms.iterator();
				while (iterator.hasNext()) {
					BasicBlock room  = iterator.next();
					projection.toPixels(room.gpNW, point1);
					projection.toPixels(room.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						room.toDraw = true;
					} else {
						room.toDraw = false;
					}

				}
			}

			if(!venue.passages.isEmpty()){
				Iterator<BasicBlock> iterator = venue.passages.iterator();
				while (iterator.hasNext()) {
					BasicBlock passage  = iterator.next();
					projection.toPixels(passage.gpNW, point1);
					projection.toPixels(passage.gpSE, point2);

					if (point1.x <= width && point2.x >= 0
							&& point1.y <= height && point2.y >= 0) {
						passage.toDraw = true;
					} else {
						passage.toDraw = false;
					}

				}
			}

		} else {
			ret = false;
		}

		return ret;
	}
	
	private class RequestIconAsyncTask extends AsyncTask<Void, Void, Void> {

		private String name = "";
		private Bitmap b = null;

		public RequestIconAsyncTask(String name) {
			this.name = name;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the UI thread. The result is stored as-is and published only in
			// onPostExecute.
			this.b = ComManager.httpRequestIcon(name);			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// onPostExecute runs on the UI thread, the same thread that reads hashIcons while
			// drawing. After stopAsyncTasks the result is discarded, but the null entry stays, so
			// the type is never requested again.
			if (isFinished == false) {
				hashIcons.put(name, b);
			}

		}
	}

}
