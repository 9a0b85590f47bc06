/*
 * Converts between JSON or XML input, property maps and graph elements. JSON streams are read by
 * one shared ObjectMapper into lists or maps of property maps, and each property map becomes a
 * SolrVertex through getElementFromMap. In the other direction, vertices are flattened into
 * property maps, which getMapFromJSONList can then index by one key field. XML files become either
 * an org.json JSONObject or, through a Woodstox-backed XmlMapper, a Map. Writing uses a separate,
 * indenting mapper.
 */
package com.ixsadex.apollo.common.util;

import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;

import org.json.JSONObject;
import org.json.XML;

public class JSONUtils {

    /**
     * Shared by the read methods; writeObjectToJSONFile builds its own mapper instead.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    private JSONUtils() {
    }

    public static List<Map<String, Object>> getJSONListFromStream(InputStream inStream) throws Exception {
        // The stream must hold a top-level JSON array of objects; other shapes make Jackson throw.
        return mapper.readValue(inStream, new TypeReference<List<Map<String, Object>>>(){});
    }

    public static List<Map<String, Object>> getJSONListFromVertices(List<Vertex> vertices) {
        List<Map<String, Object>> jsonList = new ArrayList<>();
        for (Vertex vertex : vertices) {
            // Only property keys are copied, so the vertex ID appears only if it is also stored as
            // a property.
            Map<String, Object> fields = new HashMap<String, Object>();
            Set<String> keys = vertex.getPropertyKeys();
            for (String key : keys) {
                fields.put(key, vertex.getProperty(key));
            }
            jsonList.add(fields);
        }
        return jsonList;
    }

    public static Map<String, Map<String, Object>> getMapFromJSONList(List<Map<String, Object>> jsonList,
                                                                      String keyField) {
        Map<String, Map<String, Object>> jsonMap = new HashMap<>();
        for (Map<String, Object> jsonObject : jsonList) {
            // The key value is cast to String, so a non-string key field throws
            // ClassCastException. Missing or empty keys are reported on standard output and the
            // object is dropped; a repeated key keeps the last object seen.
            String keyFieldValue = (String) jsonObject.get(keyField);
            if (null == keyFieldValue || keyFieldValue.equals("")) {
                System.out.println("JSON object is missing required key field: " + keyField + " Object: " + jsonObject);
            } else {
                jsonMap.put(keyFieldValue, jsonObject);
            }
        }
        return jsonMap;
    }

    public static Map<String, Map<String, Object>> getMapFromVertexList(List<Vertex> vertices, String keyField) {
        List<Map<String, Object>> jsonList = JSONUtils.getJSONListFromVertices(vertices);
        return getMapFromJSONList(jsonList, keyField);
    }

    public static Map<String, List<Element>> getElementsMapFromJSONFile(InputStream inStream) throws Exception {
        Map<String, List<Element>> elementsMap = new HashMap<>();
        // Expects a top-level object whose values are arrays of objects: {"users": [{...}, {...}]}
        // yields key "users" with two elements in array order.
        Map<String, List<Map<String, Object>>> map =
            mapper.readValue(inStream, new TypeReference<Map<String, List<Map<String, Object>>>>(){});
        for (Map.Entry<String, List<Map<String, Object>>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<Map<String, Object>> jsonList = entry.getValue();
            List<Element> elements = new ArrayList<>();
            for (Map<String, Object> jsonDocument : jsonList) {
                elements.add(JSONUtils.getElementFromMap(jsonDocument));
            }
            elementsMap.put(key, elements);
        }
        return elementsMap;
    }

    public static List<Element> getElementsFromStream(InputStream inStream) throws Exception {
        List<Element> elements = new ArrayList<>();
        List<Map<String, Object>> jsonList = getJSONListFromStream(inStream);
        for (Map<String, Object> jsonDocument : jsonList) {
            elements.add(JSONUtils.getElementFromMap(jsonDocument));
        }
        return elements;
    }

    public static Element getElementFromMap(Map<String, Object> propertiesMap) {
        String elementID = SolrElement.getElementID(propertiesMap);
        // The ID is derived by SolrElement.getElementID from the same property map the vertex
        // receives.
        Element element = new SolrVertex(propertiesMap, elementID);
        return element;
    }

    public static JSONObject getJSONObjectFromXML(File xmlFile) throws IOException {
        // Bytes are decoded with the platform default charset, regardless of any encoding the XML
        // declares.
        String xml = new String(Files.readAllBytes(Paths.get(xmlFile.getCanonicalPath())), Charset.defaultCharset());
        return XML.toJSONObject(xml);
    }

    public static Map<String,Object> getMapFromXML(File xmlFile) throws IOException {
        WstxInputFactory inputFactory = new WstxInputFactory();
        // external entities in the parsed file are not resolved
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XmlMapper xmlMapper = new XmlMapper(inputFactory, new WstxOutputFactory());
        return xmlMapper.readValue(xmlFile, Map.class);
    }

    public static void writeObjectToJSONFile(Object object, String outputFilename) {
        // Any failure, such as an unwritable path, is printed and swallowed, so the caller gets no
        // signal that nothing was written.
        try {
            ObjectMapper mapper = new ObjectMapper();
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
            mapper.writeValue(new File(outputFilename), object);
        } catch (Exception exception) {
            System.out.println(exception);
        }
    }
}
