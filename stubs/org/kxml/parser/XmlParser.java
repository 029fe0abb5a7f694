// Replaces kXML 1's org.kxml.parser.XmlParser (kXML 1 is served by no registry): only what
// AuctionSeller calls. The parsing is handed on to kXML 2's KXmlParser.
package org.kxml.parser;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {

	private final KXmlParser parser = new KXmlParser();

	public XmlParser(Reader reader) throws IOException {
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** The next event; once the input has ended, kXML 2 answers the end (8) again on every call. */
	public ParseEvent read() throws IOException {
		try {
			int type = parser.next();
			switch (type) {
			case XmlPullParser.START_TAG:
				return new ParseEvent(64, parser.getName(), null);
			case XmlPullParser.END_TAG:
				return new ParseEvent(16, parser.getName(), null);
			case XmlPullParser.TEXT:
				return new ParseEvent(parser.isWhitespace() ? 256 : 128, null, parser.getText());
			case XmlPullParser.END_DOCUMENT:
				return new ParseEvent(8, null, null);
			default:
				return new ParseEvent(type, parser.getName(), parser.getText());
			}
		} catch (XmlPullParserException e) {
			throw new IOException(e.getMessage());
		}
	}
}
