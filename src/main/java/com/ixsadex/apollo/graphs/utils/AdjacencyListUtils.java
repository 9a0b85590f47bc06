package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.SolrEdge;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.graphs.SolrVertex;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the neighbours of a vertex from Solr: the ids listed in its edge fields ("out_..." or
 * "in_..." depending on the direction) are fetched as vertices.
 */
public class AdjacencyListUtils {

  private AdjacencyListUtils() {
  }

  /**
   * @param maxElementsPerField at most this many ids are taken from each edge field (all when
   *                            not positive)
   * @param labels              edge fields to follow; null or empty for all
   */
  public static List<Vertex> getAdjacencyList(Vertex vertex, String collection, SolrStore solrStore, Direction direction,
                                              int maxElementsPerField, Set<String> labels) throws RESTError {
    Set<String> ids = new LinkedHashSet<>();
    for (String key : vertex.getPropertyKeys()) {
      if (!SolrEdge.validEdgeField(key, direction, labels)) {
        continue;
      }
      Object value = vertex.getProperty(key);
      if (!(value instanceof Collection)) {
        continue;
      }
      int taken = 0;
      for (Object id : (Collection<?>) value) {
        if (maxElementsPerField > 0 && taken >= maxElementsPerField) {
          break;
        }
        if (id != null) {
          ids.add(id.toString());
          taken++;
        }
      }
    }
    List<Vertex> vertices = new ArrayList<>();
    if (ids.isEmpty()) {
      return vertices;
    }
    for (Element element : solrStore.getItemsByID(collection, new ArrayList<>(ids), "generic")) {
      vertices.add(SolrVertex.getVertexFromElement(element));
    }
    return vertices;
  }
}
