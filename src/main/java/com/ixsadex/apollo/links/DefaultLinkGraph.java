/*
 * Serves link queries over an undirected graph of resources. Most results pass through
 * normalizeTo, which turns a link around when the starting resource is its object. Transitive
 * queries use breadth-first walks or JGraphT's k-shortest-paths search between two vertices. The
 * filteredGraph variants rebuild a new simple graph from getAllLinks minus excluded resources or
 * link types. subGraph instead wraps an induced subgraph of this graph.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.GraphPath;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.alg.shortestpath.KShortestPaths;
import org.jgrapht.graph.SimpleGraph;
import org.jgrapht.graph.UndirectedSubgraph;
import org.jgrapht.traverse.BreadthFirstIterator;

/**
 * Default implementation of Link graph
 */
public class DefaultLinkGraph implements LinkGraph {

  private final UndirectedGraph<FusionResource, LinkEdge> graph;

  public DefaultLinkGraph(UndirectedGraph<FusionResource, LinkEdge> graph) {
    this.graph = graph;
  }


  @Override
  public Stream<Link> getLinksBetween(FusionResource source, FusionResource target, boolean transitive) {
    if (!graph.containsVertex(source) || !graph.containsVertex(target)) {
      return Stream.empty();
    }
    if (transitive) {
      // return a transitive link
      KShortestPaths<FusionResource, LinkEdge> shortestPathAlg = new KShortestPaths<>(graph, 1);
      // With k set to 1 only the single shortest path is returned, and its links keep their stored
      // orientation because no normalizeTo is applied here.
      List<GraphPath<FusionResource, LinkEdge>> paths = shortestPathAlg.getPaths(source, target);
      if (paths.size() > 0) {
        return paths.get(0).getEdgeList().stream().map(LinkEdge::asLink);
      } else {
        return Stream.empty();
      }
    } else {
      // if direct, just return link
      return graph.getAllEdges(source, target).stream().map(LinkEdge::asLink).map(normalizeTo(source));
    }
  }

  @Override
  public Collection<Stream<Link>> getAllPathsBetween(FusionResource source, FusionResource target) {
    if (!graph.containsVertex(source) || !graph.containsVertex(target)) {
      return Collections.emptyList();
    } else {
      // Compute up to 20 shortest paths
      KShortestPaths<FusionResource, LinkEdge> shortestPathAlg = new KShortestPaths<>(graph, 20);
      List<GraphPath<FusionResource, LinkEdge>> paths = shortestPathAlg.getPaths(source, target);

      // normalizeTo(source) only turns links whose object is source, so edges deeper in a path
      // keep their stored direction.
      return paths.stream()
        .map(path -> path.getEdgeList().stream().map(LinkEdge::asLink).map(normalizeTo(source)))
        .collect(Collectors.toList());
    }
  }


  @Override
  public Stream<Link> getLinksOf(FusionResource start, boolean transitive) {
    if (!graph.containsVertex(start)) {
      return Stream.empty();
    }
    if (transitive) {
      // Collects every vertex connected to start, so the subgraph holds the whole connected
      // component and all of its links.
      Set<FusionResource> vertexList = Sets.newHashSet(new BreadthFirstIterator<>(graph, start));
      UndirectedSubgraph<FusionResource, LinkEdge> subgraph = new UndirectedSubgraph<>(graph, vertexList);
      return subgraph.edgeSet().stream().map(LinkEdge::asLink).map(normalizeTo(start));
    } else {
      return graph.edgesOf(start).stream().map(LinkEdge::asLink).map(normalizeTo(start));
    }
  }

  @Override
  public LinkGraph filteredGraph(FusionResource... excludeResources) {
    // Vertices are added only through surviving links, so a resource left with no links disappears
    // from the filtered graph. SimpleGraph keeps at most one edge per pair of resources.
    UndirectedGraph<FusionResource, LinkEdge> newGraph = new SimpleGraph<>(LinkEdge.class);

    Set<FusionResource> excludedResourceSet = Sets.newHashSet(excludeResources);

    this.getAllLinks().forEach(link -> {
      // A link is dropped when either end is excluded. For example, excluding B removes both A–B
      // and B–C.
      if (!(excludedResourceSet.contains(link.getSubject()) || excludedResourceSet.contains(link.getObject()))) {
        newGraph.addVertex(link.getSubject());
        newGraph.addVertex(link.getObject());
        newGraph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
      }
    });

    return new DefaultLinkGraph(newGraph);
  }

  @Override
  public LinkGraph subGraph(Set<FusionResource> includeResources) {
    // Keeps only the included vertices and the edges whose two ends are both included.
    return new DefaultLinkGraph(new UndirectedSubgraph<>(graph, includeResources));
  }

  @Override
  public LinkGraph filteredGraph(LinkType... excludeTypes) {
    UndirectedGraph<FusionResource, LinkEdge> newGraph = new SimpleGraph<>(LinkEdge.class);

    Set<LinkType> excludedTypeSet = Sets.newHashSet(excludeTypes);

    this.getAllLinks().forEach(link -> {
      // Only the link type is tested here; both ends of every kept link are added as vertices.
      if (!(excludedTypeSet.contains(link.getLinkType()))) {
        newGraph.addVertex(link.getSubject());
        newGraph.addVertex(link.getObject());
        newGraph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
      }
    });

    return new DefaultLinkGraph(newGraph);
  }

  @Override
  public Stream<Link> getAllLinks() {
    return graph.edgeSet().stream().map(LinkEdge::asLink);
  }


  /**
   * For resource A, a link whose object is A is replaced by link.reverse(). Links where A is the
   * subject, or where A does not appear, pass through unchanged.
   */
  static Function<Link, Link> normalizeTo(FusionResource resource) {
    return link -> {
      if (link.getObject().equals(resource)) {
        return link.reverse();
      } else {
        return link;
      }
    };
  }
}
