package com.tellenia.android.sdk.map.kml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for contours KML
 *
 */
public class KmlMapSaxHandler extends DefaultHandler
{
	/**
	 * There is one flag per open element. characters() uses them to choose which buffer receives
	 * text.
	 */
	private boolean	in_kmltag = false;
	private boolean	in_placemarktag = false;
	private boolean	in_titletag = false;
	private boolean	in_snippettag = false;
	private boolean in_simpledatatag = false;
	private boolean in_geometrycollectiontag = false;
	private boolean in_linestringtag = false;
	private boolean in_pointtag = false;
	private boolean in_coordinatestag = false;
	private boolean isAttName = false;
	private boolean isAttDesc = false;
	private KmlMapDataSet dfpDataSet = new KmlMapDataSet();		
	private StringBuffer	bufferCoordinates = new StringBuffer();
	private StringBuffer	bufferName = new StringBuffer();
	private StringBuffer	bufferDescriptio = new StringBuffer();
	private StringBuffer	bufferTitle = new StringBuffer();
	private StringBuffer	bufferSnippet = new StringBuffer();

	
	public KmlMapDataSet getParsedData()
	{
		return this.dfpDataSet;
	}

	@Override
	public void startDocument() throws SAXException
	{
		// A fresh data set is created for each parse, so a reused handler does not carry
		// placemarks over.
		this.dfpDataSet = new KmlMapDataSet();
	}

	@Override
	public void endDocument() throws SAXException
	{
		// Nothing to do
	}

	/** Gets called on opening tag like:
	 * <tag>
	 * Can provide attribute(s), when xml is used like:
	 * <tag attribute="value">
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
							 String qName, Attributes atts)
	throws SAXException
	{
		if (localName.equals("kml"))
		{
			in_kmltag = true;
		}
		else if (localName.compareToIgnoreCase("Placemark") == 0)
		{
			// Placemark is matched ignoring case; all other element names must match exactly.
			in_placemarktag = true;
			/* Create a new KmlPlacemark object when the tag is found */
			dfpDataSet.setCurrentPlacemark(new KmlMapPlacemark());
		}
		else if (localName.equals("name"))
		{
			in_titletag = true;
			// Buffers are reset at each start tag because characters() may deliver one text node
			// in several chunks.
			bufferTitle = new StringBuffer();
		}
		else if (localName.equals("description"))
		{
			in_snippettag = true;
			bufferSnippet = new StringBuffer();
		}
		else if (localName.equals("SimpleData"))		// <SimpleData...></SimpleData>
		{
			in_simpledatatag = true;
			// getValue returns null when the name attribute is absent, and the equals call below
			// then throws.
			String attName = atts.getValue("name");
			// Only SimpleData named exactly "Name" or "descriptio" is kept. Any other name leaves
			// both flags false, and its text is dropped.
			isAttName = attName.equals("Name");
			isAttDesc = attName.equals("descriptio");
			/* Initialize buffer */
			if (isAttName)
			{
				bufferName = new StringBuffer();
			}
			if (isAttDesc)
			{
				bufferDescriptio = new StringBuffer();
			}
		}
		else if (localName.equals("GeometryCollection"))
		{
			in_geometrycollectiontag = true;
		}
		else if (localName.equals("LineString"))
		{
			in_linestringtag = true;
		}
		else if (localName.equals("point"))			// <point>...</point>
		{
			in_pointtag = true;
		}
		else if (localName.equals("coordinates"))		// <coordinates>...</coordinates>
		{
			in_coordinatestag = true;
			bufferCoordinates = new StringBuffer();
		}
	}
	
	/** Gets called on closing tag like:
	 * </tag>
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException
	{
		if (localName.equals("kml"))
		{
			in_kmltag = false;
		}
		else if (localName.compareToIgnoreCase("Placemark") == 0)
		{
			// The placemark is added to the set at its closing tag, after the fields set by its
			// inner elements.
			in_placemarktag = false;
			/* Add current object to the collection */
			dfpDataSet.addCurrentPlacemark();
		}
		else if (localName.equals("name"))
		{
			// <name> fills the title and <description> fills the snippet. The name and description
			// fields come only from SimpleData.
			in_titletag = false;
			/* Add parsed title to object */
			if (dfpDataSet.getCurrentPlacemark() != null)
				(dfpDataSet.getCurrentPlacemark()).setTitle(this.bufferTitle.toString().trim());
		}
		else if (localName.equals("description"))
		{
			in_snippettag = false;
			/* Add parsed snippet to object */
			if (dfpDataSet.getCurrentPlacemark() != null)
				(dfpDataSet.getCurrentPlacemark()).setSnippet((this.bufferSnippet.toString()).trim());
		}
		else if (localName.equals("SimpleData"))
		{
			in_simpledatatag = false;
			if (isAttName)		// if name="other" skip it
			{
				isAttName = false;
				(dfpDataSet.getCurrentPlacemark()).setName((this.bufferName.toString()).trim());
			}
			if (isAttDesc)		// if name="other" skip it
			{
				isAttDesc = false;
				(dfpDataSet.getCurrentPlacemark()).setDescription((this.bufferDescriptio.toString()).trim());
			}
		}
		else if (localName.equals("GeometryCollection"))
		{
			in_geometrycollectiontag = false;
		}
		else if (localName.equals("LineString"))
		{
			in_linestringtag = false;
		}
		else if (localName.equals("point"))
		{
			in_pointtag = false;
		}
		else if (localName.equals("coordinates"))
		{
			// The coordinates go to the placemark as one trimmed string.
			in_coordinatestag = false;
			(dfpDataSet.getCurrentPlacemark()).setCoordinates((this.bufferCoordinates.toString()).trim());
		}
	}

	/** Gets called on the following structure:
	 * <tag>characters</tag>
	 */
	@Override
	public void characters(char ch[], int start, int length)
	{
		// Text outside a tracked element is ignored. A placemark is created on demand, so text
		// seen before any Placemark tag still has a target.
		if (this.in_titletag)
		{
			/* Create a new KmlPlacemark object if none exists yet */
			if (dfpDataSet.getCurrentPlacemark() == null)
			{
				dfpDataSet.setCurrentPlacemark(new KmlMapPlacemark());
			}
			bufferTitle.append(ch,start,length);
		}
		else if (this.in_snippettag)
		{
			/* Create a new KmlPlacemark object if none exists yet */
			if (dfpDataSet.getCurrentPlacemark() == null)
			{
				dfpDataSet.setCurrentPlacemark(new KmlMapPlacemark());
			}
			bufferSnippet.append(ch,start,length);
		}
		else if (this.in_simpledatatag)
		{
			/* Create a new KmlPlacemark object if none exists yet */
			if (dfpDataSet.getCurrentPlacemark() == null)
			{
				dfpDataSet.setCurrentPlacemark(new KmlMapPlacemark());
			}
			if (isAttName)
			{
				bufferName.append(ch,start,length);
			}
			else if (isAttDesc)
			{
				bufferDescriptio.append(ch,start,length);
			}
		}
		else if (this.in_coordinatestag)
		{
			/* Create a new KmlPlacemark object if none exists yet */
			if (dfpDataSet.getCurrentPlacemark() == null)
			{
				dfpDataSet.setCurrentPlacemark(new KmlMapPlacemark());
			}
			bufferCoordinates.append(ch,start,length);
		}
	}
	
}
