/*
 * Describes a request for a map theme picked by a family and a map type. It builds the request URI
 * and the request key from those two strings, parses the JSON reply into a Theme and reports the
 * map-type version that theme carries. Results and error codes go to the listener given at
 * construction.
 */
package com.bradeto.mapapi.store;

import com.bradeto.mapapi.BradetoErrors;
import com.bradeto.mapapi.data.Theme;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;

import org.json.JSONObject;

class ThemeRequestInfo extends RequestInfo<Theme> {
	private static final String KEY_BASE="thm";
    private static final String REQUEST_STRING="/v4/resources/theme/json";
	
    private ThemeDataListener dataListener;
    
    private String family;
    private String mapType;
    
	ThemeRequestInfo(ThemeDataListener dataListener, String family, String mapType, int mapTypeVersion, boolean doExactVersion, boolean doPersistCache, boolean doRamCache) {
		super(0,null,mapTypeVersion,doExactVersion,doPersistCache,doRamCache);	
		
		this.family=family;
		this.mapType=mapType;
		this.dataListener=dataListener;
	}
	
	/**
	 * Both path parts are URL-encoded before joining, so spaces or slashes in a family or map type
	 * cannot break the path. Any failure, including a bad host, becomes an INVALID_URL
	 * RequestException.
	 */
	URI getRequestUri() throws RequestException  {
		try {
			String host=DataStore.getHostUrl();
			String family=URLEncoder.encode(this.family);
			String mapType=URLEncoder.encode(this.mapType);
	    	return new URI(host + REQUEST_STRING + "/family/" + family + "/maptype/" + mapType);
	    } catch (Exception e) {
	    	throw new RequestException(BradetoErrors.INVALID_URL,e);
	    }
	}

	/**
	 * Reads the whole stream into a String before parsing. Any read, JSON or Theme.load failure is
	 * reported as FAILED_REQUEST.
	 */
	Theme parseResponse(InputStream stream) throws RequestException {
		try {
			String data=getStringFromInputStream(stream);		
			JSONObject jsonObj=new JSONObject(data);
			return Theme.load(jsonObj);
		} catch(Exception e) {
			throw new RequestException(BradetoErrors.FAILED_REQUEST, e);
		}		
	}

	@Override
	int getResponseVersion(Theme data) {
		return data.getMapTypeVersion();
	}
	
	@Override
	String getResponseLanguage(Theme data) { return null; }
		
	@Override
	void onDataLoaded(Theme theme) {
		dataListener.onThemeLoaded(theme);
	}
	
	@Override
	void onDataError(int error) {
		dataListener.onThemeError(error);
	}
	
	/**
	 * The key holds only family and map type, not the version. For example, family "roads" and map
	 * type "day" give "thm|roads|day".
	 */
	String createRequestKey() { 
		return KEY_BASE + "|" + family + "|" + mapType;
	}
	
	@Override
	int getRequestType() { return 2; }
}
