/*
 * Runs FusionClient calls against one client resource type, fixed at construction, with optional
 * query parameters. get wraps the result in an Optional and asks the subclass's mustSkip whether a
 * RESTError becomes an empty result or is rethrown. getUnchecked rethrows the underlying cause of
 * any failure. run only checks that the call succeeded.
 */
package com.ixsadex.apollo.common.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.Optional;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FusionResourceClient<T> {

    private static final Logger logger = LoggerFactory.getLogger(FusionResourceClient.class);

    private final FusionClient fusionClient;
    private final Class<T> clientResource;
    /**
     * A single static map shared by all instances and used when no query parameters are given;
     * nothing here writes to it.
     */
    private static final MultivaluedMap<String, String> EMPTY_PARAMETERS = new MultivaluedHashMap<>();


    public FusionResourceClient(FusionClient fusionClient, Class<T> clientResource) {
        this.fusionClient = fusionClient;
        this.clientResource = clientResource;
    }

    /**
     * Lets each subclass choose which RESTErrors get turns into Optional.empty() instead of
     * propagating.
     */
    public abstract boolean mustSkip(RESTError t);

    public <R> Optional<R> get(FusionTarget.RequestCallable<T, R> clientCall) throws RESTError {
        return this.get(EMPTY_PARAMETERS, clientCall);
    }

    public <R> Optional<R> get(MultivaluedMap<String, String> queryParams, FusionTarget.RequestCallable<T, R> clientCall) throws RESTError {
        try {
            FusionValueResponse<R> resp = fusionClient.target(clientResource).queryParams(queryParams).get(clientCall);
            // A RESTError thrown by the call or by orThrow is handled by the catch below.
            R response = resp.orThrow();
            return Optional.of(response);
        } catch(RESTError error) {
            if (this.mustSkip(error)) {
                // Skipped errors leave a trace only at debug level, with the stack trace.
                if (logger.isDebugEnabled()) {
                    logger.debug("Error when performing request", error);
                }
                return Optional.empty();
            }
            throw error;
        }
    }

    public <R, X extends Throwable> R getUnchecked(FusionTarget.CheckedCallable<T, R, X> clientCall) throws X {
        return this.getUnchecked(EMPTY_PARAMETERS, clientCall);
    }

    public <R, X extends Throwable> R getUnchecked(MultivaluedMap<String, String> queryParams, FusionTarget.CheckedCallable<T, R, X> clientCall) throws X {
        try {
            FusionValueResponse<R> resp = fusionClient.target(clientResource).queryParams(queryParams).getUnchecked(clientCall);
            R response = resp.orThrow();
            return response;
        } catch (Throwable t) {
            // Rethrows the cause when there is one, so a wrapper around an IOException surfaces as
            // the IOException. The cast to X is erased at runtime, so the thrown object is not
            // checked against X.
            if (t.getCause() == null) {
                throw (X)t;
            } else {
                throw (X)t.getCause();
            }
        }
    }

    public void run(MultivaluedMap<String, String> queryParams, FusionTarget.RequestRunnable<T> clientCall) throws RESTError {
        FusionResponse resp = fusionClient.target(clientResource).queryParams(queryParams).run(clientCall);
        // Unlike get, no mustSkip check applies here, so every failure reported by throwIfFailed
        // propagates.
        resp.throwIfFailed();
    }
}
