/*
 * Presents a property map with an ID as a Blueprints vertex whose edges are read from its own
 * properties. getEdges scans the property keys that SolrEdge.validEdgeField accepts, reading each
 * value as a list of target IDs, and getVertices walks those edges. query and remove throw
 * UnsupportedOperationException. Static helpers rebuild a vertex from a SolrElement and pick a
 * record ID for a vertex.
 */
package com.ixsadex.apollo.graphs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.VertexQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SolrVertex extends SolrElement implements Vertex {

    /**
     * Used by Jackson to rebuild a vertex from JSON with "properties" and "id" keys.
     */
    @JsonCreator
    public SolrVertex(@JsonProperty("properties") Map<String, Object> properties,
                      @JsonProperty("id") String id) {
        super(properties, id);
    }

    public SolrVertex(String id) {
        super(new HashMap<String, Object>(), id);
    }

    public SolrVertex() {
        super(new HashMap<String, Object>(),
              UUID.randomUUID().toString());
    }

    public Iterable<Edge> getEdges(final Direction direction,
                                   final String... labels) {
        List<Edge> edges = new ArrayList<>();
        Set<String> labelSet = new HashSet<>(Arrays.asList(labels));
        Vertex targetVertex;
        for (String key : getPropertyKeys()) {
            Edge edge;
            // The value of each accepted key is cast to a list of IDs. Each ID becomes a new
            // SolrVertex holding only that ID and no properties, and the key becomes the edge
            // label.
            if (SolrEdge.validEdgeField(key, direction, labelSet)) {
                List<String> targetVertexIDs =
                    (List<String>) getProperty(key);
                for (String targetVertexID : targetVertexIDs) {
                    targetVertex = new SolrVertex(targetVertexID);
                    edge = new SolrEdge(this, targetVertex, key);
                    edges.add(edge);
                }
            }
        }
        return edges;
    }

    public Iterable<Vertex> getVertices(final Direction direction,
                                        final String... labels) {
        List<Vertex> adjacentVertices = new ArrayList<>();
        Iterable<Edge> edges = getEdges(direction, labels);
        for (final Edge edge : edges) {
            // One vertex is added per edge, so a target reached through two edge fields appears
            // twice.
            adjacentVertices.add(edge.getVertex(direction));
        }
        return adjacentVertices;
    }

    public Edge addEdge(String label, Vertex inVertex) {
        return null;
    }

    public VertexQuery query() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    public static SolrVertex getVertexFromElement(Element element) {
        if (element != null) {
            // An Element that is not a SolrElement throws ClassCastException. The ID is recomputed
            // from the properties rather than read from the element.
            SolrElement solrElement = (SolrElement) element;
            Map<String, Object> properties = solrElement.getProperties();
            String elementID = SolrElement.getElementID(properties);
            return new SolrVertex(properties, elementID);
        } else {
            return null;
        }
    }

    public static String getVertexRecordID(Vertex vertex) {
        // Falls back from "id" to "entity_id_s" and then to the vertex ID, skipping null or empty
        // values: an empty "id" with entity_id_s "e1" gives "e1". Each value must be a String or
        // the cast throws.
        String id = (String) vertex.getProperty("id");
        if (null == id || id.isEmpty()) {
            id = (String) vertex.getProperty("entity_id_s");
            if (null == id || id.isEmpty()) {
                id = (String) vertex.getId();
            }
        }
        return id;
    }

    public static List<String> getVertexRecordIDs(Iterable<Vertex> vertices) {
        List<String> IDs = new ArrayList<>();
        for (Vertex vertex : vertices) {
            IDs.add(getVertexRecordID(vertex));
        }
        return IDs;
    }

}
