/*
 * Turns an InstalledPluginManifest into a JSON string with the given ObjectMapper, and builds one
 * back from a JSON stream.
 */
package com.ixsadex.connectors.plugin.install;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;

public class InstalledPluginManifestUtil {

  String serialize(ObjectMapper om, InstalledPluginManifest manifest) throws IOException {
    return om.writeValueAsString(manifest);
  }

  /**
   * The JSON is read into a generic map and each field is picked by key; installedAt is taken as
   * epoch milliseconds and metadata as a nested map.
   */
  InstalledPluginManifest deserialize(ObjectMapper om, InputStream metadata) throws IOException {
    Map<String, Object> m =
        om.readValue(metadata, om.getTypeFactory().constructMapType(Map.class, String.class, Object.class));
    return new InstalledPluginManifest(
        (String) m.get("checksum"),
        new Date((Long) m.get("installedAt")),
        (String) m.get("previouslyInstalledPluginLocation"),
        (Map<String, Object>) m.get("metadata"));
  }

}
