/*
 * Reads and writes Solr configuration files kept in ZooKeeper through Curator, finding them by the
 * config set a collection points to. Each lookup first reads the collection's node under
 * /collections and takes configName from its JSON, then builds /configs/<configSet>/<configPath>
 * from ConfigSetUploader's root constant. The XML methods wrap the byte-level get and save with a
 * parse or serialize step through XmlUtils.
 */
package com.ixsadex.apollo.solr.client;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.solr.XmlUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.w3c.dom.Document;

/**
 * Read and save Solr configuration files with Zookeeper
 */
public class ConfigSetManager {

  private static final String COLLECTIONS_ZKNODE = "/collections";
  private CuratorFramework curator;

  public ConfigSetManager(CuratorFramework curator) {
    this.curator = curator;
  }

  /**
   * Reads the JSON stored on /collections/<collection> and returns its configName; fields other
   * than configName are ignored, and the result is null when the JSON has no configName.
   */
  public String getConfigSetForCollection(String collection) throws Exception {
    String node = ZKPaths.makePath(COLLECTIONS_ZKNODE, collection);
    byte[] data = curator.getData().forPath(node);
    ObjectMapper mapper = new ObjectMapper();
    CollectionProperties props = mapper.readValue(data, CollectionProperties.class);
    return props.configName;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class CollectionProperties {
    public String configName;
  }

  /**
   * Fetch a config file by path. It's supposed to be a path relative to config zk node.
   * Example: collection=mobile, configPath=solrconfig.xml
   */
  public byte[] getCollectionConfig(String collection, String configPath) throws Exception {
    String configSet = getConfigSetForCollection(collection);

    // The config set is resolved on every call, so a collection that was switched to another
    // config set is read from its current one.
    String node = getPathForConfigFile(configSet, configPath);

    return curator.getData().forPath(node);
  }

  public void saveCollectionConfig(String collection, String configPath, byte[] data) throws Exception {
    String configSet = getConfigSetForCollection(collection);

    String node = getPathForConfigFile(configSet, configPath);
    // Existing nodes are overwritten with setData; otherwise a new node is created, and because
    // create() here does not create parents, a configPath in a subdirectory needs that parent node
    // to exist already.
    if (curator.checkExists().forPath(node) != null) {
      // node exists
      curator.setData().forPath(node, data);
    } else {
      // node does not exist
      curator.create().forPath(node, data);
    }
  }

  public Document getXmlConfig(String collection, String configPath) throws Exception {
    byte[] data = getCollectionConfig(collection, configPath);
    return XmlUtils.parseXmlDocument(data);
  }

  public void saveXmlConfig(String collection, String configPath, Document doc) throws Exception {
    byte[] data = XmlUtils.serializeXmlDocument(doc);
    saveCollectionConfig(collection, configPath, data);
  }

  /**
   * Example: configSet mobile with configName solrconfig.xml gives /configs/mobile/solrconfig.xml.
   */
  public String getPathForConfigFile(String configSet, String configName) {
    String configPath = getPathForConfigSet(configSet);
    return ZKPaths.makePath(configPath, configName);
  }

  public String getPathForConfigSet(String configSet) {
    return ZKPaths.makePath(ConfigSetUploader.CONFIGS_ZKNODE, configSet);
  }
}
