/*
 * Sends one HTTP request described by CallParams through a JAX-RS Client and flattens the response
 * into a map. executeInternal builds the target from the URI and query parameters, adds headers,
 * and lets subclasses adjust the builder through customBuilderSteps. It then sends the request
 * with the chosen method, using GET when none is set. The map always holds "status" and "headers",
 * plus "mimeType" when known. A 2xx reply adds "entity"; any other reply adds "error" and possibly
 * "errorEntity". isAuthorized checks the same method against a resource path built from the URI's
 * host and path.
 */
package com.ixsadex.apollo.call.impl;

import com.ixsadex.apollo.call.AbstractCall;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.HttpMethod;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class HttpCall extends AbstractCall {
    private final Client client;
    private final CallParams callParams;

    public HttpCall(Client client, CallParams params) {
        this.client = client;
        this.callParams = params;
    }

    @Override
    protected Map<String, Object> executeInternal() throws Exception
    {
        // Each queryParam call returns a new WebTarget, so the loop reassigns resource to keep
        // every parameter.
        WebTarget resource = client.target(callParams.uri);

        if (callParams.queryParams != null) {
            for (String key : callParams.queryParams.keySet())
                resource = resource.queryParam(key, callParams.queryParams.get(key));
        }

        Invocation.Builder builder = resource.request();
        if (callParams.headers != null)
        {
            for (String key : callParams.headers.keySet())
                builder = builder.header(key, callParams.headers.get(key));
        }

        builder = customBuilderSteps(builder);

        Response resp = null;
        CallMethod method = callParams.method;
        if (method == null) method = CallMethod.GET;

        try {

            // TODO: Stream the response if it is big
            if (callParams.entity != null) {
                // The request body's media type is taken from the caller's Content-Type header.
                resp = builder.method(method.toHttpString(), Entity.entity(callParams.entity, callParams.headers.get(HttpHeaders.CONTENT_TYPE)), Response.class);
            }
            else
                resp = builder.method(method.toHttpString(), Response.class);


            Map<String, Object> respMap = new HashMap<>();
            respMap.put("status", resp.getStatus());
            respMap.put("headers", resp.getHeaders());     // Multiple values are returned as a list
            String mimeType = null;
            // Prefers the parsed media type and falls back to the raw Content-Type header string.
            if (resp.getMediaType() != null) {
                mimeType = resp.getMediaType().toString();
            } else if (resp.getHeaders().containsKey(HttpHeaders.CONTENT_TYPE)) {
                mimeType = resp.getHeaderString(HttpHeaders.CONTENT_TYPE);
            }
            if (mimeType != null) {
                respMap.put("mimeType", mimeType);
            }


            Response.StatusType respStatus = StatusHelper.fromStatusCode(resp.getStatus());
            if (respStatus.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
                // A 204 reply, or a reply with no body, leaves "entity" out of the map.
                if (resp.hasEntity() &&
                        respStatus.getStatusCode() != Response.Status.NO_CONTENT.getStatusCode()) {

                    String responseEntity = resp.readEntity(String.class);
                    respMap.put("entity", responseEntity);
                }
            }
            else
            {
                // TODO: Add more details to the error
                RESTError error;
                // Any 3xx reply becomes an error instead of being followed, and its body is not
                // read.
                if (respStatus.getFamily().equals(Response.Status.Family.REDIRECTION))
                    error = new RESTError(respStatus, Errors.General, "Redirect is not allowed: " + resp.toString());
                else {

                    // Buffering lets the body be read more than once: here as a string, then below
                    // as a RESTError or again as a string.
                    if (resp.bufferEntity())
                        respMap.put("errorEntity", resp.readEntity(String.class));

                    error = null;
                    // Only a reply whose mime type contains application/json is parsed as a
                    // RESTError. If parsing is skipped or yields null, a generic error carries the
                    // status and the body text.
                    boolean isJsonResponse = (mimeType != null && mimeType.contains(MediaType.APPLICATION_JSON));
                    try {
                        // Try to parse the RESTError first, then - parse it as a String
                        if (isJsonResponse && resp.bufferEntity())
                            error = resp.readEntity(RESTError.class);

                        if (error == null)
                            error = new RESTError(respStatus, Errors.General, "Not successful response: " + resp.toString() + " " +
                                resp.readEntity(String.class));
                    }
                    catch (ProcessingException | IllegalStateException ex) {
                        // If reading or parsing the body fails, the error keeps only the status
                        // and the response summary.
                        error = new RESTError(respStatus, Errors.General, "Not successful response: " + resp.toString());
                    }
                }
                respMap.put("error", error);
            }

            return respMap;
        }
        finally {
            // Closing in finally releases the response on every path, including when reading the
            // body throws.
            if (resp != null) resp.close();
        }
    }

    protected Invocation.Builder customBuilderSteps(Invocation.Builder builder)
    {
        // Hook for subclasses to customize the request
        return builder;
    }


    @Override
    public boolean isAuthorized() throws Exception {
        URI uri = new URI(callParams.uri);
        CallMethod method = callParams.method;
        if (method == null) method = CallMethod.GET;
        // Authorization uses the resource path "/http-call/" followed by the host, a slash and the
        // URI path, with GET as the default method, as for the request.
        return AuthorizationContextThreadLocal.getOrDefault().isAuthorized(HttpMethod.valueOf(method.toHttpString()), "/http-call/" + uri.getHost() + "/" + uri.getPath());
    }
}
