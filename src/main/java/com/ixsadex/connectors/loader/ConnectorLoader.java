package com.ixsadex.connectors.loader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.connectors.models.ConnectorConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class loader of one classic connector plugin directory: the directory itself and the jars
 * in it and in its "lib" folder. The connectors the plugin implements are read from the
 * "connectors.json" files (a JSON array of connector configs) found in them.
 */
public class ConnectorLoader extends URLClassLoader {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorLoader.class);
  public static final String CONNECTORS_JSON = "connectors.json";

  private final File pluginDir;
  private Map<String, ConnectorConfig> impls;
  private Map<String, String> implResources;

  public ConnectorLoader(File pluginDir, ClassLoader parent) {
    super(urlsOf(pluginDir), parent);
    this.pluginDir = pluginDir;
  }

  public File getPluginDir() {
    return pluginDir;
  }

  /** The connectors of the plugin by name; the first definition of a name wins. */
  public synchronized Map<String, ConnectorConfig> getImpls() {
    if (impls == null) {
      load();
    }
    return impls;
  }

  /** Where each connector of {@link #getImpls()} was defined. */
  public synchronized Map<String, String> getImplResources() {
    if (implResources == null) {
      load();
    }
    return implResources;
  }

  private void load() {
    Map<String, ConnectorConfig> configs = new LinkedHashMap<>();
    Map<String, String> resources = new LinkedHashMap<>();
    ObjectMapper om = new ObjectMapper();
    try {
      Enumeration<URL> urls = findResources(CONNECTORS_JSON);
      while (urls.hasMoreElements()) {
        URL url = urls.nextElement();
        try (InputStream in = url.openStream()) {
          for (JsonNode node : om.readTree(in)) {
            // connectors.json files name the connector class "connectorsClass"
            if (node instanceof ObjectNode && !node.has("connectorClass") && node.has("connectorsClass")) {
              ((ObjectNode) node).set("connectorClass", node.get("connectorsClass"));
            }
            ConnectorConfig config = om.treeToValue(node, ConnectorConfig.class);
            if (config.getName() == null) {
              LOG.warn("Connector without a name in {}", url);
            } else if (!configs.containsKey(config.getName())) {
              configs.put(config.getName(), config);
              resources.put(config.getName(), url.toString());
            }
          }
        }
      }
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read the connectors of " + pluginDir, e);
    }
    impls = Collections.unmodifiableMap(configs);
    implResources = Collections.unmodifiableMap(resources);
  }

  private static URL[] urlsOf(File dir) {
    List<URL> urls = new ArrayList<>();
    try {
      urls.add(dir.toURI().toURL());
      for (File folder : new File[]{dir, new File(dir, "lib")}) {
        File[] jars = folder.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
          for (File jar : jars) {
            urls.add(jar.toURI().toURL());
          }
        }
      }
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Bad plugin directory " + dir, e);
    }
    return urls.toArray(new URL[0]);
  }
}
