package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.graphs.EntityGraph;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.util.io.graphson.GraphSONWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Map;

/**
 * Utility class for JSON Graph functionality
 */
public class GraphJSONUtils {

    /**
     * Private constructor - not allowed instantiation
     */
    private GraphJSONUtils() {
    }

    /**
     * Returns GraphSON for the specified JSON passed in
     *
     * @param jsonMap JSON map
     * @return GraphSON string
     */
    public static String getGraphSONFromJSON(Map<String, Map<String, Object>> jsonMap) {
        // Initialise graph JSON
        String graphSON = "";

        // The graph comes back with its edges already removed and shutdown already called; only
        // what remains after that is serialised.
        EntityGraph entityGraph = getEntityGraphFromJSON(jsonMap);
        Graph graph = entityGraph.getGraph();

        try (OutputStream outputStream =
                     new ByteArrayOutputStream()) {
            GraphSONWriter.outputGraph(graph, outputStream);
            // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
            graphSON = outputStream.toString();
        } catch (IOException exception) {
            // On an IOException the error is printed and an empty string is returned, never null.
            System.out.println(exception);
        }
        return graphSON;
    }

    /**
     * Returns entity graph for the JSON map passed in
     *
     * @param jsonMap JSON map
     * @return Entity graph
     */
    public static EntityGraph getEntityGraphFromJSON(Map<String, Map<String, Object>> jsonMap) {
        EntityGraph entityGraph = new EntityGraph();

        //Store the JSON list of entities into the graph
        storeJSONInGraph(jsonMap, entityGraph);
        // Runs only after storeJSONInGraph has finished, including its final
        // storeEdgeDetailsInVertices call; keep this order.
        entityGraph.removeAllEdgesFromGraph();
        // Callers still read and write out getGraph() after this shutdown.
        entityGraph.shutdown();
        return entityGraph;
    }

    /**
     * Writes JSON to a graph file in GraphSON format
     *
     * @param jsonMap       JSON map
     * @param graphJSONFile JSON graph file
     */
    public static void writeJSONToGraphFile(Map<String, Map<String, Object>> jsonMap, File graphJSONFile) {
        EntityGraph entityGraph = getEntityGraphFromJSON(jsonMap);
        writeGraphToJSONFile(entityGraph.getGraph(), graphJSONFile);
    }

    /**
     * Writes graph to JSON file
     *
     * @param graph         Input graph
     * @param graphJSONFile JSON file to write
     */
    public static void writeGraphToJSONFile(Graph graph, File graphJSONFile) {
        try (OutputStream outputStream = new FileOutputStream(graphJSONFile)) {
            GraphSONWriter.outputGraph(graph, outputStream);
        } catch (IOException exception) {
            // The failure is rethrown unchecked; anything written before it stays in the file.
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Stores JSON entities in the entity graph
     *
     * @param jsonMap     JSON map
     * @param entityGraph Entity graph
     */
    public static void storeJSONInGraph(Map<String, Map<String, Object>> jsonMap, EntityGraph entityGraph) {
        //Go through every entity, and add each field as a property in a vertex
        for (Map.Entry<String, Map<String, Object>> entry : jsonMap.entrySet()) {
            //Get the current entity
            Map<String, Object> entity = entry.getValue();
            // entity_id_s takes precedence; "id" is used only when it is null or empty. A
            // non-String value here throws ClassCastException.
            String entityID = (String) entity.get("entity_id_s");
            if (null == entityID || entityID.isEmpty()) {
                entityID = (String) entity.get("id");
            }
            String entityType = (String) entity.get("entity_type_s");

            if ((null == entityType) || (entityType.isEmpty())) {
                // After this default the type is never empty, so the warning below fires only for
                // a missing ID.
                entityType = "generic";
            }

            if ((null == entityID) || (entityID.equals("")) ||
                    ((null == entityType) || (entityType.equals("")))) {
                System.out.println("Warning: Missing ID and/or type field(s) in entity: " + entity);
            }
            else {
                // An empty vertex type, which url types produce, skips the entity with a warning.
                String vertexType = GraphUtils.getVertexType(entityType);
                if ((null != vertexType) && (!vertexType.equals(""))) {
                    //Add the entity as a graph vertex
                    entityGraph.recordVertex(entityID, vertexType, entity);
                    GraphUtils.updateVertexTypeCounts(entityGraph, vertexType);
                } else {
                    System.out.println("Warning: Unknown vertex type: " + entity);
                }
            }
        }
        // Called once, after every entity has been recorded as a vertex.
        entityGraph.storeEdgeDetailsInVertices();
    }
}
