package com.ixsadex.apollo.service.stateful;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.container.ContainerRequestContext;

import org.glassfish.jersey.server.ExtendedUriInfo;

/**
 * A resource with {@code @Stateful} methods. It exposes the request it serves, so the stateful
 * interception service can forward the call to the node that holds the state and write that
 * node's answer back.
 */
public interface StatefulResource {

  ExtendedUriInfo getUriInfo();

  ServletContext getServletContext();

  ContainerRequestContext getRequest();

  HttpServletResponse getResponse();
}
