/*
 * Converts between XML property lists and Java values: NSDictionary, ArrayList, String, NSData,
 * Date, Boolean and numbers. Reading feeds the bytes to a SAX XMLReader whose root PListHandler
 * starts a DictHandler or ArrayHandler at each dict or array tag. That handler collects scalar
 * values until its own closing tag, then hands its finished collection to its parent through
 * addChild, so nested structures are built from the inside out and the outermost lands in
 * PList.root. Writing walks the value tree from writeElement, which picks a writer by runtime type
 * and recurses through dicts and arrays into one StringWriter.
 */
package com.dratefen.ios.foundation;

import android.util.Log;

import com.quaredor.orbital.iphone.foundation.ChainedHandler;
import com.quaredor.orbital.iphone.foundation.Out;
import com.quaredor.orbital.util.Base64Coder;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class NSPropertyListSerialization {
	private static final String LOGTAG = "NSPropertyListSerialization";
	
	public static final String NSPropertyListImmutable = "";
	public static enum NSPropertyListReadOptions {
		Default
	};
	public static enum NSPropertyListWriteOptions {
		Default
	};
	/**
	 * Only the XML form is written by this class, whatever format is passed.
	 */
	public static enum NSPropertyListFormat {
		OpenStepFormat,
		XMLFormat_v1_0,
		BinaryFormat_v1_0
	};
	
	public static final NSPropertyListFormat NSPropertyListXMLFormat_v1_0 = NSPropertyListFormat.XMLFormat_v1_0;
	
	public static Object propertyListWithDataOptionsFormatAndError(final NSData data, NSPropertyListReadOptions options, NSPropertyListFormat format, Out<NSError> error) {
		// Null data returns null without setting error.
		if (data == null)
			return null;
		
		// Whitespace before the first byte is dropped, since an XML declaration must open the
		// document: a newline and spaces before <?xml never reach the parser. Only read() is
		// overridden, and the inherited bulk read loops over it, so BufferedInputStream still gets
		// the filtered bytes.
		InputStream inputStream = new InputStream() {
			private boolean skippingLeadingWhitespace = true;
			private final InputStream inputStream = data.getInputStream();

			@Override
			public int read() throws IOException {
				if (skippingLeadingWhitespace) {
					int readByte = 0;
					// End of stream is -1, which is not whitespace, so an all-whitespace input
					// ends the loop and reads as empty.
					do {readByte = inputStream.read();} while (Character.isWhitespace(readByte));
					skippingLeadingWhitespace = false;
					return readByte;
				} else {
					return inputStream.read();
				}
			}
		};
		
		return propertyListWithStreamOptionsFormatAndError(new BufferedInputStream(inputStream, 8192), options, format, error);
	}
	
	public static Object propertyListWithStringOptionsFormatAndError(String string, NSPropertyListReadOptions options, NSPropertyListFormat format, Out<NSError> error) {
		// getBytes uses the platform default charset, while writing encodes UTF-8 explicitly.
		InputStream inputStream = new ByteArrayInputStream(string.getBytes());
		return propertyListWithStreamOptionsFormatAndError(inputStream, options, format, error);
	}
	
	public static Object propertyListWithStreamOptionsFormatAndError(InputStream inputStream, NSPropertyListReadOptions options, NSPropertyListFormat format, Out<NSError> error) {
		XMLReader parser = null;
		
		try {
			// Failing to build a parser is thrown as IllegalStateException instead of being
			// reported through error.
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// The handlers match on local names, which only a namespace-aware parser reports.
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();
			parser = saxParser.getXMLReader();
		} catch (SAXException ex) {
			Log.e(LOGTAG, "Unable to create default XML reader", ex);
			throw new IllegalStateException("Unable to create default XML reader", ex);
		} catch (ParserConfigurationException ex) {
			Log.e(LOGTAG, "Unable to create default XML reader", ex);
			throw new IllegalStateException("Unable to create default XML reader", ex);
		}
		
		// Do not resolve external entities; best effort, as not every reader supports these features
		try {
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException ex) {
			Log.w(LOGTAG, "Unable to disable external entities", ex);
		}
		
		InputSource inputSource = new InputSource(inputStream);

		// One handler serves as content and error handler; its error callbacks only log, so only
		// exceptions thrown out of parse reach the catches below.
		PListHandler handler = new PListHandler(parser);
		parser.setContentHandler(handler);
		parser.setErrorHandler(handler);
		
		try {
			parser.parse(inputSource);
		} catch (IOException ex) {
			// On a read or parse failure the cause goes to error when a holder is given, and null
			// is returned.
			if (error != null)
				error.setValue(NSError.errorWithException(ex));
			return null;
		} catch (SAXException ex) {
			if (error != null)
				error.setValue(NSError.errorWithException(ex));
			return null;
		}
		
		// Without a plist element, or with a plist whose content is a lone scalar such as a string
		// element, root is never set and null comes back with error untouched, because only the
		// dict and array handlers call addChild.
		if (handler == null || handler.plist == null)
			return null;
		
		return handler.plist.root;
	}
	
	public static NSData dataWithPropertyListFormatOptionsAndError(Object plist, NSPropertyListFormat format, NSPropertyListWriteOptions options, Out<NSError> error) {
		// The string step never returns null and clears error, so data stays null only when UTF-8
		// encoding fails.
		String str = stringWithPropertyListFormatOptionsAndError(plist, format, options, error);
		NSData data = null;
		
		try {
			data = NSData.dataWithBytesNoCopy(str.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			if (error != null)
				error.setValue(NSError.errorWithException(ex));
		}
		
		return data;
	}
	
	public static String stringWithPropertyListFormatOptionsAndError(Object plist, NSPropertyListFormat format, NSPropertyListWriteOptions options, Out<NSError> error) {
		StringWriter writer = new StringWriter();
		// Types that writeElement cannot write throw IllegalStateException out of this call, so
		// error is only ever cleared here.
		writePropertyList(writer, plist);
		if (error != null)
			error.setValue(null);
		return writer.getBuffer().toString();
	}
	
	private static void writePropertyList(Writer writer, Object root) {
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\r");
			writer.write("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n\r");
			writer.write("<plist version=\"1.0\">");
			// A null root leaves an empty plist element.
			writeElement(writer, root);
			writer.write("</plist>\n\r");
			writer.flush();
		} catch (UnsupportedEncodingException ex) {
			Log.e(LOGTAG, "IO System is reporting that UTF-8 is not supported.  This is unlikely.", ex);
			throw new IllegalStateException("IO System is reporting that UTF-8 is not supported.  This is unlikely.", ex);
		} catch (IOException ex) {
			Log.e(LOGTAG, "Unable to write into the byte array", ex);
			throw new IllegalStateException("Unable to write into the byte array", ex);
		}
	}
	
	private static void writeElement(Writer writer, Object element) throws IOException {
		if (element == null) {
			return;
		} else if (NSDictionary.class.isAssignableFrom(element.getClass())) {
			writeDict(writer, (NSDictionary) element);
		} else if (ArrayList.class.isAssignableFrom(element.getClass())) {
			writeArray(writer, (ArrayList<Object>) element);
		} else if (String.class.isAssignableFrom(element.getClass())) {
			writeString(writer, (String) element);
		} else if (ByteBuffer.class.isAssignableFrom(element.getClass())) {
			writeData(writer, (ByteBuffer) element);
		} else if (NSData.class.isAssignableFrom(element.getClass())) {
			writeData(writer, (NSData) element);
		} else if (Date.class.isAssignableFrom(element.getClass())) {
			writeDate(writer, (Date) element);
		} else if (Boolean.class.isAssignableFrom(element.getClass())) {
			writeBoolean(writer, (Boolean) element);
		} else if (Float.class.isAssignableFrom(element.getClass())) {
			writeFloat(writer, (Float) element);
		} else if (Double.class.isAssignableFrom(element.getClass())) {
			writeDouble(writer, (Double) element);
		} else if (Integer.class.isAssignableFrom(element.getClass())) {
			writeInteger(writer, (Integer) element);
		} else if (Long.class.isAssignableFrom(element.getClass())) {
			writeLong(writer, (Long) element);
		} else {
			throw new IllegalStateException("Attempt to serialize a " + element.getClass().getSimpleName() + " to an NSPropertyList");
		}
	}
	
	/**
	 * Holds the parsed top-level value; each addChild replaces it, so with two top-level
	 * collections the last one wins.
	 */
	private static class PList {
		public static final String elementName = "plist";
		protected Object root;
	}
	
	private static class Dict {
		public static final String elementName = "dict";
		protected final NSDictionary children = new NSDictionary();
	}
	
	private static class Array {
		public static final String elementName = "array";
		protected final ArrayList<Object> children = new ArrayList<Object>();
	}
	
	/**
	 * Shared by all three handlers: a dict or array start tag creates a child handler with this
	 * one as parent and starts it, and each subclass calls this before its own checks.
	 */
	private static abstract class BaseHandler extends ChainedHandler {

		public BaseHandler(XMLReader reader) {
			super(reader);
		}

		public BaseHandler(ChainedHandler parent) {
			super(parent);
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("dict".equals(localName)) {
				new DictHandler(this).startHandlingEvents();
			} else if ("array".equals(localName)) {
				new ArrayHandler(this).startHandlingEvents();
			}
		}
		
		/**
		 * Parse problems reported here are logged and not rethrown.
		 */
		@Override
		public void warning(SAXParseException e) throws SAXException {
			Log.w("NSPropertyListSerialization.BaseHandler", "parse warning", e);
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			Log.e("NSPropertyListSerialization.BaseHandler", "parse error", e);
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			Log.e("NSPropertyListSerialization.BaseHandler", "parse fatal error", e);
		}
		
		/**
		 * Receives a finished nested dictionary or list from a child handler.
		 */
		public abstract void addChild(Object child);
	}
	
	private static class PListHandler extends BaseHandler {
		/**
		 * Stays null until a plist start tag is seen.
		 */
		protected PList plist = null;
		
		public PListHandler(XMLReader reader) {
			super(reader);
		}		
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			super.startElement(uri, localName, qName, attributes);
			if ("plist".equals(localName)) {
				plist = new PList();
			}
		}

		@Override
		public void addChild(Object child) {
			plist.root = child;
		}		
	}
	
	private static class DictHandler extends BaseHandler {
		/**
		 * Codes for the element whose text is being collected; ELEMENT_KEY fills the key buffer,
		 * the value codes fill the value buffer.
		 */
		private static final int ELEMENT_UNKNOWN = -1;
		private static final int ELEMENT_KEY = 0;
		private static final int ELEMENT_INTEGER = 1;
		private static final int ELEMENT_STRING = 2;
		private static final int ELEMENT_REAL = 3;
		private static final int ELEMENT_FALSE = 4;
		private static final int ELEMENT_TRUE = 5;
		private static final int ELEMENT_DATA = 6;
		private static final int ELEMENT_DATE = 7;
		
		/**
		 * The key outlives its end tag and is used by the next value, which is why the key end
		 * branch does nothing.
		 */
		private StringBuilder currentKey = null;
		private StringBuilder currentValue = null;
		
		private int element = ELEMENT_UNKNOWN;
		
		private Dict dict;

		public DictHandler(ChainedHandler parent) {
			super(parent);
			dict = new Dict();
		}
		
		public DictHandler(XMLReader reader) {
			super(reader);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			super.startElement(uri, localName, qName, attributes);
			
			if ("key".equals(localName)) {
				currentKey = new StringBuilder();
				element = ELEMENT_KEY;
			} else if ("integer".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_INTEGER;
			} else if ("string".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_STRING;
			} else if ("real".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_REAL;
			} else if ("false".equals(localName)) {
				element = ELEMENT_FALSE;
			} else if ("true".equals(localName)) {
				element = ELEMENT_TRUE;
			} else if ("data".equals(localName)) {
				currentValue = new StringBuilder();
				element =ELEMENT_DATA;
			} else if ("date".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_DATE;
			} else {
				// Elements with no branch here fall to ELEMENT_UNKNOWN and are never stored.
				// dict and array starts also land here, because their content belongs to the
				// child handler.
				element = ELEMENT_UNKNOWN;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// Text can arrive in several chunks, hence appending. element keeps its last code
			// after an end tag, so whitespace between elements is appended too: for a key element
			// holding name followed by a newline and a string tag, the key buffer ends as name
			// plus a newline, which the trims at use remove.
			switch(element) {
			case ELEMENT_KEY:
				currentKey.append(ch, start, length);
				break;
			case ELEMENT_INTEGER:
			case ELEMENT_STRING:
			case ELEMENT_REAL:
			case ELEMENT_DATA:
			case ELEMENT_DATE:
				currentValue.append(ch, start, length);
				break;
			case ELEMENT_FALSE:
			case ELEMENT_TRUE:
			case ELEMENT_UNKNOWN:
				return;				
			}
		}		
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("key".equals(localName)) {
				// the key text is collected in characters() and used by the following value
			} else if ("integer".equals(localName)) {
				// Values are stored under the trimmed key; readInteger gives an Integer or a Long.
				Object intval = readInteger(currentValue.toString().trim());
				dict.children.put(currentKey.toString().trim(), intval);
			} else if ("real".equals(localName)) {
				String val = currentValue.toString().trim();
				double intval = NSString.doubleValue(val);
				dict.children.put(currentKey.toString().trim(), intval);
			} else if ("string".equals(localName)) {
				// Trimming also drops spaces at the edges of the string itself, so a string
				// element holding " a " reads as "a".
				dict.children.put(currentKey.toString().trim(), currentValue.toString().trim());
			} else if ("false".equals(localName)) {
				dict.children.put(currentKey.toString().trim(), Boolean.FALSE);
			} else if ("true".equals(localName)) {
				dict.children.put(currentKey.toString().trim(), Boolean.TRUE);
			} else if ("data".equals(localName)) {
				// The base64 text is decoded to bytes and wrapped as NSData.
				byte[] data = Base64Coder.decode(currentValue.toString().trim());
				dict.children.put(currentKey.toString().trim(), NSData.dataWithBytesNoCopy(data));
			} else if ("date".equals(localName)) {
				// An unreadable date stores null under the key.
				dict.children.put(currentKey.toString().trim(), readDate(currentValue.toString().trim()));
			} else if ("dict".equals(localName)) {
				// On the closing dict tag the handler gives its map to the parent, only if that
				// parent is a BaseHandler, then stops handling events.
				if (BaseHandler.class.isAssignableFrom(mParent.getClass()))
					((BaseHandler)mParent).addChild(dict.children);
				stopHandlingEvents();
			}
		}

		@Override
		public void addChild(Object child) {
			// A nested dict or array lands under the key read just before its start tag.
			dict.children.put(currentKey.toString().trim(), child);
		}
	}
	
	/**
	 * Same scheme as DictHandler without keys: each finished value or nested collection is
	 * appended in document order.
	 */
	private static class ArrayHandler extends BaseHandler {
		private static final int ELEMENT_UNKNOWN = -1;
		private static final int ELEMENT_INTEGER = 0;
		private static final int ELEMENT_STRING = 1;
		private static final int ELEMENT_REAL = 2;
		private static final int ELEMENT_FALSE = 3;
		private static final int ELEMENT_TRUE = 4;
		private static final int ELEMENT_DATA = 5;
		private static final int ELEMENT_DATE = 6;
		
		private StringBuilder currentValue = null;
		
		private int element = ELEMENT_UNKNOWN;
		
		private Array array;

		public ArrayHandler(ChainedHandler parent) {
			super(parent);
			array = new Array();
		}
		
		public ArrayHandler(XMLReader reader) {
			super(reader);
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			super.startElement(uri, localName, qName, attributes);
			
			if ("integer".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_INTEGER;
			} else if ("string".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_STRING;
			} else if ("real".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_REAL;
			} else if ("false".equals(localName)) {
				element = ELEMENT_FALSE;
			} else if ("true".equals(localName)) {
				element = ELEMENT_TRUE;
			} else if ("data".equals(localName)) {
				currentValue = new StringBuilder();
				element =ELEMENT_DATA;
			} else if ("date".equals(localName)) {
				currentValue = new StringBuilder();
				element = ELEMENT_DATE;
			} else {
				element = ELEMENT_UNKNOWN;
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			switch(element) {
			case ELEMENT_INTEGER:
			case ELEMENT_STRING:
			case ELEMENT_REAL:
			case ELEMENT_DATA:
			case ELEMENT_DATE:
				currentValue.append(ch, start, length);
				break;
			case ELEMENT_UNKNOWN:
			case ELEMENT_FALSE:
			case ELEMENT_TRUE:
				return;
			}
		}		
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if ("integer".equals(localName)) {
				array.children.add(readInteger(currentValue.toString().trim()));
			} else if ("string".equals(localName)) {
				array.children.add(currentValue.toString().trim());
			} else if ("real".equals(localName)) {
				String val = currentValue.toString().trim();
				double intval = NSString.doubleValue(val);
				// Boxed to a Double, as the dict reader stores it.
				array.children.add(Double.valueOf(intval));
			} else if ("true".equals(localName)) {
				array.children.add(Boolean.TRUE);
			} else if ("false".equals(localName)) {
				array.children.add(Boolean.FALSE);
			} else if ("data".equals(localName)) {
				byte[] data = Base64Coder.decode(currentValue.toString().trim());
				array.children.add(NSData.dataWithBytesNoCopy(data));
			} else if ("date".equals(localName)) {
				array.children.add(readDate(currentValue.toString().trim()));
			} else if ("array".equals(localName)) {
				if (BaseHandler.class.isAssignableFrom(mParent.getClass()))
					((BaseHandler)mParent).addChild(array.children);
				stopHandlingEvents();
			}
		}

		@Override
		public void addChild(Object child) {
			array.children.add(child);
		}
	}
	
	/**
	 * Entries with null values are skipped, key included, so they are missing when read back. Keys
	 * are XML-escaped, and entries appear in entrySet order.
	 */
	private static void writeDict(Writer writer, NSDictionary dict) throws IOException {
		writer.write("<dict>");
		
		for(Map.Entry<String, Object> item : dict.entrySet()) {
			if (item.getValue() == null)
				continue;

			writer.write("<key>");
			StringEscapeUtils.escapeXml(writer, item.getKey());
			writer.write("</key>");
			writeElement(writer, item.getValue());
		}
		
		writer.write("</dict>");
	}

	private static void writeArray(Writer writer, ArrayList<Object> array) throws IOException {
		writer.write("<array>");

		// Null elements are skipped, so the list read back is shorter: [a, null, b] returns as [a,
		// b].
		for(Object child : array) {
			if (child == null)
				continue;

			writeElement(writer, child);
		}

		writer.write("</array>");
	}

	private static void writeString(Writer writer, String string) throws IOException {
		writer.write("<string>");
		if (string != null)
			StringEscapeUtils.escapeXml(writer,string);
		writer.write("</string>");
	}

	private static void writeData(Writer writer, ByteBuffer data) throws IOException {
		writer.write("<data>");
		if (data != null) {
			// Copies from position to limit; get moves the buffer's position to its limit, so
			// writing the same buffer again gives empty data.
			byte[] dest = new byte[data.remaining()];
			data.get(dest);
			writer.write(Base64Coder.encode(dest));
		}
		writer.write("</data>");
	}
	
	private static void writeData(Writer writer, NSData data) throws IOException {
		writer.write("<data>");
		if (data != null) {
			byte[] dest = new byte[data.length()];
			data.getBytesLength(dest, dest.length);
			writer.write(Base64Coder.encode(dest));
		}
		writer.write("</data>");
	}

	private static void writeDate(Writer writer, Date date) throws IOException {
		writer.write("<date>");
		if (date != null) {
			// Writes milliseconds and a numeric zone offset in the default time zone, such as
			// +0000 for UTC, which readDate's first pattern reads back.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			writer.write(format.format(date));
		}
		writer.write("</date>");
	}

	/**
	 * Reads what writeDate writes, and the ISO form with a Z for UTC; anything else gives null.
	 */
	private static Date readDate(String text) {
		try {
			// A trailing Z is rewritten as +0000 so the Z pattern letter can parse it; text ending
			// in T10:15:30Z fails the first pattern for lack of milliseconds and is read by the
			// second.
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").parse(text.replaceAll("Z$", "+0000"));
		} catch (java.text.ParseException ex) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(text.replaceAll("Z$", "+0000"));
			} catch (java.text.ParseException ex2) {
				return null;
			}
		}
	}

	/**
	 * An Integer where the value fits in an int, else a Long; text that is no whole number gives 0.
	 */
	private static Object readInteger(String text) {
		try {
			long value = Long.parseLong(text);
			// The int cast keeps the value only if it fits: 42 comes back as Integer 42, while
			// 3000000000 wraps under the cast, differs and stays a Long. "1.5" throws and gives 0.
			return value == (int) value ? (Object) Integer.valueOf((int) value) : Long.valueOf(value);
		} catch (NumberFormatException ex) {
			return Integer.valueOf(0);
		}
	}

	private static void writeBoolean(Writer writer, Boolean bool) throws IOException {
		// A null Boolean writes nothing at all, unlike the other writers, which leave an empty
		// element.
		if (bool == null)
			return;
		
		writer.write((bool) ? "<true/>" : "<false/>");
	}

	private static void writeFloat(Writer writer, Float real) throws IOException {
		writer.write("<real>");
		// Float.toString switches to exponent form for large or small values, such as 1.0E10.
		if (real != null)
			writer.write(real.toString());
		writer.write("</real>");
	}

	private static void writeDouble(Writer writer, Double real) throws IOException {
		writer.write("<real>");
		if (real != null)
			writer.write(real.toString());
		writer.write("</real>");
	}
	
	private static void writeInteger(Writer writer, Integer integer) throws IOException {
		writer.write("<integer>");
		// Integer and Long both become integer elements; readInteger picks the type again on
		// reading.
		if (integer != null)
			writer.write(integer.toString());
		writer.write("</integer>");
	}

	private static void writeLong(Writer writer, Long integer) throws IOException {
		writer.write("<integer>");
		if (integer != null)
			writer.write(integer.toString());
		writer.write("</integer>");
	}
}
