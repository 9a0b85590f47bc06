/*
 * Answers reachability questions over a directed graph of resources whose edges are links. Each
 * query first checks that the given resources are vertices and returns an empty result otherwise.
 * Single-vertex queries read incoming or outgoing edges, or use a breadth-first walk. The context
 * queries enumerate every simple directed path from context vertices to resource vertices with
 * JGraphT's AllDirectedPaths. They then derive a yes/no answer, the reachable resources, or a map
 * from each resource to the contexts that reach it.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.Sets;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jgrapht.DirectedGraph;
import org.jgrapht.GraphPath;
import org.jgrapht.alg.shortestpath.AllDirectedPaths;
import org.jgrapht.graph.DirectedSubgraph;
import org.jgrapht.traverse.BreadthFirstIterator;

public class DefaultDirectedLinkGraph implements DirectedLinkGraph {

  private final DirectedGraph<FusionResource, LinkEdge> graph;

  public DefaultDirectedLinkGraph(DirectedGraph<FusionResource, LinkEdge> graph) {
    this.graph = graph;
  }


  @Override
  public Stream<Link> getLinksOf(FusionResource start, boolean transitive) {
    if (!graph.containsVertex(start)) {
      return Stream.empty();
    }
    if (transitive) {
      // recursively return any downstream link
      Set<FusionResource> vertexList = Sets.newHashSet(new BreadthFirstIterator<>(graph, start));
      DirectedSubgraph<FusionResource, LinkEdge> subgraph = new DirectedSubgraph<>(graph, vertexList);
      return subgraph.edgeSet().stream().map(LinkEdge::asLink);
    } else {
      // just return links that start with this context
      return graph.outgoingEdgesOf(start).stream().map(LinkEdge::asLink);
    }
  }


  @Override
  public Stream<Link> getIncomingLinksOf(FusionResource start) {
    if (!graph.containsVertex(start)) {
      return Stream.empty();
    }
    return graph.incomingEdgesOf(start).stream().map(LinkEdge::asLink);
  }

  @Override
  public Stream<FusionResource> getAllResources() {
    return graph.vertexSet().stream();
  }


  // check if resource belongs to context, one way or another
  @Override
  public boolean belongsToContext(FusionResource resource, Set<FusionResource> contexts) {
    if (! graph.vertexSet().contains(resource)) {
      return false;
    }

    // Only contexts that are vertices can start a path, and an empty intersection means no path
    // can exist.
    Set<FusionResource> inGraphContexts = Sets.intersection(contexts, graph.vertexSet());
    if (inGraphContexts.isEmpty()) {
      return false;
    }

    AllDirectedPaths allDirectedPaths = new AllDirectedPaths(graph);
    // Passing true requests simple paths only, and the null length bound lets paths be any length.
    // The result is therefore true when any context reaches the resource through any chain of
    // links.
    List<GraphPath<FusionResource, LinkEdge>> graphPaths = allDirectedPaths.getAllPaths(inGraphContexts, Collections.singleton(resource), true, null);

    return !graphPaths.isEmpty();
  }

  @Override
  public Set<FusionResource> filterByContext(Set<FusionResource> resources, Set<FusionResource> contexts) {
    Set<FusionResource> inGraphResources = Sets.intersection(resources, graph.vertexSet());
    if (inGraphResources.isEmpty()) {
      return Collections.emptySet();
    }

    // make sure the contexts are in the graph
    Set<FusionResource> inGraphContexts = Sets.intersection(contexts, graph.vertexSet());
    if (inGraphContexts.isEmpty()) {
      return Collections.emptySet();
    }

    AllDirectedPaths<FusionResource, LinkEdge> allDirectedPaths = new AllDirectedPaths(graph);

    // The end vertex of each path is a resource reachable from some context. Resources that no
    // context reaches are left out of the returned set.
    return allDirectedPaths
      .getAllPaths(inGraphContexts, inGraphResources, true, null)
      .stream()
      .map(GraphPath::getEndVertex)
      .collect(Collectors.toSet());
  }

  @Override
  public Map<FusionResource, Set<FusionResource>> findContexts(Set<FusionResource> contexts, Set<FusionResource> resources) {
    Set<FusionResource> inGraphResources = Sets.intersection(resources, graph.vertexSet());
    if (inGraphResources.isEmpty()) {
      return Collections.emptyMap();
    }

    Set<FusionResource> inGraphContexts;
    if (contexts.isEmpty()) {
      // An empty context set means every APP-type vertex in the graph is treated as a context.
      inGraphContexts = graph.vertexSet().stream().filter(fusionResource -> FusionResourceType.APP == fusionResource.getType()).collect(Collectors.toSet());
    } else {
      inGraphContexts = Sets.intersection(contexts, graph.vertexSet());
    }
    if (inGraphContexts.isEmpty()) {
      return Collections.emptyMap();
    }

    AllDirectedPaths<FusionResource, LinkEdge> allDirectedPaths = new AllDirectedPaths(graph);

    // Groups the paths by target resource and collects their start vertices. For example, paths
    // app1→x and app2→x yield x → {app1, app2}. Resources with no incoming path get no key.
    return allDirectedPaths
      .getAllPaths(inGraphContexts, inGraphResources, true, null)
      .stream()
      .collect(Collectors.groupingBy(path -> path.getEndVertex(), Collectors.mapping(path -> path.getStartVertex(), Collectors.toSet())));
  }
}
