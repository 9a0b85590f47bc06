/*
 * Answers link queries by loading every link from a LinkManager into an in-memory jgrapht
 * multigraph and asking a graph wrapper for matching links. Callers chain setters, then call
 * build, which treats a null or "*" subject or object as any and parses set ones with
 * FusionResource.fromString. Undirected mode handles all four subject/object combinations;
 * directed mode first filters RelatesTo links, reorients some links, and supports only a set
 * subject with a wildcard object. Each build call rebuilds the graph, so only the builder's
 * settings persist between calls.
 */
package com.ixsadex.apollo.links;

import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.jgrapht.DirectedGraph;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.graph.DirectedMultigraph;
import org.jgrapht.graph.Multigraph;

import static com.ixsadex.apollo.names.FusionResourceType.COLLECTION;
import static com.ixsadex.apollo.names.FusionResourceType.DATASOURCE;
import static com.ixsadex.apollo.names.FusionResourceType.GROUP;
import static com.ixsadex.apollo.names.FusionResourceType.INDEX_PIPELINE;
import static com.ixsadex.apollo.names.FusionResourceType.INDEX_PROFILE;
import static com.ixsadex.apollo.names.FusionResourceType.QUERY_PIPELINE;
import static com.ixsadex.apollo.names.FusionResourceType.QUERY_PROFILE;

public class LinkStreamBuilder {
    private final LinkManager linkManager;
    /**
     * Null and "*" both mean unconstrained; the strings are parsed only inside build.
     */
    private String subjectValue = null;
    private String objectValue = null;
    private boolean returnTransitive = false;
    private boolean bypassCache = false;
    /**
     * False by default, choosing the undirected graph; true switches build to buildDirectedGraph.
     */
    private boolean directionalLinks;
    /**
     * Read only by buildDirectedGraph, where true drops RelatesTo links to or from the "_shared"
     * group.
     */
    private boolean skipSharedGroup;

