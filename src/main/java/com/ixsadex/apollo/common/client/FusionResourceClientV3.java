/*
 * Binds the generic client to the V3 connectors resource. get turns only errors whose details text
 * equals the unexpected-null message, ignoring case, into empty results.
 */
package com.ixsadex.apollo.common.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.ConnectorsClientResourceV3;
import com.ixsadex.apollo.common.error.RESTError;

import javax.inject.Inject;

public class FusionResourceClientV3 extends FusionResourceClient<ConnectorsClientResourceV3> {

    @Inject
    public FusionResourceClientV3(FusionClient fusionClient) {
        super(fusionClient, ConnectorsClientResourceV3.class);
    }

    /**
     * RESTError overrides getMessage to return the details text, so that is what is compared.
     */
    @Override
    public boolean mustSkip(RESTError err) {
        // Skip errors caused by an unexpected null value in the response
        return err.getMessage().equalsIgnoreCase("Got an unexpected null value");
    }
}
