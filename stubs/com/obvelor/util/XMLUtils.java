// Stand-in for the host test platform's SDK: the platform itself is not available here.
package com.obvelor.util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helpers for reading a test definition's XML elements.
 */
public class XMLUtils {
    /** The first child element of parent with that tag name, or null. */
    public static Element findChildElement(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                return (Element) n;
            }
        }
        return null;
    }

    /** The text of the element, or null for a null element. */
    public static String getChildText(Element e) {
        return e == null ? null : e.getTextContent();
    }
}
