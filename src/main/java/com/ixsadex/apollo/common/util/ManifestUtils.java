package com.ixsadex.apollo.common.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/** Reading JAR/WAR manifests. */
public class ManifestUtils {
  /** Manifest attribute holding the Fusion version an archive was built for. */
  public static final String FUSION_VERSION_ATTRIBUTE = "Fusion-Version";

  // The manifest is one of the first entries of an archive; this much read-ahead is kept so the
  // stream can be rewound for the caller.
  private static final int READ_LIMIT = 64 * 1024 * 1024;

  private ManifestUtils() {
  }

  /**
   * The Fusion-Version attribute of the archive's manifest, if any. The stream is marked and reset,
   * so the caller can read the archive again from the start.
   */
  public static Optional<String> readFusionVersionFromManifest(BufferedInputStream archive) throws IOException {
    archive.mark(READ_LIMIT);
    try {
      JarInputStream jar = new JarInputStream(archive);
      Manifest manifest = jar.getManifest();
      if (manifest == null) {
        return Optional.empty();
      }
      return Optional.ofNullable(manifest.getMainAttributes().getValue(FUSION_VERSION_ATTRIBUTE));
    } finally {
      archive.reset();
    }
  }

  /**
   * Main attributes as name to value; each named section as a nested map under its name.
   */
  public static Map<String, Object> convert(Manifest manifest) {
    Map<String, Object> result = new LinkedHashMap<>(toMap(manifest.getMainAttributes()));
    for (Map.Entry<String, Attributes> entry : manifest.getEntries().entrySet()) {
      result.put(entry.getKey(), toMap(entry.getValue()));
    }
    return result;
  }

  private static Map<String, String> toMap(Attributes attributes) {
    Map<String, String> map = new LinkedHashMap<>();
    for (Map.Entry<Object, Object> e : attributes.entrySet()) {
      map.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
    }
    return map;
  }
}
