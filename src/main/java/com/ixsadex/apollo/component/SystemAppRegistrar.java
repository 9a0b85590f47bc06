/*
 * Runs at startup to make sure the system app and the shared object group exist, creating each
 * only when its lookup reports NOT_FOUND. Both steps run under a ZooKeeper inter-process mutex at
 * a fixed path, so concurrently starting nodes check and create one at a time. The app is created
 * first, and a newly created group is linked to it in context. Any lookup status other than
 * success or not-found, and any failed create, raises RESTError, which leaves init only after the
 * lock is released.
 */
package com.ixsadex.apollo.component;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the system app and the shared group if they don't exist yet.
 */
@Singleton
@AutoBindSingleton
public class SystemAppRegistrar {
    private static final Logger LOG = LoggerFactory.getLogger(SystemAppRegistrar.class);

    public static final String APP_NAME = "_system";
    public static final String GROUP_NAME = "_shared";

    /** list of system pipelines that should be publicly accessible for querying */
    public static final Set<String> PUBLIC_QUERY_PIPELINES = ImmutableSet.of(APP_NAME, "related-items");
    public static final Set<String> PUBLIC_INDEX_PIPELINES = ImmutableSet.of(APP_NAME, "nlp-pipeline");

    /**
     * The same path on every node, so all registrars share one mutex.
     */
    private static final String LOCK_ZNODE = "/locks/" + SystemAppRegistrar.class.getSimpleName();

    private final FusionClient fusionClient;
    private final LinkManager linkManager;

    @Inject
    public SystemAppRegistrar(FusionClient fusionClient, LinkManager linkManager) {
        this.fusionClient = fusionClient;
        this.linkManager = linkManager;
    }

    @WhenReady
    public void init(CuratorComponent curatorComponent,
                     AppClientResource appResource,
                     ObjectGroupClientResource groupResource,
                     LinkManager linkManager) throws Exception, RESTError {
        InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
        // acquire with no timeout blocks until the lock is obtained; the finally block releases it
        // even when creation throws.
        lock.acquire();
        try {
            createSystemApp();
            createSharedGroup();
        } finally {
            lock.release();
        }
    }

    private void createSystemApp() throws RESTError {
        FusionResponse response = fusionClient.target(AppClientResource.class).get(client -> client.getEntity(APP_NAME));
        if (response.isSuccessful()) {
            LOG.info("System application already exists");
            return;
        }
        // Only NOT_FOUND leads to creation. An unsuccessful response with no error object, or any
        // other status, goes to the else branch and throws.
        if (response.getError() != null && response.getError().httpStatus == Response.Status.NOT_FOUND) {
            FusionApp app = new FusionApp(APP_NAME, APP_NAME, "System objects");
            // The hidden flag is stored as the string "true", not as a boolean.
            app.setAdditionalProperty("hidden", "true");
            FusionResponse response2;
            try {
                LOG.info("Creating System application " + APP_NAME);
                response2 = fusionClient.target(AppClientResource.class).queryParam("relatedObjects", "false").get(client -> client.createEntity(app));
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error while creating system application  '" + APP_NAME + "': ", e);
            }
            // A create call that returns without throwing can still fail; its error is attached to
            // the thrown RESTError.
            if (!response2.isSuccessful()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error while creating system application  '" + APP_NAME + "': ", response2.getError());
            }
        } else {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error while checking existence of system application  '" + APP_NAME + "' ", response.getError());
        }
    }

    private void createSharedGroup() throws RESTError {
        FusionResponse response = fusionClient.target(ObjectGroupClientResource.class).get(client -> client.getEntity(GROUP_NAME));
        if (response.isSuccessful()) {
            LOG.info("Shared group already exists");
            return;
        }
        if (response.getError() != null && response.getError().httpStatus == Response.Status.NOT_FOUND) {
            ObjectGroup group = ObjectGroup.newSystemGroup(GROUP_NAME, GROUP_NAME, "System objects that could be added to customer apps");
            FusionResponse response2;
            try {
                LOG.info("Creating Shared group " + GROUP_NAME);
                response2 = fusionClient.target(ObjectGroupClientResource.class).get(client -> client.createEntity(group));
                if (response2.isSuccessful()) {
                    // The link is added only when this call creates the group, so a group that
                    // already existed is left unlinked here. Because this runs inside the try, a
                    // failure while linking is reported as an error creating the group.
                    linkManager.addLinkIfNotExists(FusionResource.group(GROUP_NAME), FusionResource.app(APP_NAME), LinkType.InContextOf);
                }
            } catch (Exception e) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error while creating shared group  '" + GROUP_NAME + "': ", e);
            }
            if (!response2.isSuccessful()) {
                throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error while creating shared group  '" + GROUP_NAME + "': ", response2.getError());
            }
        } else {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Error while checking existence of shared group  '" + GROUP_NAME + "' ", response.getError());
        }
    }
}
