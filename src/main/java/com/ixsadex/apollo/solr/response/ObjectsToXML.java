/*
 * Writes response data as typed XML elements under a DOM node. Each attach method first clears the
 * node's children and then adds one element per map entry through attachValue. attachValue chooses
 * the element name from the value's Java type and recurses into lists and maps.
 */
package com.ixsadex.apollo.solr.response;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Provides utility methods for converting response related objects to XML.
 */
public class ObjectsToXML {

  // Replaces the children of parentNode with one typed element per response header param
  public static void attachResponseHeaderParams(Node parentNode, Map<String,Object> responseHeaderParams) {
    // Existing children are removed, so calling this again replaces the params instead of adding
    // to them.
    XMLUtils.removeChildren(parentNode);

    responseHeaderParams.forEach((k,v) -> {
      attachValue(parentNode, k, v);
    });
  }

  public static void attachDocuments(Node parentNode, List<Map<String,Object>> documents) {
    XMLUtils.removeChildren(parentNode);

    for (Map<String,Object> doc : documents) {
      // Each document becomes a doc element whose fields follow the map's iteration order.
      Element newDoc = parentNode.getOwnerDocument().createElement("doc");
      parentNode.appendChild(newDoc);

      doc.forEach((k,v) -> {
          attachValue(newDoc, k, v);
      });
    }
  }

  /**
   * Types are checked in order: an Integer 5 named rows becomes an int element with name rows and
   * text 5. A type not listed throws UnsupportedOperationException, and a null value throws
   * NullPointerException at getClass.
   */
  public static void attachValue(Node parentNode, String name, Object val) {

    if (val instanceof String) {
      handlePrimitive(parentNode, "str", name, val);
      return;
    }

    if (val instanceof Date) {
      // dates are written in ISO-8601 format
      handlePrimitive(parentNode, "date", name, ((Date)val).toInstant().toString());
      return;
    }

    if (val instanceof Integer) {
      handlePrimitive(parentNode, "int", name, val);
      return;
    }

    if (val instanceof Long) {
      handlePrimitive(parentNode, "long", name, val);
      return;
    }

    if (val instanceof Float) {
      handlePrimitive(parentNode, "float", name, val);
      return;
    }

    if (val instanceof Double) {
      handlePrimitive(parentNode, "double", name, val);
      return;
    }

    if (val instanceof Boolean) {
      handlePrimitive(parentNode, "bool", name, val);
      return;
    }

    if (val instanceof List) {
      Element field = parentNode.getOwnerDocument().createElement("arr");
      field.setAttribute("name", name);
      List listVal = (List)val;
      Iterator iter = listVal.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        // List items get a null name, so their elements carry no name attribute.
        attachValue(field, null, obj);
      }
      parentNode.appendChild(field);
      return;
    }

    if (val instanceof Map) {
      Element lst = parentNode.getOwnerDocument().createElement("lst");
      lst.setAttribute("name", name);
      ((Map) val).forEach((BiConsumer<String,Object>)(k, v) -> attachValue(lst, k, v));
      parentNode.appendChild(lst);
      return;
    }

    throw new UnsupportedOperationException("Unsupported type: "+val.getClass());
  }

  private static void handlePrimitive(Node parentNode, String elementName, String name, Object val) {
    Element field = parentNode.getOwnerDocument().createElement(elementName);
    // A null or blank name leaves the element without a name attribute.
    if (StringUtils.isNotBlank(name))
      field.setAttribute("name", name);
    field.setTextContent(String.valueOf(val));
    parentNode.appendChild(field);
  }

  public static void attachFacets(Node parentNode, Map<String, Map<String, Object>> facets) {
    XMLUtils.removeChildren(parentNode);

    facets.forEach((type,values) -> {
      // Facet values are maps, so each facet becomes a lst element named after the facet.
      attachValue(parentNode, type, values);
    });
  }

  public static void attachHighlighting(Node parentNode, Map<String, Map<String, Object>> highlighting) {
    XMLUtils.removeChildren(parentNode);

    highlighting.forEach((docId,snippets) -> {
      attachValue(parentNode, docId, snippets);
    });
  }
}
