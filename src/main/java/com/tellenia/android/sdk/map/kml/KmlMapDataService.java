package com.tellenia.android.sdk.map.kml;

import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Reads a KML file into a KmlMapDataSet.
 */
public class KmlMapDataService
{
	/**
	 * Parses the stream with KmlMapSaxHandler. A file that fails to parse gives an empty set.
	 */
	public static KmlMapDataSet getDfpnDataSet(InputStream kml)
	{
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// the handler matches local names
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			KmlMapSaxHandler handler = new KmlMapSaxHandler();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(kml));
			return handler.getParsedData();
		}
		catch (Exception e)
		{
			Log.e("KmlMapDataService", "KML not read", e);
			return new KmlMapDataSet();
		}
	}
}
