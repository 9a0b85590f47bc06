package com.ixsadex.apollo.graphs;

import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.utils.GraphUtils;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Graph;
import com.tinkerpop.blueprints.Vertex;
import com.tinkerpop.blueprints.impls.tg.TinkerGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An in-memory graph of entities (queries, documents, users...). Each entity is a vertex whose
 * properties are the entity's fields; a field named "out_..." that lists entity ids makes edges
 * (labelled with the field name) to those entities. After the edges are built, every vertex gets
 * the ids of its neighbours in OUT_IDS_FIELD and IN_IDS_FIELD, so the graph can be stored in Solr
 * without its edges.
 */
public class EntityGraph {
  public static final String OUT_IDS_FIELD = FieldUtils.OUT_PREFIX + "ids_ss";
  public static final String IN_IDS_FIELD = FieldUtils.IN_PREFIX + "ids_ss";
  public static final String TYPE_PROPERTY = "type";
  public static final String FREQUENCY_PROPERTY = "frequency";

  private final TinkerGraph graph = new TinkerGraph();
  private final Map<String, EntityFrequency> vertexTypes = new HashMap<>();

  public Graph getGraph() {
    return graph;
  }

  /** Number of vertices per vertex type. */
  public Map<String, EntityFrequency> getVertexTypes() {
    return vertexTypes;
  }

  /** Adds (or updates) the vertex of an entity with the entity's non-null fields. */
  public Vertex recordVertex(String id, String vertexType, Map<String, Object> properties) {
    Vertex vertex = graph.getVertex(id);
    if (vertex == null) {
      vertex = graph.addVertex(id);
    }
    for (Map.Entry<String, Object> property : properties.entrySet()) {
      if (property.getValue() != null && !"id".equals(property.getKey())) {
        vertex.setProperty(property.getKey(), property.getValue());
      }
    }
    vertex.setProperty(TYPE_PROPERTY, vertexType);
    return vertex;
  }

  /**
   * Builds the edges from the "out_" fields (repeated targets raise the edge's frequency), then
   * records each vertex's neighbour ids in OUT_IDS_FIELD and IN_IDS_FIELD.
   */
  public void storeEdgeDetailsInVertices() {
    for (Vertex vertex : new ArrayList<>(toList(graph.getVertices()))) {
      for (String key : vertex.getPropertyKeys()) {
        if (!key.startsWith(FieldUtils.OUT_PREFIX) || OUT_IDS_FIELD.equals(key)) {
          continue;
        }
        Object value = vertex.getProperty(key);
        Collection<?> targets = value instanceof Collection ? (Collection<?>) value : java.util.Collections.singletonList(value);
        Map<String, Integer> counts = new HashMap<>();
        for (Object target : targets) {
          if (target != null) {
            counts.merge(target.toString(), 1, Integer::sum);
          }
        }
        for (Map.Entry<String, Integer> target : counts.entrySet()) {
          Vertex other = graph.getVertex(target.getKey());
          if (other != null && other != vertex) {
            Edge edge = graph.addEdge(null, vertex, other, key);
            edge.setProperty(FREQUENCY_PROPERTY, target.getValue());
          }
        }
      }
    }
    for (Vertex vertex : graph.getVertices()) {
      vertex.setProperty(OUT_IDS_FIELD, neighbourIds(vertex, Direction.OUT));
      vertex.setProperty(IN_IDS_FIELD, neighbourIds(vertex, Direction.IN));
    }
  }

  private static List<String> neighbourIds(Vertex vertex, Direction direction) {
    Set<String> ids = new LinkedHashSet<>();
    for (Vertex neighbour : vertex.getVertices(direction)) {
      ids.add(String.valueOf(neighbour.getId()));
    }
    return new ArrayList<>(ids);
  }

  private static <T> List<T> toList(Iterable<T> iterable) {
    List<T> list = new ArrayList<>();
    iterable.forEach(list::add);
    return list;
  }

  public void removeAllEdgesFromGraph() {
    GraphUtils.removeAllEdgesFromGraph(graph);
  }

  public void shutdown() {
    graph.shutdown();
  }
}
