/*
 * Maps prefixes to namespace URIs for XPath evaluation. Callers fill it with setNamespace before
 * the context is used, and both lookup directions then search the same map.
 */
package info.aide.metaimage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Namespace context for XPath expressions, answering from the prefixes recorded with
 * setNamespace.
 */
public class NameSpaceContextImpl implements NamespaceContext {

	private final Map<String, String> namespaces = new HashMap<String, String>();

	public void setNamespace(String prefix, String uri) {
		// A repeated prefix replaces the URI recorded for it earlier.
		namespaces.put(prefix, uri);
	}

	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("prefix is null");
		}
		String uri = namespaces.get(prefix);
		// An unbound prefix yields XMLConstants.NULL_NS_URI rather than null, as the
		// NamespaceContext contract asks.
		return uri == null ? XMLConstants.NULL_NS_URI : uri;
	}

	public String getPrefix(String namespaceURI) {
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		// When several prefixes share one URI, which one comes first follows HashMap iteration
		// order, so it is not fixed.
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("namespaceURI is null");
		}
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : namespaces.entrySet()) {
			if (namespaceURI.equals(entry.getValue())) {
				prefixes.add(entry.getKey());
			}
		}
		return prefixes.iterator();
	}
}
