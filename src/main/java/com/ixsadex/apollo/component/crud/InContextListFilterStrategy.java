/*
 * Narrows a list to the entities that the link graph's filterByContext keeps for the resources
 * named by the request's "context" query values. When there is no context value, every input id is
 * kept and no graph is built.
 */
package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.DirectedLinkGraph;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

public class InContextListFilterStrategy<E extends Entity> implements ListFunction.ListFilter<E> {
    private final Supplier<MultivaluedMap<String, String>> queryParamSupplier;
    private final LinkManager linkManager;
    /**
     * Built on the first call that has a context value, then reused for later calls on this
     * instance.
     */
    private DirectedLinkGraph graph;

    public InContextListFilterStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        this.queryParamSupplier = queryParamSupplier;
        this.linkManager = linkManager;
    }

    @Override
    public Set<String> filterList(Set<FusionResource> resources) {
        // Example: ?context=a&context=b yields two strings, and each is parsed with
        // FusionResource.fromString further down.
        List<String> contexts = queryParamSupplier.get().getOrDefault("context", Collections.emptyList());
        if (contexts.size() == 0) {
            return resources.stream()
                    .map(FusionResource::getId)
                    .collect(Collectors.toSet());
        }

        Set<FusionResource> resourcesSet = resources.stream()
                .collect(Collectors.toSet());

        if (graph == null) {
            // setBypassCache(false) makes the graph read through the link cache rather than
            // bypassing it.
            graph = linkManager.newLinkStreamBuilder()
                    .setBypassCache(false)
                    .buildDirectedGraph();
        }

        Set<FusionResource> contextResources = contexts.stream()
                .map(FusionResource::fromString)
                .collect(Collectors.toSet());

        return graph.filterByContext(resourcesSet, contextResources)
                .stream()
                .map(FusionResource::getId)
                .collect(Collectors.toSet());
    }

    /**
     * Entities are matched back by id alone, so input order and any duplicates are kept.
     */
    @Override
    public List<E> filterList(List<E> list) {
        Set<String> result = filterList(list.stream().map(FusionResource::of).collect(Collectors.toSet()));
        return list.stream()
                .filter(e -> result.contains(e.getId()))
                .collect(Collectors.toList());
    }
}
