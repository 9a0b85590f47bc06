package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkView;
import com.ixsadex.apollo.names.FusionResource;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter which causes responses that implement Entity to be annotated with any links involving the entity.
 */
@Provider
public class AddLinksFilter implements ContainerResponseFilter {

    private static final Logger LOG = LoggerFactory.getLogger(AddLinksFilter.class);

    public static final String LINKS = "links";

    private final LinkManager linkManager;

    @Inject
    AddLinksFilter(LinkManager linkManager) {
        this.linkManager = linkManager;
    }

    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {
        // Only consider this filter operation if there is an actual entity to return
        if (responseContext != null && responseContext.getEntity() != null) {
            // doFilter is only reached with a non-null entity, so it does not check for null
            // itself.
            doFilter(responseContext.getEntity(), requestContext.getUriInfo().getQueryParameters());
        }
    }

    void doFilter(Object entity, MultivaluedMap<String, String> queryParams) {
        if (Entity.class.isAssignableFrom(entity.getClass())) {
            // If the entity is annotatable, then honor the query param `links` which can cause links to be added
            // Links should only be added if they are asked for via parameter or if they are an object group.
            String linkParam = queryParams.getFirst(LINKS);
            boolean includeLinks;
            // An explicit `links` parameter always wins, even for object groups. Any value other
            // than a case-insensitive "true" parses as false, so "links=yes" turns links off.
            if (linkParam != null) {
                includeLinks = Boolean.parseBoolean(linkParam);
            } else {
                // With no parameter, only ObjectGroup entities get links by default.
                includeLinks = ObjectGroup.class.isAssignableFrom(entity.getClass());
            }
            if (includeLinks) {
                FusionResource resource = FusionResource.of((Entity) entity);
                // UnsupportedOperationException is caught before the general Exception so that it
                // is logged at debug and not at error.
                try {
                    Map<String, Object> additionalProperties = ((Entity) entity).getAdditionalProperties();
                    // Replaces any "links" value the entity already carries in its additional
                    // properties.
                    additionalProperties.put(LINKS, this.linkManager.getLinksInvolving(resource)
                            .map(LinkView::of)
                            .collect(Collectors.toList()));
                } catch (UnsupportedOperationException e) {
                    // Ignore, entity doesn't support annotations
                    LOG.debug("Could not add links, not supported", e);
                } catch (Exception e) {
                    // Don't fail the whole REST request because links could not be added
                    LOG.error("Could not add links", e);
                }
            }
        }
    }
}
