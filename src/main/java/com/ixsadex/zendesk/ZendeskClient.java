/*
 * Makes authenticated GET calls under one base URL through a JAX-RS client and binds each JSON
 * reply with a Jackson 1 mapper. configure must run before any request, because it sets baseUri
 * and webTarget and every request reads them. Single replies go through doGetRequest, which throws
 * on an error reply. The paged calls return lazy iterators from seqGetRequest: each step fetches
 * one page and follows that reply's next_page URL until a reply has none. applyQueryParams turns a
 * parameter map into query parameters, both for the first request and for later pages.
 */
package com.ixsadex.zendesk;

import com.google.common.collect.AbstractIterator;
import com.ixsadex.zendesk.response.Base;
import com.ixsadex.zendesk.response.Comments;
import com.ixsadex.zendesk.response.Incremental;
import com.ixsadex.zendesk.response.Me;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.uri.UriComponent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZendeskClient {
    private static final Logger LOG = LoggerFactory.getLogger(ZendeskClient.class);
    // The API objects carry Jackson 1 annotations, which the client's Jackson 2 provider does not read.
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Client httpClient;
    /**
     * Holds the base path that seqGetRequest strips from absolute next_page URLs.
     */
    private URI baseUri;
    /**
     * Null until configure runs; doGetRequest resolves every path against it.
     */
    protected WebTarget webTarget;

    public ZendeskClient(final Client httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * With token auth the basic-auth user name gets /token appended, so authKey "abc" is sent as
     * "abc/token" with authVal as the password. isTokenAuth is unboxed, so it must be non-null.
     */
    public void configure(final String baseUrl, final String authKey, final String authVal, final Boolean isTokenAuth) {
        baseUri = URI.create(baseUrl);
        webTarget = httpClient
                .target(baseUrl)
                .register(HttpAuthenticationFeature
                        .basic(
                                isTokenAuth ? String.format("%s/token", authKey) : authKey,
                                authVal));
    }

    /**
     * Fetches the authenticated user with no query parameters. A reply whose user reports invalid
     * is thrown as InvalidUserCredentials instead of being returned.
     */
    public Me getCurrentUser() throws ZendeskApiException, IOException {
        Me me = doGetRequest("/users/me.json", null, Me.class);
        if(me.user.isInvalid()) {
            throw new ZendeskApiException.InvalidUserCredentials(me);
        }
        return me;
    }

    /**
     * Iterates over tickets page by page using the incremental tickets endpoint.
     * @param startTime value sent as the start_time query parameter
     */
    public Iterator<Incremental> getTicketsInc(Integer startTime) {
        // These parameters go only on the first request; later pages take their query from
        // next_page. startTime must be non-null because its toString is called.
        MultivaluedHashMap<String,String> params = new MultivaluedHashMap<>();
        params.putSingle("include", "metric_sets,users,organizations,groups,brands");
        params.putSingle("start_time", startTime.toString());
        return seqGetRequest("/incremental/tickets.json", params, Incremental.class);
    }

    public Iterator<Comments> getTicketComments(final String ticketID) {
        MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("include", "users");
        return seqGetRequest(String.format("/tickets/%s/comments.json", ticketID), params, Comments.class);
    }

    /**
     * The body is read as a String and then bound with the Jackson 1 mapper. A non-2xx status
     * makes the JAX-RS get throw before any parsing. A 2xx body that reports an error becomes
     * ErrorResponse.
     */
    private <T extends Base> T doGetRequest(final String path, final MultivaluedMap<String, String> params, Class<T> clazz) throws ZendeskApiException.ErrorResponse, IOException {
        WebTarget target = webTarget.path(path);
        target = applyQueryParams(target, params);
        LOG.info("GET {}", target.getUri());
        final T resp = JSON.readValue(target.request(MediaType.APPLICATION_JSON_TYPE).get(String.class), clazz);
        if(resp.isErrorResponse())
            throw new ZendeskApiException.ErrorResponse(resp);
        return resp;
    }

    private <T extends Base> Iterator<T> seqGetRequest(final String path, final MultivaluedMap<String, String> params, final Class<T> clazz) {
        // Captured once, so a later configure call changes the target for later requests but not
        // the prefix stripped from next_page.
        final URI baseUri = this.baseUri;
        return new AbstractIterator<T>() {
            String nextPage;
            private boolean hasMore = true;

            // Each call fetches one page: the first uses path and params, and each later call uses
            // the stored next_page URL.
            @Override
            protected T computeNext() throws RuntimeException {
                if (!this.hasMore)
                    return this.endOfData();
                T resp = null;
                String nextPath = path;
                MultivaluedMap<String, String> nextParams = params;
                if (nextPage != null) {
                    try {
                        URI u = new URI(nextPage);
                        // Example: with base path /api/v2 and a next_page of path
                        // /api/v2/incremental/tickets.json and query start_time=5, nextPath
                        // becomes /incremental/tickets.json and nextParams becomes
                        // {start_time=[5]}. The host in next_page is ignored.
                        nextParams = UriComponent.decodeQuery(u, true);
                        nextPath = u.getPath().replace(baseUri.getPath(), "");
                    } catch (URISyntaxException e) {
                        LOG.warn("Failed to parse URL: {}", nextPage);
                        // Iteration ends here rather than raising an exception.
                        hasMore = false;
                        return this.endOfData();
                    }
                }
                // Cleared before the request, so only a reply carrying next_page turns iteration
                // back on.
                hasMore = false;
                // computeNext cannot declare checked exceptions, so every failure, including an
                // IOException from parsing, is rethrown unchecked to the caller of hasNext or
                // next.
                try {
                    resp = doGetRequest(nextPath, nextParams, clazz);
                } catch (ZendeskApiException.ErrorResponse e) {
                    LOG.warn("Response error: {} / {} / {}", nextPath, nextParams, e.getMessage());
                    throw new RuntimeException("Response error", e);
                } catch (ClientErrorException e) {
                    LOG.warn("Client error: {} / {} / {}", nextPath, nextParams, e.getMessage());
                    throw new RuntimeException("Client error", e);
                } catch (Throwable e) {
                    LOG.warn(String.format("Unexpected error: %s / %s", nextPath, nextParams), e);
                    throw new RuntimeException("Unknown error", e);
                }
                // The last page, the one without next_page, is still returned; the next call then
                // ends iteration.
                if (resp != null && resp.get("next_page") != null) {
                    hasMore = true;
                    nextPage = (String) resp.get("next_page");
                }
                return resp;
            }
        };
    }

    /**
     * WebTarget is immutable and queryParam returns a new instance, so target is reassigned. A key
     * whose list is null, empty or has a null first value is skipped; otherwise every value is
     * added under that key.
     */
    private static WebTarget applyQueryParams(WebTarget target, Map<String, List<String>> params) {
        if(params != null) {
            for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                String key = entry.getKey();
                List<String> value = entry.getValue();
                if (value != null && !value.isEmpty() && value.get(0) != null) {
                    target = target.queryParam(key, value.toArray());
                }
            }
        }
        return target;
    }
}
