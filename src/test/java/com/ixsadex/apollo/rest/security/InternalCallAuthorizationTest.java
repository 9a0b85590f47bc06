package com.ixsadex.apollo.rest.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.security.AuthorizationContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import org.junit.Test;

/**
 * A service acting with no user (security off, e.g. the orchestrator creating a collection's query
 * profile) passes its context to the service it calls in the request headers; the called service
 * must still allow it, while a user's own permissions keep limiting what that user may use.
 */
public class InternalCallAuthorizationTest {

  @Test
  public void theNoUserContextKeepsItsRightsAcrossACall() {
    MultivaluedMap<String, String> headers = AuthorizationContext.DEFAULT.toStringHeaders();
    AuthorizationContext called = AuthorizationContextProvider.buildAuthorizationContext(null, headers);
    assertTrue(called.isAuthorized(QueryPipelineClientResource.class, "query", "shop", "shop", "select"));

    MultivaluedMap<String, String> user = new MultivaluedHashMap<>();
    user.putSingle("fusion-user-id", "ann");
    user.putSingle("fusion-user-permissions", "GET,POST:/query-pipelines/shop/**");
    AuthorizationContext ann = AuthorizationContextProvider.buildAuthorizationContext(null, user);
    assertTrue(ann.isAuthorized(QueryPipelineClientResource.class, "query", "shop", "shop", "select"));
    assertFalse(ann.isAuthorized(QueryPipelineClientResource.class, "query", "hr", "hr", "select"));
  }
}
