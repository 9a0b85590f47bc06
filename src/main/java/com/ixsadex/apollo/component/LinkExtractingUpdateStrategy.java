/*
 * After an entity is updated, rebuilds the schema-derived links it takes part in. Links this
 * strategy created earlier are deleted, and freshly extracted ones are added, tagged with this
 * class name as originator.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkExtractor;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.SchemaLinkExtractor;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class LinkExtractingUpdateStrategy<T extends Entity> implements UpdateFunction.PostUpdate<T> {
    private final LinkManager linkManager;

    private static final String LINK_ORIGIN = LinkExtractingUpdateStrategy.class.getName();

    public LinkExtractingUpdateStrategy(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    @Override
    public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) {
        return entityAndVersion.map((pipeline, version) -> {
            FusionResource thisResource = FusionResource.of(pipeline, pipeline.getId());
            LinkExtractor linkExtractor = new SchemaLinkExtractor(LINK_ORIGIN);
            List<Link> newLinks = linkExtractor.extract(pipeline, pipeline.getId());

            // Only links tagged with this originator are removed, so links created elsewhere stay;
            // collecting them into a set first finishes reading before any deletion starts.
            Set<Link> toRemove = linkManager.getLinksInvolving(thisResource)
                .filter(link -> link.getOriginator().equals(LINK_ORIGIN))
                .collect(Collectors.toSet());
            toRemove.forEach(linkManager::deleteLink);

            // Adding after deleting means a link that is still extracted is removed and then added
            // back, so it ends up present.
            newLinks.forEach(linkManager::addLink);

            // The entity and its version pass through unchanged.
            return pipeline;
        });
    }
}
