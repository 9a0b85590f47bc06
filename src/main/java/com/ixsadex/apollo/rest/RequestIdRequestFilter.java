/*
 * Tags each incoming request with an id in the logging MDC. The id comes from the
 * fusion-request-id header, or is generated when that header is absent or blank.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.util.UUIDUtils;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.slf4j.MDC;

/**
 * Put a "requestId" MDC on all server incoming requests.
 */
@Provider
public class RequestIdRequestFilter implements ContainerRequestFilter {
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        String requestId = requestContext.getHeaders().getFirst("fusion-request-id");
        // Blank covers null, empty and whitespace-only values, so a header of only spaces also
        // gets a generated id.
        if (StringUtils.isBlank(requestId)) {
            requestId = UUIDUtils.shortAlphanumeric();
        }
        MDC.put("requestId", requestId);
    }
}
