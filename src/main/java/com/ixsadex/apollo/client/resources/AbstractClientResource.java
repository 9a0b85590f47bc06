package com.ixsadex.apollo.client.resources;

/**
 * Marker of the JAX-RS annotated interfaces that FusionClient and ClientResourceFactory turn into
 * HTTP clients of the platform's services.
 */
public interface AbstractClientResource {
}
