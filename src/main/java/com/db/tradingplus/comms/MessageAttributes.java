/*
 * Presents an event's properties as a read-only Map so consumers can look up attributes by name
 * without depending on the messaging property type. Only lookup and size work; any other Map
 * operation throws UnsupportedOperationException.
 */
package com.db.tradingplus.comms;

import com.zalvavio.nirvana.client.nEventProperties;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

class MessageAttributes implements Map {
	private nEventProperties properties;


	MessageAttributes(nEventProperties properties) {
		this.properties = properties;
	}


	public boolean containsKey(Object key) {
		// Keys must be Strings; any other key type fails with a ClassCastException at the cast.
		return properties.containsKey((String) key);
	}


	public Object get(Object key) {
		// Every value is read through getString, so callers always get a String or null.
		return properties.getString((String) key);
	}


	public int size() {
		return properties.getSize();
	}


	public boolean isEmpty() {
		return size() == 0;
	}


	public void clear() {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public Collection values() {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public void putAll(Map t) {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public Set entrySet() {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public Set keySet() {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public Object remove(Object key) {
		throw new UnsupportedOperationException("The method is unsupported");
	}


	public Object put(Object key, Object value) {
		throw new UnsupportedOperationException("The method is unsupported");
	}
}
