/*
 * Reads a plugin zip from a stream supplier and returns its configuration, taken either from a
 * connectors.json array or from a META-INF MANIFEST.MF plugin descriptor, with optional build.info
 * properties attached. getConnectorConfigFromPluginArchive walks the entries once and hands the
 * same zip stream to the matching nested reader, which parses only the current entry. A second
 * descriptor or build.info throws IllegalArgumentException once the first copy parsed to a
 * non-null value, as does finding neither or both descriptor kinds. The zip wrapper is closed only
 * after enableClose in the finally block, after the source stream has been drained.
 */
package com.ixsadex.connectors.utils;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ixsadex.apollo.util.IOUtils;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.PluginConfiguration;
import com.ixsadex.connectors.models.PluginManifest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.pf4j.FusionPluginDescriptorFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the Plugin Archive (Zip) and checks the manifest
 * it could be either the old connectors descriptor (connectors.json)
 * or the newest plugin manifest format
 */
public class ConnectorConfigReader {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorConfigReader.class);

  private final ConnectorsJSONReader jsonReader = new ConnectorsJSONReader();
  private final PluginManifestReader manifestReader = new PluginManifestReader();

  /**
   * iss is called once, and om is used only for connectors.json. The result is a ConnectorConfig
   * or a PluginManifest carrying buildInfo, which stays null when the zip has no build.info.
   */
  public PluginConfiguration getConnectorConfigFromPluginArchive(ObjectMapper om, Supplier<InputStream> iss) throws IOException {
    Preconditions.checkNotNull(iss);

    InputStream is = iss.get();
    IOUtils.NotClosableZipInputStream zis = new IOUtils.NotClosableZipInputStream(is);

    try {
      ConnectorConfig connectorConfig = null;
      PluginManifest pluginManifest = null;
      Map<String, String> buildInfo = null;

      ZipEntry entry;
      while ((entry = zis.getNextEntry()) != null) {
       // connectors.json matches at any depth because of endsWith, whereas build.info must sit at
       // the zip root.
       if (entry.getName().endsWith("connectors.json")) {
          // This only sees earlier results that parsed to non-null, so a second connectors.json
          // after an empty array is accepted.
          throwExceptionIfNotNull(connectorConfig, "Second 'connectors.json' file found in plugin zip");
          connectorConfig = readConnectorConfig(zis, om);
        } else if (entry.getName().startsWith("META-INF") && entry.getName().endsWith("MANIFEST.MF")) {
          throwExceptionIfNotNull(pluginManifest, "Second 'MANIFEST.MF' file found in plugin zip (within `META-INF folder)");
          pluginManifest = readPluginManifest(zis);
        } else if (entry.getName().equals("build.info")) {
          throwExceptionIfNotNull(buildInfo, "Second 'build.info' file found in plugin zip");
          buildInfo = readBuildInfo(zis);
        }
      }

      // A descriptor that parsed to null counts as absent, so an empty connectors.json array or a
      // manifest lacking plugin id or type ends in this not-found error unless the other kind
      // exists.
      throwExceptionIf(connectorConfig == null && pluginManifest == null, "connectors.json or plugin MANIFEST.MF not found, please check your plugin zip");
      throwExceptionIf(connectorConfig != null && pluginManifest != null, "Both connectors.json and plugin MANIFEST.MF found, please check your plugin zip");

      if (connectorConfig != null) {
        connectorConfig.setBuildInfo(buildInfo);
        return connectorConfig;
      } else {
        return pluginManifest.withBuildInfo(buildInfo);
      }

    } finally {
      // read the rest of the underlying stream before closing it
      org.apache.commons.io.IOUtils.skip(is, Long.MAX_VALUE);
      // This cleanup also runs when a check above throws, so the source stream is drained and
      // closed on every exit path.
      zis.enableClose();
      zis.close();
      is.close();
    }
  }

  /**
   * Only the first element of the array is validated and used; an empty array yields null.
   */
  private ConnectorConfig readConnectorConfig(IOUtils.NotClosableZipInputStream zis, ObjectMapper om) throws IOException {
    List<ConnectorConfig> configs = jsonReader.extractFileFromInputStream(om, zis);

    if (configs.size() > 1) {
      logger.warn("connectors.json with more than 1 connector. Only using {}", configs.get(0).getName());
    }

    if (!configs.isEmpty()) {
      return (ConnectorConfig) configs.get(0).validate();
    }

    return null;
  }

  /**
   * Returns null when the manifest can't be read or lacks plugin id or type; otherwise returns the
   * validated manifest.
   */
  private PluginManifest readPluginManifest(IOUtils.NotClosableZipInputStream zis) {
    PluginManifest manifest = manifestReader.extractFileFromInputStream(zis);
    if (manifest == null) {
      return null;
    }

    return (PluginManifest) manifest.validate();
  }

  private Map<String, String> readBuildInfo(IOUtils.NotClosableZipInputStream zis) throws IOException {
    Properties properties = new Properties();
    // Properties.load reads key=value lines from the current entry only; keys and values are then
    // converted to plain strings.
    properties.load(zis);
    return properties.entrySet().stream().collect(Collectors.toMap(entry -> entry.getKey().toString(),
      entry -> entry.getValue().toString()));
  }

  private static class PluginManifestReader extends FusionPluginDescriptorFinder {
    PluginManifestReader() {
      super();
    }

    private PluginManifest extractFileFromInputStream(ZipInputStream zis) {
      try {
        // new Manifest(zis) consumes just the current zip entry; the descriptor built from it is
        // cast to FusionPluginDescriptor.
        FusionPluginDescriptor descriptor = (FusionPluginDescriptor) super.createPluginDescriptor(new Manifest(zis));

        // Both plugin type and plugin id are required; if either is missing, an error is logged
        // and null is returned, which the caller treats as no manifest.
        if (Strings.isNullOrEmpty(descriptor.getPluginType()) || Strings.isNullOrEmpty(descriptor.getPluginId())) {
          logger.error("PluginId is missing in the manifest");
          return null;
        }

        logger.info("Reading Manifest of the plugin '{}' with type '{}'", descriptor.getPluginId(), descriptor.getPluginType());

        return new PluginManifest(descriptor);
      } catch (IOException e) {
        logger.error("A problem while reading the manifest {}", e.getMessage());
        return null;
      }
    }
  }

  private static class ConnectorsJSONReader {
    /**
     * An absent field becomes null rather than an error, and asText renders non-text JSON values
     * as text.
     */
    private String getText(JsonNode node, String field) {
      final JsonNode v = node.get(field);
      return v == null ? null : v.asText();
    }

    /**
     * The element type is String whatever T is, and an absent field gives null.
     */
    private <T> List<T> getList(ObjectMapper om, JsonNode node, String field) {
      final CollectionType type = om.getTypeFactory().constructCollectionType(List.class, String.class);;
      final JsonNode v = node.get(field);
      return v == null ? null : om.convertValue(v, type);
    }

    /**
     * The map value class is passed in, so dbConfig keeps arbitrary JSON values while the other
     * maps convert values to strings.
     */
    private <T> Map<String,T> getMap(ObjectMapper om, JsonNode node, String field, Class<? extends T> type) {
      final JavaType t =om.getTypeFactory().constructMapType(HashMap.class, String.class, type);
      final JsonNode v = node.get(field);
      return v == null ? null : om.convertValue(v, t);
    }

    private List<ConnectorConfig> extractFileFromInputStream(ObjectMapper om, ZipInputStream zis) throws IOException {
      // The entry must hold a JSON array at its top level; each element becomes one
      // ConnectorConfig in file order, with missing fields passed as null.
      final ArrayNode node = om.readValue(zis, ArrayNode.class);

      final List<ConnectorConfig> configs = new ArrayList<>();

      node.elements().forEachRemaining(
        n -> configs.add(new ConnectorConfig(
          getText(n, "name"),
          getText(n, "version"),
          getText(n, "connectorsClass"),
          getText(n, "jobClass"),
          getText(n, "fetcherClass"),
          getMap(om, n, "dbConfig", Object.class),
          getList(om, n, "listeners"),
          getList(om, n, "excludes"),
          getList(om, n, "depends"),
          getList(om, n, "natives"),
          getMap(om, n, "environment", String.class),
          getMap(om, n, "types", String.class),
          getMap(om, n, "metadata", String.class)
        )));

      return configs;
    }
  }

  private static void throwExceptionIfNotNull(Object reference, String errorMessage) {
    throwExceptionIf(reference != null, errorMessage);
  }

  /**
   * The duplicate and missing-descriptor checks all throw IllegalArgumentException through this
   * method.
   */
  private static void throwExceptionIf(boolean expression, String errorMessage) {
    if (expression) {
      throw new IllegalArgumentException(errorMessage);
    }
  }
}
