/*
 * Implements LinkManager by forwarding link operations to the Fusion server's link resource
 * through the injected FusionClient. Listing and adding read a value response, and deleting runs a
 * call with no value. hasLink and addLinkIfNotExists throw UnsupportedOperationException.
 */
package com.ixsadex.fusion.service.connectors.api.links;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;

import java.util.Collection;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLinksService implements LinkManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultLinksService.class);
    private final FusionClient client;

    @Inject
    public DefaultLinksService(FusionClient fusionClient) {
        client = fusionClient;
    }

    @Override
    public Stream<Link> getLinks(boolean bypassCache) {
        // bypassCache is not passed on; all links are always listed
        FusionValueResponse<Collection<Link>> response =
                getClient().get(client -> client.listLinks("*", "*", "*", true, true));
        // The collection carried by the response body is streamed as is, and the status code is
        // not consulted on this path.
        return response.get().stream();
    }

    @Override
    public void addLink(Link link) {
        FusionValueResponse<Link> response = getClient().get(client -> client.putLink(link));
        // The response is used only for this log line, and the caller gets nothing back.
        logger.info("Link response(status: {}): {}", response.getStatusCode(), response.get());
    }

    @Override
    public boolean hasLink(Link link) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addLinkIfNotExists(Link link) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean deleteLink(Link linkToDelete) {
        // The server identifies the link to delete by the canonical names of its subject and
        // object plus the name() of its link type.
        final String subject = linkToDelete.getSubject().getCanonicalName();
        final String object = linkToDelete.getObject().getCanonicalName();
        final String linkType = linkToDelete.getLinkType().name();
        getClient().run(client -> client.deleteLink(subject, object, linkType));
        // Returns true whenever run completes without throwing, and the call's result is not
        // inspected.
        return true;
    }

    /**
     * Each method that talks to the server asks the shared FusionClient for a LinkClientResource
     * target through here.
     */
    private FusionTarget<LinkClientResource> getClient() {
        return client.target(LinkClientResource.class);
    }
}
