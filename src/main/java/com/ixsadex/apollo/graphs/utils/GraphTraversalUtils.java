package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.SolrStore;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for custom tinkerpop traversals, implemented using Index Adjacency Lists
 */
public class GraphTraversalUtils {
    public static final int DEFAULT_MAX_ELEMENTS_PER_FIELD = 5;

    /**
     * Private constructor - not allowed instantiation
     */
    private GraphTraversalUtils() {
    }

    /**
     * Returns a list of traversed vertices for a particular relationship (query-doc or doc-query)
     *
     * Only 1 level of traversal will occur
     *
     * @param sourceField Source field in vertices
     * @param vertexIDs List of IDs of vertices to retrieve neighbours for
     * @param collection Solr collection
     * @param solrStore Solr store
     * @return List of traversed vertices for a particular relationship (query-doc or doc-query)
     * @throws RESTError
     */
    public static List<Vertex> getLinkedVertices(String sourceField, List<String> vertexIDs, String collection,
        SolrStore solrStore) throws RESTError {
        // The "queries" check is case-sensitive and wins over the case-insensitive "docId" check;
        // any other field keeps "generic".
        String entityType = "generic";

        if (sourceField.contains("queries")) {
            entityType = "query";
        } else if (sourceField.toLowerCase().contains("docId".toLowerCase())) {
            entityType = "docId";
        }
        return GraphUtils.getVerticesFromSolr(collection, vertexIDs, entityType, solrStore);
    }

    /**
     * Returns neighbourhood graph of the vertex specified by a BFS traversal of vertices connected to the source vertex
     * (Index adjacency list implementation)
     *
     * @param source Source vertex
     * @param collection Solr collection
     * @param solrStore Solr store
     * @param direction Direction (IN/OUT)
     * @param maxLinkDistance User-specified maximum link distance
     * @param maxElementsPerField User-specified maximum elements per adjacency list field
     *
     *
     * @return Neighbourhood graph of the vertex specified as a list of vertices in BFS order
     * @throws RESTError
     */
    public static List<Vertex> getNeighbourhoodGraph(Vertex source, String collection, SolrStore solrStore,
            Direction direction, int maxLinkDistance, int maxElementsPerField) throws RESTError {
        List<Vertex> connectedVertices = new ArrayList<>();

        List<List<Vertex>> adjacencyLists = new ArrayList<>();
        List<Vertex> adjacencyList = new ArrayList<Vertex>();
        Set<String> visited = new HashSet<String>();

        //Index "distanceFromStart" in adjacency lists holds the vertices at that distance
        int distanceFromStart = 0;
        // queue size
        int frontierSize = 0;

        //Add the source vertex
        adjacencyList.add(source);
        // Index 0 holds only the source vertex.
        adjacencyLists.add(distanceFromStart, adjacencyList);
        frontierSize += adjacencyList.size();

        // A maxLinkDistance of 0 or less means no depth limit. Otherwise lists at indexes 0 to
        // maxLinkDistance are drained. For example, with 1 the source and its neighbours are
        // returned; the neighbours are also expanded, but what they yield is never returned.
        while (frontierSize > 0 && ((maxLinkDistance <= 0) || (distanceFromStart <= maxLinkDistance))) {
            adjacencyList = adjacencyLists.get(distanceFromStart);
            // frontierSize counts vertices queued in all lists and not yet dequeued; the loop ends
            // when it reaches 0.
            frontierSize -= adjacencyList.size();

            while (adjacencyList.size() > 0) {
                Vertex vertex = adjacencyList.remove(0);
                // Vertex IDs must be Strings; any other ID type throws ClassCastException.
                String vertexId = (String) vertex.getId();
                // A vertex queued more than once is returned only once, in order of first dequeue,
                // but it is expanded each time it is dequeued.
                if (! visited.contains(vertexId)) {
                    connectedVertices.add(vertex);
                }
                visited.add(vertexId);

                //Expand the node
                List<Vertex> candidates =
                        AdjacencyListUtils.getAdjacencyList(vertex, collection, solrStore, direction, maxElementsPerField, null);

                //Get unseen adjacent candidates which have not been traversed before and add them to new list
                //Add the new list to the adjacencyLists list
                List<Vertex> unSeenList = new ArrayList<>();
                for (int i = 0; i < candidates.size(); i++) {
                    Vertex adjacentVertex = candidates.get(i);
                    String adjacentVertexId = (String) adjacentVertex.getId();
                    // Only the visited set is checked, so a vertex may sit in several queued lists
                    // at once.
                    if (!visited.contains(adjacentVertexId)) {
                        unSeenList.add(adjacentVertex);
                    }
                }
                //Make sure that unSeenList has a non-zero size
                if (unSeenList.size() > 0) {
                    // All vertices of one depth share one list: join the list already at the next
                    // index, or add it there if none exists yet.
                    if (adjacencyLists.size() > distanceFromStart + 1) {
                        adjacencyLists.get(distanceFromStart + 1).addAll(unSeenList);
                    } else {
                        adjacencyLists.add(distanceFromStart + 1, unSeenList);
                    }
                    frontierSize += unSeenList.size();
                }
            }
            distanceFromStart++;
        }
        return connectedVertices;
    }
}