    public LinkStreamBuilder(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    public LinkStreamBuilder setSubjectValue(String subjectValue) {
        this.subjectValue = subjectValue;
        return this;
    }

    /**
     * Stores the resource's simple name, which build later hands to FusionResource.fromString.
     */
    public LinkStreamBuilder setSubjectValue(FusionResource subjectResource) {
        return setSubjectValue(subjectResource.getSimpleName());
    }

    public LinkStreamBuilder setObjectValue(String objectValue) {
        this.objectValue = objectValue;
        return this;
    }

    public LinkStreamBuilder setObjectValue(FusionResource objectResource) {
        return setObjectValue(objectResource.getSimpleName());
    }

    public LinkStreamBuilder setReturnTransitive(boolean returnTransitive) {
        this.returnTransitive = returnTransitive;
        return this;
    }

    public LinkStreamBuilder setDirectionalLinks(boolean directionalLinks) {
        this.directionalLinks = directionalLinks;
        return this;
    }

    public LinkStreamBuilder setSkipSharedGroup(boolean skipSharedGroup) {
        this.skipSharedGroup = skipSharedGroup;
        return this;
    }

    public LinkStreamBuilder setBypassCache(boolean bypassCache) {
        this.bypassCache = bypassCache;
        return this;
    }

    public Stream<Link> build() {
        if (directionalLinks) {
            DirectedLinkGraph linkGraph = buildDirectedGraph();
            // Only a set subject with a wildcard object is handled; for example subject null and
            // object "*" ends in UnsupportedOperationException.
            if (!isNullOrWildCard(subjectValue) && isNullOrWildCard(objectValue)) {
                FusionResource subjectFusionResource = FusionResource.fromString(subjectValue);
                return linkGraph.getLinksOf(subjectFusionResource, returnTransitive);
            } else {
                // TODO: implement getting links that have objects of the query
                throw new UnsupportedOperationException();
            }
        } else {
            LinkGraph linkGraph = buildGraph();
            final Stream<Link> linkStream;
            // Four cases by which side is set; null and "*" count the same, so subject "*" with
            // object null returns every link.
            if (isNullOrWildCard(subjectValue) && isNullOrWildCard(objectValue)) {
                // return all links
                linkStream = linkGraph.getAllLinks();
            } else if (!isNullOrWildCard(subjectValue) && isNullOrWildCard(objectValue)) {
                // return all links with a subject equal to the value
                FusionResource subjectFusionResource = FusionResource.fromString(subjectValue);
                linkStream = linkGraph.getLinksOf(subjectFusionResource, returnTransitive);
            } else if (isNullOrWildCard(subjectValue) && !isNullOrWildCard(objectValue)) {
                // return all links with the object equal to the value
                FusionResource objectFusionResource = FusionResource.fromString(objectValue);
                // An object-only query asks the undirected graph for the object resource's links,
                // the same call a subject-only query makes; willReverse is true exactly for this
                // case.
                linkStream = linkGraph.getLinksOf(objectFusionResource, returnTransitive);
            } else {
                // return all links between the two values
                FusionResource subjectFusionResource = FusionResource.fromString(subjectValue);
                FusionResource objectFusionResource = FusionResource.fromString(objectValue);
                linkStream = linkGraph.getLinksBetween(subjectFusionResource, objectFusionResource, returnTransitive);
            }
            return linkStream;
        }
    }

    public LinkGraph buildGraph() {
        // A multigraph keeps several edges between the same pair, so links of different types
        // between two resources each get their own LinkEdge.
        UndirectedGraph<FusionResource, LinkEdge> graph = new Multigraph<>(LinkEdge.class);
        linkManager.getLinks(bypassCache).forEach(link -> {
            // Vertices are added first because jgrapht's addEdge rejects endpoints missing from
            // the graph; adding an existing vertex does nothing.
            graph.addVertex(link.getSubject());
            graph.addVertex(link.getObject());
            graph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
        });
        return new DefaultLinkGraph(graph);
    }

    public static boolean isNullOrWildCard(String value) {
        // The null check comes first so contentEquals never sees null; only the exact string "*"
        // is a wildcard.
        return null == value || "*".contentEquals(value);
    }

    /**
     * True exactly when build's undirected branch takes the object-only case, with subject any and
     * object set.
     */
    public static boolean willReverse(String subjectValue, String objectValue) {
        return isNullOrWildCard(subjectValue) && !isNullOrWildCard(objectValue);
    }

    // Keeps non-RelatesTo links, group links (without the shared group) and links between a resource and a collection
    private final static Predicate<Link> filterUnidirectionalLinksWithSkipSharedGroup =
        link ->
            link.getLinkType() != LinkType.RelatesTo || linkIsGroup(link, false) ||
                linkMatchesResourceTypes(link, INDEX_PROFILE, COLLECTION) ||
                linkMatchesResourceTypes(link, INDEX_PIPELINE, COLLECTION) ||
                linkMatchesResourceTypes(link, QUERY_PROFILE, COLLECTION) ||
                linkMatchesResourceTypes(link, QUERY_PIPELINE, COLLECTION) ||
                linkMatchesResourceTypes(link, DATASOURCE, COLLECTION);

    /**
     * True only when exactly one end is a GROUP; if includeSharedGroup is false, a group whose id
     * is "_shared" does not count. For example a COLLECTION linked to GROUP "_shared" gives false
     * without the flag and true with it, while a GROUP to GROUP link is always false.
     */
    static boolean linkIsGroup(Link link, boolean includeSharedGroup) {
        return (link.getObject().getType() == GROUP &&
            link.getSubject().getType() != GROUP &&
            (!"_shared".equals(link.getObject().getId()) || includeSharedGroup)) ||
            (link.getObject().getType() != GROUP &&
                link.getSubject().getType() == GROUP &&
                (!"_shared".equals(link.getSubject().getId()) || includeSharedGroup));
    }

    // Keeps non-RelatesTo links, group links (including the shared group) and links between a resource and a collection
    private final static Predicate<Link> filterUnidirectionalLinks = link -> link.getLinkType() != LinkType.RelatesTo || linkIsGroup(link, true) ||
        linkMatchesResourceTypes(link, INDEX_PROFILE, COLLECTION) ||
        linkMatchesResourceTypes(link, INDEX_PIPELINE, COLLECTION) ||
        linkMatchesResourceTypes(link, QUERY_PROFILE, COLLECTION) ||
        linkMatchesResourceTypes(link, QUERY_PIPELINE, COLLECTION) ||
        linkMatchesResourceTypes(link, DATASOURCE, COLLECTION);

    /**
     * Links of these types are reversed in the directed graph whatever their endpoint types.
     */
    private static final Set<LinkType> wrongDirection =
        ImmutableSet.of(LinkType.InContextOf, LinkType.IsPartOf, LinkType.Supports);

    /**
     * Order-insensitive: a COLLECTION to DATASOURCE link matches (DATASOURCE, COLLECTION) as well.
     */
    static boolean linkMatchesResourceTypes(Link link, FusionResourceType subjectType, FusionResourceType objectType) {
        return (link.getSubject().getType() == subjectType && link.getObject().getType() == objectType) ||
            (link.getSubject().getType() == objectType && link.getObject().getType() == subjectType);
    }

    /**
     * Keeps every non-RelatesTo link, keeps a RelatesTo link only if it touches a group or pairs a
     * collection with a profile, pipeline or datasource, then reverses links of a wrongDirection
     * type and RelatesTo links whose subject is a group, profile, pipeline or datasource. For
     * example RelatesTo from a DATASOURCE to a COLLECTION is kept and reversed, while RelatesTo
     * between two collections is dropped.
     */
    public DirectedLinkGraph buildDirectedGraph() {
        // A directed multigraph, so a reversed link and an unchanged link between the same two
        // resources stay separate edges.
        DirectedGraph<FusionResource, LinkEdge> graph = new DirectedMultigraph<>(LinkEdge.class);
        // Reads every link again on each call, honouring bypassCache.
        linkManager.getLinks(bypassCache)
            .filter(skipSharedGroup ? filterUnidirectionalLinksWithSkipSharedGroup : filterUnidirectionalLinks)
            .map(
                link ->
                    wrongDirection.contains(link.getLinkType())
                        || link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == GROUP // reverse "GROUP" => RelatesTo
                        || link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == INDEX_PROFILE // reverse "INDEX_PROFILE" => RelatesTo
                        || link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == INDEX_PIPELINE // reverse "INDEX_PIPELINE" => RelatesTo
                        || link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == QUERY_PROFILE // reverse "QUERY_PROFILE" => RelatesTo
                        || link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == QUERY_PIPELINE // reverse "QUERY_PIPELINE" => RelatesTo
                        || link.getLinkType() == LinkType.RelatesTo && link.getSubject().getType() == DATASOURCE // reverse "DATASOURCE" => RelatesTo
                    ? link.reverse()
                    : link
            )
            .forEach(link -> {
                graph.addVertex(link.getSubject());
                graph.addVertex(link.getObject());
                graph.addEdge(link.getSubject(), link.getObject(), new LinkEdge(link));
            });
        // The raw graph is wrapped so build can query it through getLinksOf.
        return new DefaultDirectedLinkGraph(graph);
    }

}
