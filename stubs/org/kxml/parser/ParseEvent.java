// Replaces kXML 1's org.kxml.parser.ParseEvent (kXML 1 is served by no registry): only what
// AuctionSeller calls. XmlParser makes these from kXML 2's events.
package org.kxml.parser;

public class ParseEvent {

	private final int type;
	private final String name;
	private final String text;

	ParseEvent(int type, String name, String text) {
		this.type = type;
		this.name = name;
		this.text = text;
	}

	/** 64 start tag, 128 text, 256 white space only, 16 end tag, 8 end of input. */
	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public String toString() {
		return "ParseEvent " + type + (name != null ? " <" + name + ">" : "")
				+ (text != null ? " \"" + text + "\"" : "");
	}
}
