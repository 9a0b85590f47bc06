package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.EntityGraph;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared utility functions for Apollo Graph API
 */

public class GraphUtils {
    /**
     * Titles built from URLs keep at most this many trailing characters.
     */
    public final static int MAX_TITLE_LENGTH = 50;

    /**
     * Private constructor - not allowed instantiation
     */
    private GraphUtils() {
    }

    /**
     * Adds a source list of vertices to the target list
     *
     * @param targetList Target list of vertices
     * @param sourceList Source list of vertices
     */
    public static void addAllToVertexList(List<Vertex> targetList, List<Vertex> sourceList) {
        // Null on either side makes this a no-op.
        if ((null != targetList) && (null != sourceList)) {
            targetList.addAll(sourceList);
        }
    }

    /**
     * Returns the type of a vertex based on the input string
     *
     * @param input Input string specifying a field or a type
     * @return Type of the vertex
     */
    public static String getVertexType(String input) {
        String vertexType;
        // Examples by raw type from FieldUtils: "user" gives "user_id_s", "user_id" gives
        // "user_id_s", "query" gives "query_s", "click" or "docId" give "doc_id_s", "id" gives
        // "generic_s", and "url" gives "". A null input throws NullPointerException.
        if (input.equals("generic")) {
            vertexType = input;
        } else {
            String rawType = FieldUtils.getTypeFromField(input);
            if (rawType.equals("id")) {
                vertexType = "generic";
            } else {
                //Capture IDs of the main vertex types (e.g. user_id)
                if (rawType.equals("url")) {
                    // URL types have no vertex type; click -> docId entity type
                    vertexType = "";
                }
                else if (rawType.equals("click") ||
                        rawType.equals("docId")) {
                    vertexType = "doc_id";
                } else if (rawType.endsWith("_id") || rawType.equals("query")) {
                    vertexType = rawType;
                } else {
                    vertexType = rawType + "_id";
                }
            }
        }
        // An empty type stays empty so callers can reject it, and "_s" is appended only once.
        if (!vertexType.equals("") && !vertexType.endsWith("_s")) {
            vertexType += "_s";
        }
        return vertexType;
    }

    /**
     * Returns an EntityFrequency set from the vertex's property. If not available, it creates and sets the EntityFrequency
     * property and returns the EntityFrequency
     *
     * @param vertex   Vertex
     * @param property Property to fetch
     * @return Set of EntityFrequency details
     */
    @SuppressWarnings("unchecked")
    public static Set<EntityFrequency> getEntityFrequencySet(Vertex vertex, String property) {
        Set<EntityFrequency> entityFrequencySet = null;
        Object object = vertex.getProperty(property);

        // A property holding anything other than a Set is replaced by a new empty set; the element
        // types of an existing Set are not checked.
        if (object != null && object instanceof Set) {
            entityFrequencySet = (Set<EntityFrequency>) object;
        }
        if (null == entityFrequencySet) {
            entityFrequencySet = new HashSet<EntityFrequency>();
            vertex.setProperty(property, entityFrequencySet);
        }
        return entityFrequencySet;
    }

    /**
     * Returns the total number of degrees for Apollo Graph's degree count
     * Similar to a method in Tinkerpop Core Vertex's getDegree function, but pulling out weights
     *
     * @param vertex    Vertex
     * @param direction Direction
     * @return Sum of the edge frequencies
     */
    public static int getDegreeCount(Vertex vertex, Direction direction) {
        Iterable<Edge> edges = vertex.getEdges(direction);

        int degree = 0;
        for (Edge edge : edges) {
            // Degree is the sum of edge frequencies, not the edge count: two edges with
            // frequencies 3 and 4 give 7. An edge without an Integer "frequency" throws on the
            // cast or the unboxing.
            int frequency = (Integer) edge.getProperty("frequency");
            degree += frequency;
        }
        return degree;
    }

    /**
     * Deletes all edges from the input graph
     *
     * @param graph Input Graph
     */
    public static void removeAllEdgesFromGraph(Graph graph) {
        for (Edge edge : graph.getEdges()) {
            graph.removeEdge(edge);
        }
    }

    /**
     * Adds details of the vertex to the set of vertices in the EntityGraph
     *
     * @param entityGraph EntityGraph to update
     * @param vertexType  Vertex type
     */
    public static void updateVertexTypeCounts(EntityGraph entityGraph, String vertexType) {
        Map<String, EntityFrequency> vertexTypes = entityGraph.getVertexTypes();
        // The first sighting of a type stores a count of 1; later ones increment it in the graph's
        // own map.
        if (vertexTypes.containsKey(vertexType)) {
            vertexTypes.get(vertexType).incrementAndGet();
        } else {
            vertexTypes.put(vertexType, new EntityFrequency(vertexType, 1, ""));
        }
    }

    /**
     * Retrieves vertices from Solr for the specified vertexIDs
     *
     * @param collection Collection
     * @param vertexIDs  Vertex IDs
     * @param vertexType Type of the vertices
     * @param solrStore  Solr Store
     * @return List of traversed vertices
     */
    public static List<Vertex> getVerticesFromSolr(String collection, List<String> vertexIDs, String vertexType, SolrStore solrStore) {
        List<Vertex> vertices = new ArrayList<>();
        try {
            // Result order is whatever getItemsByID returns, not necessarily the order of
            // vertexIDs.
            List<Element> results = solrStore.getItemsByID(collection, vertexIDs, vertexType);
            for (Element result : results) {
                vertices.add(SolrVertex.getVertexFromElement(result));
            }
            return vertices;
        } catch (RESTError restError) {
            // RESTError is rethrown unchecked, so this method declares no checked exception.
            throw new RuntimeException(restError);
        }
    }
}
