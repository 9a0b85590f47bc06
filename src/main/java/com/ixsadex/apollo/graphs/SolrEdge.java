package com.ixsadex.apollo.graphs;

import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Edge;
import com.tinkerpop.blueprints.Vertex;

import java.util.HashMap;
import java.util.Set;

/**
 * An edge read from a vertex document: a field named "out_..." or "in_..." lists the ids of the
 * vertices the edge leads to (out) or comes from (in). The field name is the edge label.
 */
public class SolrEdge extends SolrElement implements Edge {

  private final Vertex vertex;
  private final Vertex otherVertex;
  private final String label;

  public SolrEdge(Vertex vertex, Vertex otherVertex, String label) {
    super(new HashMap<>(), vertex.getId() + "->" + label + "->" + otherVertex.getId());
    this.vertex = vertex;
    this.otherVertex = otherVertex;
    this.label = label;
  }

  /**
   * True when a field holds edges of the given direction and, when labels are given, is one of
   * them.
   */
  public static boolean validEdgeField(String fieldName, Direction direction, Set<String> labels) {
    boolean out = fieldName.startsWith(FieldUtils.OUT_PREFIX);
    boolean in = fieldName.startsWith(FieldUtils.IN_PREFIX);
    boolean directionMatches = direction == Direction.BOTH ? (out || in) : (direction == Direction.OUT ? out : in);
    return directionMatches && (labels == null || labels.isEmpty() || labels.contains(fieldName));
  }

  /**
   * The vertex reached by following this edge from the vertex whose field it is: asking in the
   * edge's own direction (or BOTH) gives the other vertex, asking in the opposite direction gives
   * the owning vertex.
   */
  @Override
  public Vertex getVertex(Direction direction) {
    if (direction == Direction.BOTH) {
      return otherVertex;
    }
    boolean edgeIsOut = label.startsWith(FieldUtils.OUT_PREFIX);
    return (direction == Direction.OUT) == edgeIsOut ? otherVertex : vertex;
  }

  @Override
  public String getLabel() {
    return label;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }
}
