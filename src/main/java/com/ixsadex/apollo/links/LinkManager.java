/*
 * Stores, queries and deletes typed links between FusionResource values, with most operations
 * written as defaults over five abstract methods: getLinks(boolean), addLink, hasLink,
 * addLinkIfNotExists and deleteLink. Query helpers filter the full getLinks stream in memory and
 * pass bypassCache straight through. Bulk unlinking and replaceLinks read with the cache bypassed,
 * then call deleteLink or link once per link.
 */
package com.ixsadex.apollo.links;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface LinkManager {

    /**
     * Each call returns a fresh builder bound to this manager, so settings never carry over
     * between queries.
     */
    default LinkStreamBuilder newLinkStreamBuilder() {
        return new LinkStreamBuilder(this);
    }

    default Stream<Link> getLinks() {
        return getLinks(false);
    }

    Stream<Link> getLinks(boolean bypassCache);

    void addLink(Link link);

    boolean hasLink(Link link);

    default boolean hasLink(FusionResource subject, FusionResource object, LinkType linkType) {
        return hasLink(Link.create(subject, object, linkType));
    }

    boolean addLinkIfNotExists(Link link);

    default boolean addLinkIfNotExists(FusionResource subject, FusionResource object, LinkType linkType) {
        return addLinkIfNotExists(Link.create(subject, object, linkType));
    }

    boolean deleteLink(Link link);

    /**
     * Arguments come in from, type, to order but are passed to Link.create as subject, object,
     * type.
     */
    default void link(FusionResource from, LinkType linkType, FusionResource to) {
        Link link = Link.create(from, to, linkType);
        addLink(link);
    }

    default boolean unlink(FusionResource from, LinkType linkType, FusionResource to) {
        Link link = Link.create(from, to, linkType);
        return deleteLink(link);
    }

    /**
     * Sums one per deleteLink call that returned true; for example three matching links of which
     * two deletes succeed gives 2.
     */
    default int unlink(FusionResource from, FusionResource to) {
        return getLinksBetween(from, to, true)
            .map(this::deleteLink)
            .mapToInt(LinkManager::boolToInt)
            .sum();
    }

    default int unlink(FusionResource resource) {
        return getLinksInvolving(resource, true)
            .map(this::deleteLink)
            .mapToInt(LinkManager::boolToInt)
            .sum();
    }

    static int boolToInt(boolean aBoolean) {
        return aBoolean ? 1 : 0;
    }

    default Stream<Link> getLinksInvolving(FusionResource resource) {
        return getLinksInvolving(resource, false);
    }

    /**
     * Keeps links with the resource on either end; a link whose subject already equals the
     * resource passes unchanged, and any other match is replaced by link.reverse().
     */
    default Stream<Link> getLinksInvolving(FusionResource resource, boolean bypassCache) {
        return getLinks(bypassCache)
            .filter(link -> link.getSubject().equals(resource) || link.getObject().equals(resource))
            .map(link -> {
                if (link.getSubject().equals(resource)) {
                    return link;
                } else {
                    return link.reverse();
                }
            });
    }

    default Stream<Link> getLinksBetween(FusionResource firstResource, FusionResource secondResource) {
        return getLinksBetween(firstResource, secondResource, false);
    }

    /**
     * Matches the pair in either order, so the two arguments need not follow the stored direction;
     * a link whose subject is secondResource comes back as link.reverse().
     */
    default Stream<Link> getLinksBetween(FusionResource firstResource, FusionResource secondResource, boolean bypassCache) {
        return getLinks(bypassCache)
            .filter(link -> (link.getSubject().equals(firstResource) && link.getObject().equals(secondResource))
                        || (link.getSubject().equals(secondResource) && link.getObject().equals(firstResource)))
            .map(link -> {
                if (link.getSubject().equals(firstResource)) {
                    return link;
                } else {
                    return link.reverse();
                }
            });
    }

    default void replaceLinks(FusionResource resource, Collection<Link> links) {
        // Throws IllegalArgumentException before any change if a link's subject is not the
        // resource; an empty collection passes and then removes every link getLinksInvolving
        // reports for it.
        Preconditions.checkArgument(links.stream().allMatch(link -> link.getSubject().equals(resource)),
            "All Links passed here should have " + resource.getSimpleName() + " as the subject");

        Set<Link> newLinks = Sets.newHashSet(links);
        // Read with the cache bypassed so the diff is against current links, compared through Link
        // equality and hashing.
        Set<Link> oldLinks = getLinksInvolving(resource, true)
            .collect(Collectors.toSet());

        // Sets.difference returns a live view, which stays stable because neither set is changed
        // while iterating; new links are added before stale ones are removed.
        Set<Link> linksToAdd = Sets.difference(newLinks, oldLinks);
        for (Link link : linksToAdd) {
            link(link.getSubject(), link.getLinkType(), link.getObject());
        }

        Set<Link> linksToRemove = Sets.difference(oldLinks, newLinks);
        for (Link link : linksToRemove) {
            unlink(link.getSubject(), link.getLinkType(), link.getObject());
        }
    }

    /**
     * Does nothing by default, so registering a listener has no effect unless an implementation
     * overrides this.
     */
    default void addLinkChangeListener(LinkCache.LinkChangeAware listener) { }
}
