/*
 * Registers the quickstart sample datasets through the shared blob registrar once the application
 * is ready. It supplies one JSON file and two CSV files with their content types, read from
 * "/datasets/" under the "quickstart" prefix. Each blob is linked to the "_shared" group with an
 * IsPartOf link. It also names the ZooKeeper lock node the base class receives through
 * getLockZnode.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Map;

@Singleton
@AutoBindSingleton
public class QuickstartBlobsRegistrar extends AbstractBlobsRegistrar {

  /**
   * Resolves to "/locks/QuickstartBlobsRegistrar"; renaming the class changes the lock path.
   */
  private static final String LOCK_ZNODE =
          "/locks/" + QuickstartBlobsRegistrar.class.getSimpleName();

  @Override
  @WhenReady
  public void init(CuratorComponent curatorComponent, BlobClientResource blobClientResource, LinkManager linkManager) throws Exception, RESTError {
    // Runs when the application reports ready; the injected ZooKeeper, blob and link clients are
    // passed unchanged to the base class.
    super.init(curatorComponent, blobClientResource, linkManager);
  }

  @Override
  public Link getBlobLink(BlobToUpload blob) {
    return Link.create(
            FusionResource.blob(blob.id),
            FusionResource.group("_shared"),
            LinkType.IsPartOf);
  }

  @Override
  public String getLockZnode() {
    return LOCK_ZNODE;
  }

  /**
   * Keys are resource file names under RESOURCE_PARENT_PATH; values are the content types used for
   * upload.
   */
  private static Map<String, String> BLOBS = ImmutableMap.<String, String>of(
          "arxiv-fusion.json",
          "application/json",

          "Iowa_Liquor_Sales.csv",
          "text/csv",

          "Revolution-Session-Data.csv",
          "text/csv"
  );

  private static final String RESOURCE_PARENT_PATH = "/datasets/";

  private static final String BLOBS_PREFIX = "quickstart";

  @Override
  public Map<String, String> getBlobData() {
    return BLOBS;
  }

  @Override
  protected String getResourceParentPath() {
    return RESOURCE_PARENT_PATH;
  }

  @Override
  protected String getBlobPrefix() {
    return BLOBS_PREFIX;
  }

}
