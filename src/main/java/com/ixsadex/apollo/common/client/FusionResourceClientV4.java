/*
 * Binds the generic client to the V4 connectors resource. get turns any error with HTTP status 501
 * or above into an empty result and rethrows 4xx and 500 errors.
 */
package com.ixsadex.apollo.common.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV4;
import com.ixsadex.apollo.common.error.RESTError;

import javax.inject.Inject;

public class FusionResourceClientV4 extends FusionResourceClient<ConnectorsClientResourceV4> {

    @Inject
    public FusionResourceClientV4(FusionClient fusionClient) {
        super(fusionClient, ConnectorsClientResourceV4.class);
    }

    @Override
    public boolean mustSkip(RESTError t) {
        // Skip NotImplemented and higher server errors
        return t.getHttpStatus() >= 501;
    }
}
