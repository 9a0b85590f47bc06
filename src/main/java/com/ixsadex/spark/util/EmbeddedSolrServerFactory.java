/*
 * Builds an in-process Solr server for a SolrCloud collection. It copies the collection's config
 * set from ZooKeeper into a fresh temporary Solr home, optionally overwrites solrconfig.xml and
 * solr.xml from classpath resources, and loads a CoreContainer with one core named after the
 * collection. Servers and their homes are tracked in two maps keyed by "zkHost::collection".
 * Creating a server again for the same key, or calling shutdown, closes the old server and deletes
 * its home. Both public methods synchronize on the instance, which keeps the two maps consistent.
 */
package com.ixsadex.spark.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.common.cloud.SolrZkClient;
import org.apache.solr.common.cloud.ZkConfigManager;
import org.apache.solr.common.cloud.ZkStateReader;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates local (embedded) Solr servers that mirror the configuration of a SolrCloud collection:
 * the collection's config set is downloaded from ZooKeeper into a temporary Solr home, and its
 * solrconfig.xml replaced by one from the classpath. Each call for a collection creates a new
 * server and shuts down the one created before for it.
 */
public class EmbeddedSolrServerFactory {

  private static final Logger log = LoggerFactory.getLogger(EmbeddedSolrServerFactory.class);

  public static final EmbeddedSolrServerFactory singleton = new EmbeddedSolrServerFactory();

  private static final String DEFAULT_SOLR_XML = "<solr></solr>";

  /**
   * Both maps use the same keys and are updated together by getEmbeddedSolrServer and
   * shutdown(key).
   */
  private final Map<String, EmbeddedSolrServer> servers = new HashMap<>();
  private final Map<String, File> solrHomes = new HashMap<>();

  public synchronized EmbeddedSolrServer getEmbeddedSolrServer(String zkHost, String collection,
      String solrConfigXmlOnClasspath, String solrXmlOnClasspath) throws Exception {
    String key = zkHost + "::" + collection;
    // Closes and removes any previous server for this key first, so a caller still holding that
    // server ends up with a closed one.
    shutdown(key);

    // Characters other than letters, digits, dot, underscore and hyphen become underscores; for
    // example "logs/v2" gives the prefix "embedded-solr-logs_v2".
    File solrHome = Files.createTempDirectory("embedded-solr-" + collection.replaceAll("[^A-Za-z0-9._-]", "_")).toFile();
    Path confDir = solrHome.toPath().resolve(collection).resolve("conf");
    Files.createDirectories(confDir);

    // 30000 is the ZooKeeper client timeout in milliseconds; the client is closed as soon as the
    // config is on disk.
    try (SolrZkClient zkClient = new SolrZkClient(zkHost, 30000)) {
      ZkStateReader reader = new ZkStateReader(zkClient);
      String configName = reader.readConfigName(collection);
      new ZkConfigManager(zkClient).downloadConfigDir(configName, confDir);
      log.info("Downloaded config set {} of {} to {}", configName, collection, confDir);
    }

    // Overwrites the downloaded solrconfig.xml; a null resource keeps the one from ZooKeeper.
    if (solrConfigXmlOnClasspath != null) {
      copyResource(solrConfigXmlOnClasspath, confDir.resolve("solrconfig.xml"));
    }
    Path solrXml = solrHome.toPath().resolve("solr.xml");
    if (solrXmlOnClasspath != null) {
      copyResource(solrXmlOnClasspath, solrXml);
    } else {
      // A minimal solr.xml lets the CoreContainer load with default settings.
      Files.write(solrXml, DEFAULT_SOLR_XML.getBytes(StandardCharsets.UTF_8));
    }

    CoreContainer coreContainer = new CoreContainer(solrHome.toPath(), new java.util.Properties());
    try {
      coreContainer.load();
      // The core's instance directory is the collection folder holding conf, and the core name
      // matches the one EmbeddedSolrServer is given below.
      coreContainer.create(collection, solrHome.toPath().resolve(collection), Collections.<String, String>emptyMap(), false);
    } catch (Exception e) {
      // Cleans up the half-built container and the temporary home; the maps hold nothing for this
      // key, since shutdown already removed it.
      coreContainer.shutdown();
      FileUtils.deleteQuietly(solrHome);
      throw e;
    }
    EmbeddedSolrServer server = new EmbeddedSolrServer(coreContainer, collection);
    servers.put(key, server);
    solrHomes.put(key, solrHome);
    return server;
  }

  private static void copyResource(String resource, Path target) throws IOException {
    // ClassLoader.getResourceAsStream takes paths without a leading slash, unlike
    // Class.getResourceAsStream.
    String path = resource.startsWith("/") ? resource.substring(1) : resource;
    try (InputStream in = EmbeddedSolrServerFactory.class.getClassLoader().getResourceAsStream(path)) {
      if (in == null) {
        throw new IOException("Resource " + resource + " not found on the classpath");
      }
      Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /** Shuts down the server last created for the collection and deletes its Solr home. */
  public synchronized void shutdown(String zkHost, String collection) {
    shutdown(zkHost + "::" + collection);
  }

  /**
   * Callers must hold the instance lock, which both public callers do.
   */
  private void shutdown(String key) {
    EmbeddedSolrServer server = servers.remove(key);
    if (server != null) {
      try {
        server.close();
      } catch (IOException e) {
        log.warn("Failed to close embedded Solr server {} due to: {}", key, e.toString());
      }
    }
    File home = solrHomes.remove(key);
    if (home != null) {
      FileUtils.deleteQuietly(home);
    }
  }
}
