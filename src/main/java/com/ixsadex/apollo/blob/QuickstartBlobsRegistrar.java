/*
 * Supplies the quickstart settings that AbstractBlobsRegistrar works from: a fixed set of dataset
 * files with their content types, a resource path and prefix, a lock path, and a rule that links
 * each blob to the "_shared" group. Once the application is ready, init hands the shared
 * components and the injected lock factory to the base class.
 */
package com.ixsadex.apollo.blob;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.BlobCollectionRegistrar;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Ingests blob data for quickstart project during startup.
 */
@Singleton
@AutoBindSingleton
public class QuickstartBlobsRegistrar extends AbstractBlobsRegistrar {

    /**
     * Built from the simple class name, so this resolves to "/locks/QuickstartBlobsRegistrar".
     */
    private static final String LOCK_ZNODE = "/locks/" + QuickstartBlobsRegistrar.class.getSimpleName();

    private InterProcessLockFactory lockFactory;

    @Inject
    public QuickstartBlobsRegistrar(InterProcessLockFactory lockFactory){
        this.lockFactory = lockFactory;
    }

    @WhenReady
    public void init(CuratorComponent curatorManager, BlobClientResource blobClient, LinkManager linkManager, BlobCollectionRegistrar blobCollectionRegistrar) throws Exception, RESTError {
        // Passes the constructor-injected lock factory to the base class.
        super.init(curatorManager, blobClient, linkManager, this.lockFactory);
    }

    /**
     * Always returns a present Optional, so every blob gets an IsPartOf link from the blob to the
     * "_shared" group.
     */
    public Optional<Link> getBlobLink(BlobToUpload blob) {
        return Optional.of(Link.create(FusionResource.blob(blob.id),
                FusionResource.group("_shared"), LinkType.IsPartOf));
    }

    public String getLockZnode() {
        return LOCK_ZNODE;
    }

    /**
     * Keys are file names and values their content types; ImmutableMap keeps this order when
     * iterated.
     */
    private static Map<String, String> BLOBS = ImmutableMap.of(
            "arxiv-fusion.json", "application/json",
            "Iowa_Liquor_Sales.csv", "text/csv",
            "Revolution-Session-Data.csv", "text/csv"
    );
    private static final String RESOURCE_PARENT_PATH  = "/datasets/";
    private static final String BLOBS_PREFIX = "quickstart";

    public Map<String, String> getBlobData() {
        return BLOBS;
    }

    protected String getResourceParentPath() {
        return RESOURCE_PARENT_PATH;
    }

    protected String getBlobPrefix() {
        return BLOBS_PREFIX;
    }
}
