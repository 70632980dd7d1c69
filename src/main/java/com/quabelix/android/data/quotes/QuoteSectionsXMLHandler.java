/*
 * Collects the names of all section elements in an XML document during a SAX parse. Each name is
 * uppercased and added to a list that is created when the root element starts. The list is read
 * once parsing ends; sections must therefore sit inside root, or the add finds no list.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class QuoteSectionsXMLHandler extends DefaultHandler {
	private Context context;

	public QuoteSectionsXMLHandler(Context rootContext) {
		context = rootContext;
	}

	// ===========================================================
	// Fields
	// ===========================================================

	Boolean elementOn = false;
	String elementValue = null;
	ArrayList<String> sectionsNames;
	String sectionName;

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String namespaceURI, String localName,
							 String qName, Attributes atts) throws SAXException {
		elementOn = true;

		if (localName.equals("root")) {
			sectionsNames = new ArrayList<String>();
		} else if (localName.equals("section")) {
			// Every section needs a name attribute: without it getValue gives null and the
			// uppercase call throws, which stops the parse.
			sectionName = atts.getValue("name");
			sectionName= sectionName.toUpperCase();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		elementOn = false;

		// The start tag is matched case-sensitively but the end tag ignoring case, so a name is
		// added only when its start tag was spelled exactly "section".
		if (localName.equalsIgnoreCase("section"))
			sectionsNames.add(sectionName);
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Only the first text chunk after a start tag is kept, because the flag is cleared at
		// once; text the parser splits into chunks is cut short.
		if (elementOn) {
			elementValue = new String(ch, start, length);
			elementOn = false;
		}

	}

}
