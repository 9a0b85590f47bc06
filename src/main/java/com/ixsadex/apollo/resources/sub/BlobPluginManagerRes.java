/*
 * Converts a blob plugin RPC response into the model list returned to REST callers: one immutable
 * entry carrying the response's action, status and message.
 */
package com.ixsadex.apollo.resources.sub;

import com.google.common.collect.ImmutableList;
import com.ixsadex.connectors.models.PluginInstallActionStatus;
import com.ixsadex.fusion.proto.pluginmanager.service.BlobPluginProto;

import java.util.List;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlobPluginManagerRes {
    private static final Logger logger = LogManager.getLogger(BlobPluginManagerRes.class);

    @Inject
    public BlobPluginManagerRes() {
    }

    public List<com.ixsadex.connectors.models.PluginInstallActionStatus> processBlobPluginResponse(BlobPluginProto.BlobPluginRes resp)
    {
        String message = resp.getMessage();

        // Both enums are matched by constant name. A proto value with no same-named model constant
        // makes valueOf throw IllegalArgumentException.
        PluginInstallActionStatus.Action action = com.ixsadex.connectors.models.PluginInstallActionStatus.Action.valueOf(resp.getAction().name());
        PluginInstallActionStatus.Status status = com.ixsadex.connectors.models.PluginInstallActionStatus.Status.valueOf(resp.getStatus().name());

        // The list always holds exactly one entry, and callers cannot modify it.
        List<PluginInstallActionStatus> acs = ImmutableList.<PluginInstallActionStatus>builder().add(new com.ixsadex.connectors.models.PluginInstallActionStatus(action, status, message)).build();

        return acs;
    }
}
