package com.ixsadex.fusion.service.connectors.job.fetcher.response;

import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;

import java.time.Instant;

/**
 * Consumes one plugin response at a time for a fetch phase call.
 */
public interface FetchResponseHandler {

    /**
     * @param pluginCall returned from the plugin
     * @return true if this was the last response, false if more responses are coming (e.g. fetch emit responses, or errors)
     */
    Boolean handleResponse(PluginProtos.PluginCall pluginCall);

    /**
     * Time of the most recent check-in, used to tell whether processing is still making progress.
     */
    Instant getLastUpdateTime();
}
