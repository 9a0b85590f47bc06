/*
 * Turns remote-call payloads into W3C DOM documents, flattens DOM nodes into maps keyed by dotted
 * paths, and fills ${name} placeholders from a query or pipeline document. createDocument picks a
 * parser from the entity's Java type and mime type: StAXON for JSON, the shared
 * DocumentBuilderFactory for XML and Jsoup for HTML. When no parser applies, it wraps the entity
 * under raw_entity. convertNode and processXMLRule write into a caller-owned map through addValue,
 * which turns repeated keys into lists. The only state is static configuration built once in the
 * static initializers.
 */
package com.ixsadex.apollo.pipeline.util;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.util.DOMEventConsumer;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.MediaType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RPCUtils {

    public static final String REQUEST = "Request";
    public static final String RESPONSE = "Response";
    public static final String CONTEXT = "Context";
    public static final String AS_RESPONSE = "As Response";
    private static Logger LOG = LoggerFactory.getLogger(RPCUtils.class);

    /**
     * Matches a placeholder such as ${id} or ${a.b}, made of word characters and dots; a name with
     * other characters, such as a hyphen, stays as literal text.
     */
    private static final Pattern VAR = Pattern.compile("(\\$\\{[\\w\\.]+\\})");

    private static final JsonXMLConfig config;
    static {
      // JSON-to-XML settings shared by createDocument and objectToJsonDOM; the converted
      // document's root element is named response.
      config = new JsonXMLConfigBuilder()
        .autoPrimitive(true)
        .virtualRoot("response")
        .autoArray(true)
        .build();
    }

    private static final DocumentBuilderFactory dbf;

    static {
        dbf = DocumentBuilderFactory.newInstance();
        // Coalescing merges CDATA sections into adjacent text, so convertNode sees them as
        // ordinary text nodes.
        dbf.setCoalescing(true);
        // Needed because convertNode builds keys from getLocalName and getPrefix, which DOM leaves
        // null for nodes parsed without namespace awareness.
        dbf.setNamespaceAware(true);
        dbf.setValidating(false);
        // keep external entities and DTDs out of parsed responses
        dbf.setXIncludeAware(false);
        // If the parser rejects one of these feature names, the failure is logged and parsing goes
        // on with the settings applied before it.
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            LOG.warn("Unable to disable external entities for XML parsing", e);
        }
    }

    private RPCUtils() {

    }

    /**
     * Helper method to create a document based on the incoming entity type and mime type
     * @param entity
     * @param mimeType The mime type of the entity, if null, assumes JSON or Object
     * @param context The Context
     * @param mapper The object mapper
     * @return A Document representing the entity, or the entity wrapped as raw_entity if it could not be parsed
     */
    public static Document createDocument(Object entity, String mimeType, Context context,
        ObjectMapper mapper) {
        Document document = null;
        // A Map skips mime detection and is serialized through the ObjectMapper, as is any entity
        // when no mime type is given.
        if (entity instanceof Map == false) {
            if (mimeType != null) {
                MediaType mt = MediaType.valueOf(mimeType);
                if (mt.isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
                    String json = String.valueOf(entity);
                    try {
                      // The parser reads only the first token and is closed by try-with-resources;
                      // the converter is then fed the whole string.
                      try (JsonParser parser = mapper.getFactory().createParser(json);) {
                        // we need to check for leading "[" ourselves
                        if (parser.nextToken() == JsonToken.START_ARRAY) {
                          // A top-level array becomes the value of an item key, so "[1,2]" is
                          // converted as {"item": [1,2]}.
                          json = String.format("{\"item\": %s}", json);
                        }
                        XMLEventReader reader =
                            new JsonXMLInputFactory(config).createXMLEventReader(new StringReader(json));
                        document = DOMEventConsumer.consume(reader);
                      }
                    } catch (Exception e) {
                        LOG.warn("Warning: unable to parse JSON", e);
                        //TODO: is it better to always error out with String entity with a status code 400 as well?
                        context.set("_rpc_malformed_json", entity);
                        // Leaving the document null sends it to the raw_entity wrap below, so a
                        // malformed body still yields a document.
                        document = null;
                    }
                } else if (mt.isCompatible(MediaType.APPLICATION_XML_TYPE) ||
                    mt.isCompatible(MediaType.TEXT_XML_TYPE) ||
                    (((mt.getType().equals("*") || mt.getType().equals("application")) && mt.getSubtype().endsWith("+xml")) && mt.getSubtype().endsWith("xhtml+xml") == false)
                    ) {
                    try {
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        document = db.parse(new InputSource(new StringReader(String.valueOf(entity))));
                    } catch (SAXException | IOException | ParserConfigurationException e) {
                        //TODO: decide if we should still pass this, or should we issue a 400?
                        document = null;
                        context.set("_rpc_malformed_xml", entity);
                        LOG.warn("Warning: unable to parse response", e);
                    }
                } else if (mt.isCompatible(MediaType.TEXT_HTML_TYPE) ||
                    mt.isCompatible(MediaType.APPLICATION_XHTML_XML_TYPE)) {
                    // Jsoup accepts malformed markup, so this branch does not fall back to
                    // raw_entity; its result is copied into a W3C DOM.
                    org.jsoup.nodes.Document jsoup = Jsoup.parse(String.valueOf(entity));
                    document = new JsoupToW3CDom().fromJsoup(jsoup);
                }
            } else {
                document = objectToJsonDOM(entity, mapper, config);
            }
        } else {
            document = objectToJsonDOM(entity, mapper, config);
        }
        // Reached for unparsed JSON or XML and for mime types no branch handles, such as
        // text/plain; the entity becomes {"raw_entity": entity}.
        if (document == null) {
          //it wasn't something we could parse, so just wrap it as raw_entity
          Map<String, Object> map = new HashMap<>();
          map.put("raw_entity", entity);
          // If serializing this map also fails, objectToJsonDOM returns null and so does this
          // method.
          document = objectToJsonDOM(map, mapper, config);
        }
        return document;
    }

    /**
     * Serializes each node to an indented UTF-8 XML string, declaration included, and adds every
     * string under the one target key, so two or more nodes produce a list.
     */
    public static void processXMLRule(TransformerFactory tf,
        NodeList nodes, Map<String, Object> values, String target) {
        try {
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

            for (int i = 0; i < nodes.getLength(); i++) {
                Node n = nodes.item(i);
                StringWriter sw = new StringWriter();
                transformer.transform(new DOMSource(n), new StreamResult(sw));
                addValue(values, target, sw.toString());
            }
        } catch (Exception e) {
            // Any failure ends the loop, so values keeps the strings already added for earlier
            // nodes.
            LOG.error("Unable to handle XML response", e);
        }

    }

    /**
     * Returns the first value of the named field as a string, or null when the query has none.
     */
    private static String getProperty(String name, QueryRequestAndResponse message) {
        Object f = message.getFirstFieldValue(name);//TODO: need to get all fields, not just first field
        if (f == null) {
            return null;
        } else {
            return String.valueOf(f);
        }
    }

    /**
     * Resolves "id" to the document id and any other name to the first field's value as a string,
     * with null for a missing field or a null value.
     */
    private static String getProperty(String name, PipelineDocument doc) {
        if ("id".equals(name)) {
            return doc.getId();
        } //TODO: else check metadata?
        {
            PipelineField f = doc.getFirstField(name);
            if (f == null || f.getValue() == null) {
                return null;
            } else {
                return String.valueOf(f.getValue());
            }
        }

    }

    public static String substitute(String input, QueryRequestAndResponse entity, boolean discardAbsent) {
        return substitute(input, entity, null, discardAbsent);
    }

    /**
     * Replaces each ${name} from the query when one is given, otherwise from the pipeline
     * document. A missing value becomes "", or the whole result is null when discardAbsent is set.
     * With id 42 and no field a.b, "q=${id}&x=${a.b}" becomes "q=42&x=".
     */
    private static String substitute(String input, QueryRequestAndResponse query, PipelineDocument pipeDoc, boolean discardAbsent) {
        // Null, blank or placeholder-free input is returned unchanged without running the regex.
        if (input == null || input.trim().isEmpty() || input.indexOf("${") == -1) {
            return input; //There's no point in substituting anything
        }
        Matcher m = VAR.matcher(input);
        // Created lazily; it stays null when "${" appears but nothing matches, as in "${a-b}", so
        // the input is returned as is.
        StringBuffer sb = null;
        while (m.find()) {
            if (sb == null) {
                sb = new StringBuffer();
            }
            String propName = m.group();
            //take the value out of ${blah}
            propName = propName.substring(2, propName.length() - 1);
            String val;
            if (query != null) {
                val = getProperty(propName, query);
            } else if (pipeDoc != null) {
                val = getProperty(propName, pipeDoc);
            } else {
                val = null;
            }
            if (val == null) {
                if (discardAbsent) {
                    // Returns at the first absent placeholder, dropping replacements already made.
                    return null;
                }
                val = "";
            }
            // quoteReplacement stops a $ or backslash in the value from being read as a group
            // reference or escape.
            m.appendReplacement(sb, Matcher.quoteReplacement(val));
        }
        if (sb != null) {
            m.appendTail(sb);
            return sb.toString();
        }
        return input;
    }

    public static String substitute(String input, PipelineDocument entity, boolean discardAbsent) {
        return substitute(input, null, entity, discardAbsent);
    }

    /**
     * Flattens a node into values: attributes go under prefix plus "@" and the local name, the
     * node's own value and its text children under prefix, and child elements recurse with ".name"
     * added, a namespace prefix joined by "_". For prefix "response", a child <a id="1">x</a> adds
     * "response.a@id"="1" and "response.a"="x".
     */
    public static void convertNode(Map<String, Object> values, Node node, String prefix) {
        Map<String, String> subVal = new HashMap<>();
        if (node.hasAttributes()) {
            for (int i = 0; i < node.getAttributes().getLength(); i++) {
                Node attr = node.getAttributes().item(i);
                subVal.put("@" + attr.getLocalName(), attr.getTextContent());
            }
        }
        if (node.getNodeValue() != null) {
            subVal.put("", node.getNodeValue());
        }

        for (Map.Entry<String, String> e : subVal.entrySet()) {
            String key = e.getKey();
            if (key.length() == 0) {
                key = prefix;
            } else {
                key = prefix + key;
            }
            addValue(values, key, e.getValue());
        }
        if (node.hasChildNodes()) {
            NodeList children = node.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node n = children.item(i);
                switch (n.getNodeType()) {
                    case Node.COMMENT_NODE:
                        //no op
                        break;
                    case Node.TEXT_NODE:
                        if (n.getNodeValue() == null) {
                            break;
                        }
                        // Text children share the parent's key, so text split around child
                        // elements becomes a list.
                        addValue(values, prefix, n.getNodeValue());
                        break;
                    case Node.PROCESSING_INSTRUCTION_NODE:
                        // No dot is added, so a processing instruction under "response.a" lands on
                        // a key like "response.aPI-target".
                        addValue(values, prefix + "PI-" + n.getNodeName(), n.getNodeValue());
                        break;
                    case Node.ELEMENT_NODE:
                    {
                        String name = n.getPrefix() != null ? n.getPrefix() + "_" + n.getLocalName() : n.getLocalName();
                        convertNode(values, n, prefix + "." + name);
                        break;
                    }
                    default:
                        convertNode(values, n, prefix + "." + n.getLocalName());
                        break;
                }
            }
        }
    }

    /**
     * The first value for a key is stored as is; a second turns the entry into a list of both and
     * later ones are appended, so "x", "y", "z" gives [x, y, z]. A stored List is appended to in
     * place, and a stored null is overwritten.
     */
    public static void addValue(Map<String, Object> values, String key, Object v) {
        Object o = values.get(key);
        if (o == null) {
            values.put(key, v);
        } else if (o instanceof List) {
            List<Object> lst = (List<Object>) o;
            lst.add(v);
        } else {
            List<Object> lst = new ArrayList<>();
            lst.add(o);
            lst.add(v);
            values.put(key, lst);
        }
    }

    /**
     * Serializes the entity to JSON with the mapper, then converts that text to a DOM using the
     * given StAXON settings; serialization or conversion errors are logged and null is returned.
     */
    public static Document objectToJsonDOM(Object entity, ObjectMapper mapper, JsonXMLConfig config) {
        Document doc = null;
        StringWriter sw = new StringWriter();
        try {
            mapper.writeValue(sw, entity);
            XMLEventReader reader = new JsonXMLInputFactory(config).createXMLEventReader(new StringReader(sw.toString()));
            doc = DOMEventConsumer.consume(reader);
        } catch (IOException | XMLStreamException | FactoryConfigurationError e) {
            LOG.warn("Error converting entity '" + entity.toString() + "'", e);
        }
        return doc;
    }
}
