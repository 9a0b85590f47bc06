package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;

import javax.ws.rs.Path;

/**
 * The API description service; no client calls it yet, so the interface only names it.
 */
@ServiceName("swagger")
@Path("/swagger")
public interface SwaggerClientResource extends AbstractClientResource {
}
