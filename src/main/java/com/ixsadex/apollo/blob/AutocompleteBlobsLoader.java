package com.ixsadex.apollo.blob;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.links.Link;

import java.util.Map;
import java.util.Optional;

/**
 * Loads the autocomplete documents shipped with the platform (the UI panels; the documentation
 * blob comes from its refresh task) into the blob store under "autocomplete/", from where the
 * system autocomplete indexes them.
 */
public class AutocompleteBlobsLoader extends AbstractBlobsRegistrar {

  /** File name (classpath resource under /autocomplete/) to content type. */
  private static final Map<String, String> BLOBS = ImmutableMap.of(
      "autocomplete_ui-panel.json", "application/json");

  @Override
  public Optional<Link> getBlobLink(BlobToUpload blob) {
    return Optional.empty();
  }

  @Override
  public Map<String, String> getBlobData() {
    return BLOBS;
  }

  @Override
  protected String getResourceParentPath() {
    return "/autocomplete/";
  }

  @Override
  protected String getBlobPrefix() {
    return "autocomplete";
  }
}
