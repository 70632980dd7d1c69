/*
 * Builds a map from category name to the room names listed under it, using a SAX parse. The map is
 * created when root starts, and each category start adds an empty list unless that category
 * already exists, so repeated categories merge. Each room end tag appends the text gathered since
 * its start tag to the most recent category's list.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RoomsXMLHandler extends DefaultHandler {
	private Context context;

	public RoomsXMLHandler(Context rootContext) {
		context = rootContext;
	}

	public HashMap<String, ArrayList<String>> roomNames;

	// ===========================================================
	// Fields
	// ===========================================================

	String elementValue = null;
	String recentCategory = null;

	Boolean elementOn = false;

	// ===========================================================
	// Methods
	// ===========================================================
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		elementOn = true;
		// Text is reset at every start tag, so a room element's value holds only text after its
		// own most recent start tag.
		elementValue = "";

		if (localName.equals("root")) {
			roomNames = new HashMap<String, ArrayList<String>>();
		} else if (localName.equals("category")) {
			recentCategory = atts.getValue("name");
			// Rooms must sit inside a named category: otherwise the current category is null, the
			// lookup at the room end finds no list, and the add throws.
			if(!roomNames.containsKey(recentCategory))
				roomNames.put(recentCategory, new ArrayList<String>());
		} else if(localName.equals("room")) {
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// Clearing the flag keeps whitespace between elements from being added to the last value.
		elementOn = false;

		if (localName.equals("room")) {
			roomNames.get(recentCategory).add(elementValue);	
		} else if(localName.equals("root")){

		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// All text chunks after a start tag are joined until the end tag. An empty room element
		// yields an empty value.
		if (elementOn) {
			elementValue = elementValue + new String(ch, start, length);
		}

	}

}
