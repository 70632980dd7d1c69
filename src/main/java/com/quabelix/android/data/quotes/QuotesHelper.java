/*
 * Static helpers that load quote-related XML from the app's assets or from file paths. Room names
 * are parsed from rooms.xml with RoomsXMLHandler once and kept in a static cache. The field
 * template goes through QuoteXMLHandler to produce section data for a room, and section names are
 * gathered with QuoteSectionsXMLHandler and sorted. The getXml overloads read a whole source into
 * one string and rethrow any failure as Error.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;

import com.quabelix.android.helpers.FsLogger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class QuotesHelper{

	public static final String FIELDS_FILE_NAME = "quotes_fields.xml";
	public static final String ROOMS_FILE_NAME = "rooms.xml";

	/**
	 * Shared by every caller in the process, and it holds the handler's own map, so changes made
	 * by one caller are seen by all. It stays null after a failed parse, so the next call tries
	 * again.
	 */
	static HashMap<String, ArrayList<String>> cachedRoomNames;

	protected static RoomsXMLHandler getRoomsHandlerFromAssets(Context appContext)
			throws IOException, SAXException, ParserConfigurationException {

		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();

		RoomsXMLHandler roomsRawXmlHandler = new RoomsXMLHandler(appContext);
		xr.setContentHandler(roomsRawXmlHandler);

		InputStream rawXml = appContext.getAssets().open(ROOMS_FILE_NAME);
		try {
			xr.parse(new InputSource(rawXml));
		} finally {
			rawXml.close();
		}

		return roomsRawXmlHandler;
	}

	public static HashMap<String, ArrayList<String>> getRoomNamesFromAssets(
			Context context) {

		FsLogger logger = FsLogger.getInstance();
		if (cachedRoomNames == null)
			try {
				RoomsXMLHandler handler = getRoomsHandlerFromAssets(context);
				cachedRoomNames = handler.roomNames;
			} catch (IOException e) {
				logger.LogHandledException(e);
			} catch (SAXException e) {
				logger.LogHandledException(e);
			} catch (ParserConfigurationException e) {
				logger.LogHandledException(e);
			}
		// Returns null when parsing failed and nothing was cached before.
		return cachedRoomNames;
	}

	public static HashMap<String, SectionData> getSectionsFromAssets(
			Context appContext, QuoteItemsContainer itemsContainer, String roomName)
			throws IOException, SAXException, ParserConfigurationException {
		InputStream rawXml = appContext.getAssets().open(FIELDS_FILE_NAME);

		QuoteXMLHandler xmlHandler;
		try {
			// Closing straight after construction is allowed because the constructor has already
			// read the stream into a string.
			xmlHandler = new QuoteXMLHandler(appContext, rawXml);
		} finally {
			rawXml.close();
		}

		return xmlHandler.mapOfSections(itemsContainer, roomName);
	}

	public static InputStream getRawXml(Context appContext, String filePath)
			throws IOException {
		return new FileInputStream(filePath);
	}

	public static InputStream getRawXmlFromAssets(Context appContext,
												  String xmlName) throws IOException {
		return appContext.getAssets().open(xmlName);
	}

	/**
	 * Every failure, including a missing file, becomes an unchecked Error, so callers cannot
	 * recover through a normal catch.
	 */
	public static String getXml(Context appContext, String filePath) {
		try{
			InputStream rawXml = getRawXml(appContext, filePath);
			try {
				return getXml(appContext, rawXml);
			} finally {
				rawXml.close();
			}
		} catch (Exception e) {
			throw new Error(e);
		}
	}

	/**
	 * Expects names such as "1500_kitchen.xml", which gives 1500. A non-numeric prefix yields 0. A
	 * name with no underscore makes substring throw before the try is reached.
	 */
	public static long getCreationDateMsFrom(String fileName) {
		String dateStr = fileName.substring(0, fileName.indexOf("_"));
		long date = 0;
		try {
			date = Long.parseLong(dateStr);
		}catch (Exception e){

		}
		return date;
	}

	/**
	 * Lines are appended with no separator, so text that spans lines runs together. The reader
	 * uses the platform charset and does not close the stream, which stays the caller's job.
	 */
	public static String getXml(Context appContext, InputStream rawXml){
		StringBuilder builder = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(rawXml));
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		}catch (Exception e){
			throw new Error(e);
		}

		return builder.toString();
	}

	public static String[] getSectionsNamesFromAssets(Context appContext, String xmlName)
			throws IOException, SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();

		QuoteSectionsXMLHandler handler = new QuoteSectionsXMLHandler(
				appContext);
		xr.setContentHandler(handler);

		InputStream rawXml = QuotesHelper.getRawXmlFromAssets(appContext,
				xmlName);
		try {
			xr.parse(new InputSource(rawXml));
		} finally {
			rawXml.close();
		}

		// Sorted in natural String order; the names are already uppercased by the handler, so case
		// does not affect the order.
		Collections.sort(handler.sectionsNames);

		return handler.sectionsNames.toArray(new String[] {});
	}
}
