package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.DirectedLinkGraph;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;

public class InContextListStrategy<E extends Entity> implements ListFunction.PostList<E> {

    private final Supplier<MultivaluedMap<String, String>> queryParamSupplier;
    private final LinkManager linkManager;
    private DirectedLinkGraph graph;

    public InContextListStrategy(Supplier<MultivaluedMap<String, String>> queryParamSupplier, LinkManager linkManager) {
        this.queryParamSupplier = queryParamSupplier;
        this.linkManager = linkManager;
    }

    @Override
    public boolean test(E e) {
        return test(FusionResource.of(e));
    }



    /**
     * Returns true to keep the resource. With no "context" parameter, everything is kept and the
     * graph is never built.
     */
    public boolean test(FusionResource resource) {
        List<String> contexts = queryParamSupplier.get().getOrDefault("context", Collections.emptyList());
        if (contexts.size() == 0) {
            return true;
        }

        // The graph is built once per instance and reused for every later entity tested.
        if (graph == null) {
            graph = linkManager.newLinkStreamBuilder()
                    .setBypassCache(false)
                    .buildDirectedGraph();
        }

        // Example: context values c1 and c2 where c2 parses to a NULL type. The filtered set has
        // size 1, which is less than 2, so the branch below runs. It also runs when every value
        // has a NULL type: 0 < n.
        Set<FusionResource> contextResources = contexts.stream()
                .map(FusionResource::fromString)
                .collect(Collectors.toSet());

        // split the contexts into defined and null resource types so we can manage the case in which we have a list of context, some valid and some invalid
        Set<FusionResource> filteredContextResources = contextResources.stream()
                .filter(res -> res.getType() != FusionResourceType.NULL)
                .collect(Collectors.toSet());

        // check if the contexts are partially not valid
        // we check for the sizes instead of just checking for non empty filtered set because in that case we would have had a filtered set empty also when we
        // have a list of context to consider where none of the non-null context is valid, we don't want to consider that case: c1,c2,c3 although those are all non
        // valid context
        boolean partiallyNotValidContext = filteredContextResources.size() < contextResources.size();
        // The set of all apps is recomputed for every resource tested in this branch, scanning
        // every resource in the graph.
        if (partiallyNotValidContext) {
            // here we have a list of context in which we have at least a partially not valid context
            // if the resource has as contexts all the applications in the context space than the user can consider it even if it asks for context(s) not valid
            // In this case if we have a list of context that partially contains invalid context we want to return it already, otherwise the invalid context not
            // returned by the previous branches will be considered later on with the approach "a resource is returned if at least one of its context is in the list
            // to consider" and that approach is right in general, but not when we have a mix of valid context for which we want to return them and not valid one
            // for which we just want to ignore them
            Set<FusionResource> allApps = graph.getAllResources()
                    .filter(res -> FusionResourceType.APP == res.getType())
                    .collect(Collectors.toSet());
            //check if the resource has as contexts all the applications in the context space
            boolean belongsToContext = graph.belongsToContext(resource, allApps);
            if (!belongsToContext) {
                // here we are not interested in any specific context, it is enough that in case of partially not valid context the resource has as contexts all the
                // apps in the space, then we don't want to block in case of not valid context if the resource belongs to all the apps of the space
                return true;
            }
        }

        // we reach this point only if the filtered context are not partially not valid, or if we have a partially not valid context we don't have an object that belongs to all the applications in the context space
        return graph.belongsToContext(resource, filteredContextResources);
    }
}
