/*
 * Tells the shared blob registrar which autocomplete resources to load: two JSON files with their
 * content types, read from the classpath root under the "autocomplete" prefix. Each loaded blob is
 * linked to the "_system" app with an InContextOf link. init only delegates to the base class.
 */
package com.ixsadex.apollo.pipeline;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Map;

public class AutocompleteBlobsLoader extends AbstractBlobsRegistrar {

  @Override
  public void init(FusionClient fusionClient, LinkManager linkManager) throws RESTError {
    super.init(fusionClient, linkManager);
  }

  @Override
  public Link getBlobLink(BlobToUpload blob) {
    return Link.create(
            FusionResource.blob(blob.id),
            FusionResource.app("_system"),
            LinkType.InContextOf);
  }

  /**
   * Keys are resource file names and values are the content types sent with each upload.
   */
  private static Map<String, String> BLOBS = ImmutableMap.<String, String>of(
          "autocomplete_documentation.json",
          "application/json",

          "autocomplete_ui-panel.json",
          "application/json"
  );

  @Override
  public Map<String, String> getBlobData() {
    return BLOBS;
  }

  @Override
  protected String getResourceParentPath() {
    return "/";
  }

  @Override
  protected String getBlobPrefix() {
    return "autocomplete";
  }

}
