/*
 * Fetches venue map JSON and icon bitmaps over HTTP from a server whose base address can be
 * overridden by the snapp.venue.url system property. httpRequest posts a bounding box and level
 * and returns the raw response text. On the first successful reply it stores the response's
 * session value in static state, which every later request then sends. resetSessionKey clears that
 * value so the next httpRequest picks up a new one. httpRequestIcon downloads a PNG named by its
 * argument and decodes it.
 */
package com.tellenia.android.sdk.map.json;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ComManager {
	private static String MAP_URL(){return System.getProperty("snapp.venue.url", "http://maps.mapvendor.example")+"/gis/json";}
	private static String ICON_URL(){return System.getProperty("snapp.venue.url", "http://maps.mapvendor.example")+"/api/images/thumb_";}
	/**
	 * Shared by all callers. Empty means no session yet, which makes httpRequest read one from its
	 * next response.
	 */
	private static String sessionKey="";
	private static final String API_KEY="YOUR_API_KEY";//query_string: d=Lat1,Lng1,Lat2,Lng2,Level,Session,Key[,Building,Floor] 
	public static void resetSessionKey()
	{
		sessionKey="";
	}
	
    /**
     * Returns the response body, or an empty string when any step fails, because all exceptions
     * are caught and printed. Building and floor are appended only when building is non-zero, so
     * passing 0 requests the level without them.
     */
    public static String httpRequest(double ltNE, double lgNE, double ltSW, double lgSW, int level, int building, int floor) {

    	String str = ""; //정상 처리가 되면 String값이 전달됨                          
        HttpURLConnection httpConn = null;

        try{

            URL url = new URL(MAP_URL()); 
            httpConn = (HttpURLConnection)url.openConnection();
            httpConn.setConnectTimeout(10000);
            httpConn.setReadTimeout(9000);
            // Enabling output makes HttpURLConnection send the body as a POST.
            httpConn.setDoOutput(true);
            httpConn.setDoInput(true);     
            httpConn.connect();
            
            StringBuilder sb = new StringBuilder();
            // Builds a single form field, for example
            // d=37.5,127.0,37.4,126.9,3,<session>,<key>,12,2 for building 12, floor 2.
            sb.append("d=");
            sb.append(ltNE + "," + lgNE + "," + ltSW + "," + lgSW);
            sb.append("," + level);
            sb.append("," + sessionKey);
            sb.append("," + API_KEY);
            if (building!=0){
            	sb.append("," + building);
            	sb.append("," +floor);
            }            
            // session and API key are left out of the log
            Log.d("json", "query: d=" + ltNE + "," + lgNE + "," + ltSW + "," + lgSW + "," + level);
                        
            // Uses the platform default charset, as does the String built from the response below.
            byte[] msg =sb.toString().getBytes();
            OutputStream out = httpConn.getOutputStream();
            out.write(msg);
            out.flush();
            out.close();
            
            BufferedInputStream buf     = new BufferedInputStream(httpConn.getInputStream());
            ByteArrayOutputStream bt    = new ByteArrayOutputStream();
            
            try {            	
                while (true) {
                    int next = buf.read();
                    if (next == -1) {
                        break;
                    }
                    bt.write(next);                                                         
                } //end of while
                
                byte[] barray = bt.toByteArray();
                str =new String(barray);
            }finally {
            	buf.close();
            }
            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpConn != null) httpConn.disconnect();
        }
        
        // Parsing an empty or non-JSON string throws JSONException, so the key stays empty and is
        // tried again on the next call.
        if (sessionKey.length()<1){
            try {
				JSONObject jsonobject = new JSONObject(str);
				sessionKey=jsonobject.getString("session");
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        System.gc();
        return str;
    } //end of httpRequest
    
    
    public static Bitmap httpRequestIcon(String imagestr) {
    	Bitmap bm=null;
        URL url=null;
        HttpURLConnection httpConn = null; //일반적인 HttpURLConnection
        BufferedInputStream buf;
        InputStream is=null;
        buf=null;

		// Callers pass only the image name; the prefix and the .png suffix are added here.
		String imageurl=ICON_URL()+imagestr+".png";

        try {
            url=new URL(imageurl);
            httpConn = (HttpURLConnection)url.openConnection();            
            httpConn.connect();  
            is = httpConn.getInputStream();
            buf=new BufferedInputStream(is);            
            // Yields null when the stream is not a decodable image, and bm also stays null when
            // the request itself fails.
            bm=BitmapFactory.decodeStream(buf);            
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        } finally {
        	try {if (is!=null) {is.close();}} catch (IOException e) {}
        	try {if (buf!=null) {buf.close();}} catch (IOException e) {}        	
        }
    	System.gc();
        return bm;
    }
    
}
