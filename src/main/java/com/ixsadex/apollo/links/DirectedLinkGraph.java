package com.ixsadex.apollo.links;

import com.ixsadex.apollo.names.FusionResource;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Directed view of links, where edges lead from a context (app, group, collection...) to what it
 * contains.
 */
public interface DirectedLinkGraph {

  /** Outgoing links of a resource or, with transitive, every link reachable from it. */
  Stream<Link> getLinksOf(FusionResource start, boolean transitive);

  /** Links that end at a resource. */
  Stream<Link> getIncomingLinksOf(FusionResource start);

  Stream<FusionResource> getAllResources();

  /** True when a path leads from one of the contexts to the resource. */
  boolean belongsToContext(FusionResource resource, Set<FusionResource> contexts);

  /** The resources reachable from at least one of the contexts. */
  Set<FusionResource> filterByContext(Set<FusionResource> resources, Set<FusionResource> contexts);

  /** Each reachable resource to the contexts it is reached from. */
  Map<FusionResource, Set<FusionResource>> findContexts(Set<FusionResource> contexts, Set<FusionResource> resources);
}
