/*
 * Immutable record of a plugin installation: a checksum, the install time, the location of a
 * previously installed copy and a free-form metadata map. Jackson builds it through the annotated
 * constructor, and InstalledPluginManifestUtil writes it out through the getters.
 */
package com.ixsadex.connectors.plugin.install;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.Map;

/**
 * This sort of contains the metadata used for installing a plugin.
 */
public class InstalledPluginManifest {

  private final String checksum;
  private final Date installedAt;
  private final String previouslyInstalledPluginLocation;
  private final Map<String, Object> metadata;

  /**
   * Jackson binds each constructor argument to the JSON property of the same name and passes null
   * for any property missing from the input.
   */
  @JsonCreator
  public InstalledPluginManifest(@JsonProperty("checksum") String checksum,
                                 @JsonProperty("installedAt") Date installedAt,
                                 @JsonProperty("previouslyInstalledPluginLocation") String previouslyInstalledPluginLocation,
                                 @JsonProperty("metadata") Map<String, Object> metadata) {
    this.checksum = checksum;
    this.installedAt = installedAt;
    this.previouslyInstalledPluginLocation = previouslyInstalledPluginLocation;
    this.metadata = metadata;
  }

  public String getChecksum() {
    return checksum;
  }

  public Date getInstalledAt() {
    return installedAt;
  }

  public String getPreviouslyInstalledPluginLocation() {
    return previouslyInstalledPluginLocation;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }
}
