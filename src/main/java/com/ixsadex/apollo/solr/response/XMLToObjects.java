/*
 * Converts a Solr XML response fragment into nested Java values: maps, lists, strings, numbers,
 * booleans and dates. Each public entry point casts its node to an Element, hands it to the
 * recursive handleElement, and casts the result to the shape that section is expected to have.
 * handleElement and collectChildrenAsMap call each other, so nesting of any depth is walked
 * depth-first. PrimitiveTypes turns a leaf element's text into a typed value, chosen by the leaf's
 * tag name.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Takes Solr XML responses and maps them to Java objects.
 */
public class XMLToObjects {

    protected static final Logger LOG = LoggerFactory.getLogger(XMLToObjects.class);

    protected final JXPathContext jxPathContext;

    public XMLToObjects(final JXPathContext jxPathContext) {
        this.jxPathContext = jxPathContext;
    }

    /**
     * Each named child of the params element becomes one entry, so <int name="rows">10</int>
     * becomes the key rows mapped to Integer 10.
     */
    public Map<String, Object> getResponseHeaderParams(final Node paramsNode) {
        final LinkedHashMap<String, Object> object = collectChildrenAsMap((Element) paramsNode);
        if (object == null) {
            return Maps.newHashMap();
        }
        return object;
    }

    /**
     * A result element is handled by the arr/result branch, so each doc child becomes one map in a
     * list, in document order.
     */
    public List<Map<String, Object>> getDocuments(final Node resultNode) {
        final NameValue nameValue = handleElement((Element) resultNode);
        if (nameValue.value == null) {
            return Lists.newArrayList();
        }
        return (List<Map<String, Object>>) nameValue.value;
    }

    /**
     * A lst element becomes an insertion-ordered map, so facet sections keep the order Solr wrote
     * them in.
     */
    public Map<String, Map<String, Object>> getFacets(final Node facetNode) {
        final NameValue nameValue = handleElement((Element) facetNode);
        if (nameValue.value == null) {
            return Maps.newHashMap();
        }
        return (Map<String, Map<String, Object>>) nameValue.value;
    }

    public Map<String, Map<String, Object>> getHighlighting(final Node highlightingNode) {
        final NameValue nameValue = handleElement((Element) highlightingNode);
        if (nameValue.value == null) {
            return Maps.newHashMap();
        }
        return (Map<String, Map<String, Object>>) nameValue.value;
    }

    /**
     * Carries one converted element: its name attribute, used as a map key by the parent, and its
     * converted value.
     */
    class NameValue {

        String name;
        Object value;

        public NameValue(final Object value) {
            this.value = value;
        }

        public NameValue(final String name, final Object value) {
            this.name = name;
            this.value = value;
        }
    }

    /**
     * The tag name is matched case-insensitively, both against the enum constants and against the
     * structural tags below.
     */
    private NameValue handleElement(final Element element) {
        final String elementName = element.getNodeName().toLowerCase();
        final String nameAttribute = XMLUtils.getAttributeValue(element, "name");
        try {
            // Any exception is swallowed here: an unknown tag makes valueOf throw, and a bad
            // number makes its converter throw. Either way control falls through to the structural
            // checks, so a malformed int ends in the unknown-element exception below.
            final PrimitiveTypes t = PrimitiveTypes.valueOf(elementName.toUpperCase());
            return new NameValue(nameAttribute, t.convertValue(element.getTextContent()));
        } catch (Exception e) {
            // not primitive child
        }
        // doc and lst hold named children and become maps.
        if (elementName.equals("doc") || elementName.equals("lst")) {
            final LinkedHashMap<String, Object> object = collectChildrenAsMap(element);
            return new NameValue(nameAttribute, object);
        } else if (elementName.equals("arr") || elementName.equals("result")) {
            final List<Object> object = Lists.newArrayList();
            final List<Element> children = XMLUtils.getChildElements(element);
            for (Element child : children) {
                final NameValue nameValue = handleElement(child);
                object.add(nameValue.value);
            }
            return new NameValue(nameAttribute, object);
        } else {
            // Unchecked, so one unexpected tag anywhere in the tree aborts the whole conversion.
            throw new UnsupportedOperationException("Unknown element type: " + elementName);
        }
    }

    /**
     * A blank child name fails with an IllegalArgumentException. If two children share a name, the
     * later value replaces the earlier one, and the key keeps its first position in the map.
     */
    private LinkedHashMap<String, Object> collectChildrenAsMap(final Element element) {
        final LinkedHashMap<String, Object> object = Maps.newLinkedHashMap();
        final List<Element> children = XMLUtils.getChildElements(element);
        for (Element child : children) {
            final NameValue nameValue = handleElement(child);
            // these are actually values of a lst element, so they should all have names
            Preconditions.checkArgument(StringUtils.isNotBlank(nameValue.name));
            object.put(nameValue.name, nameValue.value);
        }
        return object;
    }

    interface PrimitiveTypeConverter {
        Object convertValue(String stringValue);
    }

    /**
     * Constant names must match Solr's leaf tag names in upper case, because handleElement looks
     * them up with valueOf.
     */
    enum PrimitiveTypes implements PrimitiveTypeConverter {
        STR {
            @Override
            public Object convertValue(String stringValue) {
                return stringValue;
            }
        },
        INT {
            @Override
            public Object convertValue(String stringValue) {
                // Values outside the int range throw NumberFormatException, which handleElement
                // turns into the unknown-element exception.
                return Integer.parseInt(stringValue);
            }
        },
        FLOAT {
            @Override
            public Object convertValue(String stringValue) {
                return Float.valueOf(stringValue);
            }
        },
        DOUBLE {
            @Override
            public Object convertValue(String stringValue) {
                return Double.valueOf(stringValue);
            }
        },
        LONG {
            @Override
            public Object convertValue(String stringValue) {
                return Long.valueOf(stringValue);
            }
        },
        BOOL {
            @Override
            public Object convertValue(String stringValue) {
                // Any text other than "true", ignoring case, becomes false, and this never throws.
                return Boolean.valueOf(stringValue);
            }
        },
        DATE {
            @Override
            public Object convertValue(String stringValue) {
                try {
                    // Instant.parse accepts only ISO-8601 instants in UTC with a trailing Z. Its
                    // failure is logged here and then rethrown, which handleElement swallows.
                    return new Date(Instant.parse(stringValue).toEpochMilli());
                } catch (Exception e) {
                    LOG.error("Date parsing error: ", e);
                    throw e;
                }
            }
        };
    }

}
