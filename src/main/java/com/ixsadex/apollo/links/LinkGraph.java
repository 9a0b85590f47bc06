package com.ixsadex.apollo.links;

import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Undirected view of links: a link can be followed from either end.
 */
public interface LinkGraph {

  /** Direct links between two resources or, with transitive, the links of a shortest path. */
  Stream<Link> getLinksBetween(FusionResource source, FusionResource target, boolean transitive);

  /** Several paths between two resources, each a stream of links starting at source. */
  Collection<Stream<Link>> getAllPathsBetween(FusionResource source, FusionResource target);

  /** Links of a resource or, with transitive, all links reachable from it. */
  Stream<Link> getLinksOf(FusionResource start, boolean transitive);

  /** A copy without the links that touch the given resources. */
  LinkGraph filteredGraph(FusionResource... excludeResources);

  /** A copy without the links of the given types. */
  LinkGraph filteredGraph(LinkType... excludeTypes);

  /** The graph restricted to the given resources. */
  LinkGraph subGraph(Set<FusionResource> includeResources);

  Stream<Link> getAllLinks();
}
