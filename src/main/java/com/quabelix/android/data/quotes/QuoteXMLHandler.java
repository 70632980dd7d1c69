/*
 * Turns a quote-field template XML into per-section field objects, restores saved quotes from
 * files, and writes the checked state back out as XML. The template is parsed once with DOM into a
 * cache that maps each uppercased section name to its top-level field nodes, plus a count that
 * includes nested fields. mapOfSections then builds fresh field objects from that cache for one
 * room. loadQuoteRooms reads a saved quote, builds each room from the template, and pushes every
 * saved field node into the matching field's init. getXml serializes only checked fields, and
 * saveQuote writes the text to a file under SavedQuotesPath.
 */
package com.quabelix.android.data.quotes;

import android.content.Context;

import com.quabelix.android.RB;
import com.quabelix.android.data.quotes.QuoteField.FieldType;
import com.quabelix.android.helpers.FsLogger;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class QuoteXMLHandler {

	/**
	 * The whole stream is read into a string here, with lines joined and no line breaks, so the
	 * caller may close the stream as soon as this returns.
	 */
	public QuoteXMLHandler(Context appContext, InputStream quoteRaw) {
		context = appContext;
		logger = FsLogger.getInstance();
		xml = QuotesHelper.getXml(appContext, quoteRaw);
	}

	public QuoteXMLHandler(Context appContext, String quoteXml) {
		context = appContext;
		logger = FsLogger.getInstance();
		xml = quoteXml;
	}

	// ===================================================================
	// XML KEYS
	// ===================================================================
	private HashMap<String, Integer> mapOfFieldsCounts = new HashMap<String, Integer>();
	/**
	 * Null until the first parseSections call. After that it is never rebuilt, so one instance
	 * always reflects the template it first parsed.
	 */
	HashMap<String, ArrayList<Node>> sections;

	static final String KEY_ID = "id";
	static final String KEY_TYPE = "type";
	static final String KEY_NAME = "name";
	static final String KEY_SECTION = "section";
	static final String KEY_FIELD = "field";
	static final String KEY_VALUE = "value";
	static final String KEY_VALUE_X = "value_x";
	static final String KEY_VALUE_Y = "value_y";
	static final String KEY_VALUE_DROPDOWN = "value_dropdown";
	static final String KEY_ROOM = "room";
	static final String KEY_DONE = "done";
	static final String KEY_COMMENT = "comment";
	static final String KEY_OPTIONS = "options";
	static final String KEY_VALUES = "values";
	static final String KEY_FROM = "from";
	static final String KEY_TO = "to";
	static final String KEY_QUOTE = "quote";
	static final String KEY_ROOT = "root";
	static final String KEY_REQUIRED = "required";

	String xml;
	Context context;

	/**
	 * Saved quote files are opened and written by appending the file name directly to this
	 * directory string.
	 */
	public static final String SavedQuotesPath = "/sdcard//.clm/quotes/";

	protected FsLogger logger;

	/**
	 * Each call creates new SectionData and QuoteField objects for every cached section, all
	 * tagged with the given room, so two rooms never share field objects. The node lists
	 * themselves are shared from the cache.
	 */
	public HashMap<String, SectionData> mapOfSections(
			QuoteItemsContainer allFieldsContainer, String roomName) {
		HashMap<String, SectionData> mother = new HashMap<String, SectionData>();

		parseSections(xml);

		for (String sectionName : sections.keySet())
			mother.put(sectionName, getSectionData(allFieldsContainer, roomName,
					sectionName));

		return mother;
	}

	/**
	 * Requires parseSections to have run and sectionName to be an uppercased key. An unknown name
	 * gives a null list, and the loop then throws. The count passed on includes nested fields,
	 * while the list holds only top-level ones.
	 */
	public SectionData getSectionData(
			QuoteItemsContainer allFieldsContainer, String roomName,
			String sectionName) {
		ArrayList<QuoteField> fields = new ArrayList<QuoteField>();

		for (Node fieldNode : sections.get(sectionName))
			fields.add(getQuoteFieldFromNode(fieldNode));

		return new SectionData(context, allFieldsContainer, sectionName, roomName,
				mapOfFieldsCounts.get(sectionName), fields, false);
	}

	/**
	 * Any parse or configuration failure is reported to RB.handledException and the method returns
	 * null rather than throwing.
	 */
	Document getDomElement(String xml) {
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {

			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (Exception e) {
			RB.handledException(e);
		}
		return doc;

	}

	/**
	 * The type, name and id attributes are mandatory. The type is uppercased and matched to a
	 * FieldType constant, so "string_dropdown" becomes STRING_DROPDOWN. An unknown type throws
	 * IllegalArgumentException, and a non-numeric id throws NumberFormatException. A field is
	 * required only when its attribute is exactly "true".
	 */
	QuoteField getQuoteFieldFromNode(Node itemNode) {
		String fieldTypeStr = itemNode.getAttributes()
				.getNamedItem(KEY_TYPE).getNodeValue();
		FieldType fieldType = FieldType.valueOf(fieldTypeStr.toUpperCase());
		String fieldName = itemNode.getAttributes().getNamedItem(KEY_NAME)
				.getNodeValue();
		String fieldIdStr = itemNode.getAttributes().getNamedItem(KEY_ID)
				.getNodeValue();
		int fieldId = Integer.parseInt(fieldIdStr);

		Node isRequired = itemNode.getAttributes().getNamedItem(KEY_REQUIRED);
		boolean requiredField = isRequired != null
				&& isRequired.getNodeValue().equals("true") ? true : false;

		switch (fieldType) {
			case NUMERIC_DROPDOWN:
				throw new UnsupportedOperationException("Not implemented yet.");
			case STRING_DROPDOWN_NUMERIC:
				// Options are split on semicolons, so "Oak;Pine" yields two items. Trailing empty
				// entries are dropped by split.
				String[] dropDown_numeric_items = itemNode.getAttributes()
						.getNamedItem(KEY_OPTIONS).getNodeValue().split(";");

				StringDropDown_Numeric_QuoteField dropdown_numeric = new StringDropDown_Numeric_QuoteField(context,
						fieldId, fieldName, fieldTypeStr, requiredField, dropDown_numeric_items);

				return dropdown_numeric;
			case STRING_DROPDOWN_2D:
				String[] dropDown_2D_items = itemNode.getAttributes().getNamedItem(KEY_OPTIONS).getNodeValue().split(";");
				StringDropDown_2D_QuoteField dropdown_2D_field = new StringDropDown_2D_QuoteField(context, fieldId,
						fieldName, fieldTypeStr, requiredField, dropDown_2D_items);

				return dropdown_2D_field;
			case STRING_DROPDOWN:
				String[] dropDownItems = itemNode.getAttributes()
						.getNamedItem(KEY_OPTIONS).getNodeValue().split(";");

				StringDropDownQuoteField dropdown = new StringDropDownQuoteField(context, fieldId, fieldName,
						fieldTypeStr, requiredField, dropDownItems);

				return dropdown;
			case STRING:
				return new StringQuoteField(context, fieldId, fieldName, fieldTypeStr, requiredField);
			case NUMBER:
				return new NumberQuoteField(context, fieldId, fieldName, fieldTypeStr, requiredField);
			case TRUE_FALSE:
				return new TrueFalseQuoteField(context, fieldId, fieldName, fieldTypeStr, requiredField);
			case TRUE_FALSE_2D:
				return new TrueFalseQuoteField_2d(context, fieldId, fieldName, fieldTypeStr, requiredField);
			case COMPLEX:
				// Complex fields recurse through this same method for each child field element, so
				// nesting can go to any depth.
				return this.getComplexQuoteFieldFromParsedFieldNode(itemNode, fieldId, fieldName, fieldTypeStr, requiredField);
			// Reached for any enum constant not listed above, and the caller then gets null in
			// place of a field.
			default:
				return null;
		}
	}

	/**
	 * Restores a saved field by handing its node to the already-built field with the same id in
	 * that room and section. The room, section and id must already exist in the container, or the
	 * lookup throws. For complex fields it recurses into the child field elements. The return
	 * value counts descendants only; callers add 1 for the node itself. For example, a complex
	 * field with two simple children returns 2, and the caller counts 3.
	 */
	private int loadField(Node node, QuoteItemsContainer fieldsContainer,
							   String roomName, String sectionName) {
		int checkedFieldsCount = 0;

		int fieldId = Integer.parseInt(node.getAttributes().getNamedItem(KEY_ID).getNodeValue());
		fieldsContainer.QuoteMap.get(roomName).get(sectionName).AllFieldsMap.get(fieldId).init(node);


		FieldType fieldType = FieldType.valueOf(node.getAttributes().getNamedItem(KEY_TYPE).getNodeValue().toUpperCase());

		if(fieldType == FieldType.COMPLEX) {
			for (int index = 0; index < node.getChildNodes().getLength(); index++) {
				Node itemNode = node.getChildNodes().item(index);
				if (KEY_FIELD.equals(itemNode.getNodeName())) {
					checkedFieldsCount += 1 + loadField(itemNode, fieldsContainer, roomName, sectionName);
				}
			}
		}

		return checkedFieldsCount;
	}

	/**
	 * Only the first quote element is read. Each room must carry name, value_x, value_y and
	 * comment attributes, and value_x and value_y must be integers. Sections come from this
	 * handler's own template XML through mapOfSections, so the instance must have been built from
	 * the field template, not from the saved file.
	 */
	public void loadQuoteRooms(String quoteFileName,
							   QuoteItemsContainer container) {

		Document doc = getDomElement(QuotesHelper.getXml(context, SavedQuotesPath
				+ quoteFileName));

		NodeList nl = doc.getElementsByTagName(KEY_QUOTE);

		Node quoteItemNode = nl.item(0);

		String roomName = "";
		String roomComment = "";

		for (int mainIndex = 0; mainIndex < quoteItemNode.getChildNodes()
				.getLength(); mainIndex++) {
			Node roomItemNode = quoteItemNode.getChildNodes().item(mainIndex);
			if (KEY_ROOM.equals(roomItemNode.getNodeName())) {
				roomName = roomItemNode.getAttributes().getNamedItem(KEY_NAME)
						.getNodeValue();

				String roomSizeX = roomItemNode.getAttributes()
						.getNamedItem(KEY_VALUE_X).getNodeValue();
				String roomSizeY = roomItemNode.getAttributes()
						.getNamedItem(KEY_VALUE_Y).getNodeValue();

				roomComment = roomItemNode.getAttributes()
						.getNamedItem(KEY_COMMENT).getNodeValue();
				int roomSizeXVal = Integer.parseInt(roomSizeX);
				int roomSizeYVal = Integer.parseInt(roomSizeY);

				RoomData currentRoom = new RoomData(mapOfSections(container,
						roomName), roomName, container.onFieldInRoomCheckedChanged,
						container.onSectionInRoomCheckedChanged);
				currentRoom.setComment(roomComment);
				currentRoom.setFloorSpace(roomSizeXVal, roomSizeYVal);

				// The room must be in the container before its sections are read, because
				// loadField looks it up there by name.
				container.QuoteMap.put(roomName, currentRoom);

				for (int roomIndex = 0; roomIndex < roomItemNode
						.getChildNodes().getLength(); roomIndex++) {
					Node sectionItemNode = roomItemNode.getChildNodes().item(
							roomIndex);
					if (KEY_SECTION.equals(sectionItemNode.getNodeName())) {
						String sectionName = sectionItemNode.getAttributes()
								.getNamedItem(KEY_NAME).getNodeValue();
						boolean done = false;
						// A missing or unreadable done attribute is swallowed and leaves the
						// section not done.
						try {
							String doneStr = sectionItemNode.getAttributes()
									.getNamedItem(KEY_DONE).getNodeValue();
							done = Boolean.parseBoolean(doneStr);
						} catch (Exception ex) {
						}

						// The saved section name is used as stored. It must match the uppercased
						// template key, which getXml writes back unchanged.
						SectionData section = container.QuoteMap.get(roomName)
								.get(sectionName);
						section.setIsDone(done);

						int checkedFieldsCount = 0;

						for (int sectionIndex = 0; sectionIndex < sectionItemNode
								.getChildNodes().getLength(); sectionIndex++) {
							Node fieldItemNode = sectionItemNode
									.getChildNodes().item(sectionIndex);

							if (KEY_FIELD.equals(fieldItemNode.getNodeName())) {
								checkedFieldsCount += 1 + loadField(fieldItemNode, container, roomName, sectionName);
							}
							// This is reassigned after every child node, so it ends up holding the
							// section's running total. A section with no child nodes keeps its
							// previous count.
							section.checkedFieldsCount = checkedFieldsCount;
						}

					}
				}
			}
		}
	}

	/**
	 * Counts every field element below this node, descending only into complex fields. For
	 * example, children A (complex, two children) and B give 1 + 2 + 1 = 4.
	 */
	int countSubFields(Node fieldNode) {
		int res = 0;
		for (int index = 0; index < fieldNode.getChildNodes().getLength(); index++) {
			Node itemNode = fieldNode.getChildNodes().item(index);
			if (KEY_FIELD.equals(itemNode.getNodeName())) {
				res++;
				FieldType fieldType = FieldType.valueOf(itemNode.getAttributes()
						.getNamedItem(KEY_TYPE).getNodeValue().toUpperCase());
				if (fieldType == FieldType.COMPLEX) {
					res+=countSubFields(itemNode);

				}
			}

		}

		return res;
	}

	/**
	 * The list receives only direct field children, but the returned count also adds each one's
	 * nested fields. For example, one simple field and one complex field with three children give
	 * two list entries and a count of 5.
	 */
	int handleSection(ArrayList<Node> allFieldsBySectionName,
									 Node sectionNode, String sectionName) {
		int helperCount = 0;

		for (int childIndex = 0; childIndex < sectionNode.getChildNodes()
				.getLength(); childIndex++) {
			Node itemNode = sectionNode.getChildNodes().item(childIndex);
			if (KEY_FIELD.equals(itemNode.getNodeName())) {
				allFieldsBySectionName.add(itemNode);
				helperCount++;

				helperCount += countSubFields(itemNode);
			}
		}
		return helperCount;
	}

	/**
	 * Child fields are built recursively and added in document order; only field elements are
	 * taken, so text and other nodes between them are skipped.
	 */
	public ComplexQuoteFiled getComplexQuoteFieldFromParsedFieldNode(
			Node fieldNode, int fieldId, String fieldName,
			String fieldTypeStr, boolean requiredField) {

		ComplexQuoteFiled field = new ComplexQuoteFiled(
				context,
				fieldId,
				fieldName,
				fieldTypeStr,
				requiredField);

			for (int index = 0; index < fieldNode.getChildNodes().getLength(); index++) {
				Node itemNode = fieldNode.getChildNodes().item(index);
				if (this.KEY_FIELD.equals(itemNode.getNodeName())) {
					field.addField(
						this.getQuoteFieldFromNode(itemNode));
				}
			}
		return field;
	}

	/**
	 * After the first call the xml argument is ignored and the cached map is returned. Only the
	 * first root element is read. If two sections share a name after uppercasing, the later one
	 * replaces the earlier in both maps.
	 */
	protected HashMap<String, ArrayList<Node>> parseSections(String xml) {
		if (sections == null) {
			sections = new HashMap<String, ArrayList<Node>>();
			Document doc = getDomElement(xml);

			NodeList nl = doc.getElementsByTagName(KEY_ROOT);

			Node rootSectionsItem = nl.item(0);

			for (int index = 0; index < rootSectionsItem.getChildNodes()
					.getLength(); index++) {
				Node sectionNode = rootSectionsItem.getChildNodes().item(index);
				if (KEY_SECTION.equals(sectionNode.getNodeName())) {
					String sectionName = sectionNode.getAttributes()
							.getNamedItem(KEY_NAME).getNodeValue()
							.toUpperCase();
					ArrayList<Node> allFieldsBySectionName = new ArrayList<Node>();
					int count = handleSection(allFieldsBySectionName,
							sectionNode, sectionName);

					mapOfFieldsCounts.put(sectionName, count);
					sections.put(sectionName, allFieldsBySectionName);
				}
			}
		}

		return sections;
	}

	/**
	 * Rooms and sections with no checked fields are left out entirely. Within a section, only
	 * top-level fields reporting isChecked are serialized, and each field writes its own subtree
	 * through toXmlNode. Rooms and sections come out in HashMap iteration order, not the order
	 * they were added. The output has an XML declaration, UTF-8 encoding and indentation.
	 */
	public String getXml(QuoteItemsContainer container) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();

		Element quote = doc.createElement(KEY_QUOTE);
		doc.appendChild(quote);

		for (String roomName : container.QuoteMap.keySet()) {

			RoomData roomData = container.QuoteMap.get(roomName);

			if (roomData.getCheckStateFieldsCount() == 0) {
				continue;
			}

			Element roomElement = doc.createElement(KEY_ROOM);
			roomElement.setAttribute(KEY_NAME, roomName);
			roomElement.setAttribute(KEY_COMMENT, roomData.getComment());
			roomElement.setAttribute(KEY_VALUE_X, roomData.getFloorSpaceX()
					+ "");
			roomElement
					.setAttribute(KEY_VALUE_Y, roomData.getFloorSpaceY() + "");

			quote.appendChild(roomElement);

			for (String sectionName : roomData.keySet()) {
				SectionData sectionData = roomData.get(sectionName);

				if (sectionData.getCheckStateFieldsCount() == 0) {
					continue;
				}

				Element sectionElement = doc.createElement(KEY_SECTION);
				sectionElement.setAttribute(KEY_NAME, sectionName);
				sectionElement.setAttribute(KEY_DONE, sectionData.isDone()
						+ "");
				roomElement.appendChild(sectionElement);

				for (QuoteField field : sectionData.getFields()) {
					if (field.isChecked()) {
						Node fieldNode = field.toXmlNode(doc);
						sectionElement.appendChild(fieldNode);
					}
				}
			}
		}

		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();

		Properties oprops = new Properties();
		oprops.setProperty("indent", "yes");
		oprops.setProperty(OutputKeys.METHOD, "xml");
		oprops.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		oprops.setProperty(OutputKeys.VERSION, "1.0");
		oprops.setProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperties(oprops);

		DOMSource ds = new DOMSource(doc.getDocumentElement());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		StreamResult sr = new StreamResult(bos);

		transformer.transform(ds, sr);

		return bos.toString();
	}

	/**
	 * The storage directory is created if it is absent. The writer opens with append false, so an
	 * existing file is overwritten. A failed createNewFile is only logged, and the FileWriter then
	 * raises its own IOException.
	 */
	public void saveQuote(String fileName, String xml) throws IOException {

		File storageDir = new File(SavedQuotesPath);
		if (!storageDir.exists())
			storageDir.mkdirs();

		File file = new File(SavedQuotesPath + fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ex) {
				logger.LogHandledException(ex);
			}
		}

		BufferedWriter out = new BufferedWriter(new FileWriter(file, false));
		try {
			out.write(xml);
		} finally {
			out.close();
		}
	}

}
