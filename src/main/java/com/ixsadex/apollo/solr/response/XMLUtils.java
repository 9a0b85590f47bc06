package com.ixsadex.apollo.solr.response;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for Solr XML responses.
 */
public class XMLUtils {

  private XMLUtils() {
  }

  public static void removeChildren(Node node) {
    while (node.getFirstChild() != null) {
      node.removeChild(node.getFirstChild());
    }
  }

  /** The direct child elements, in document order. */
  public static List<Element> getChildElements(Element element) {
    List<Element> res = new ArrayList<>();
    NodeList children = element.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      if (children.item(i) instanceof Element) {
        res.add((Element) children.item(i));
      }
    }
    return res;
  }

  /** The attribute's value, or null when the element does not have it. */
  public static String getAttributeValue(Element element, String name) {
    return element.hasAttribute(name) ? element.getAttribute(name) : null;
  }
}
