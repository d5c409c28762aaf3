package com.quaredor.orbital.iphone.foundation;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that can hand the reader's events to a child handler for a nested element and
 * take them back when the child is done. The root handler holds the reader; children reach it
 * through their parent.
 */
public class ChainedHandler extends DefaultHandler
{
	protected final ChainedHandler mParent;
	protected final XMLReader mReader;

	public ChainedHandler(XMLReader reader) {
		this.mParent = null;
		this.mReader = reader;
	}

	public ChainedHandler(ChainedHandler parent) {
		this.mParent = parent;
		this.mReader = parent.mReader;
	}

	/**
	 * From here on the reader sends its content and error events to this handler.
	 */
	public void startHandlingEvents() {
		mReader.setContentHandler(this);
		mReader.setErrorHandler(this);
	}

	/**
	 * Gives the events back to the parent. The root handler has none and keeps them.
	 */
	public void stopHandlingEvents() {
		if (mParent != null)
			mParent.startHandlingEvents();
	}
}
