/*
 * Holds the connector's settings as a mutable bean with no logic: MongoDB connection details (a
 * URL or host and credential lists, a read preference and tag sets), the Solr target and its
 * threading, queueing and commit settings, and switches for oplog processing and the initial sync.
 * Values are only stored and returned, with no validation. Defaults come solely from the field
 * initializers. Most accessors pair by name, but the read-preference getter is singular while its
 * field and setter are plural.
 */
package com.ixsadex.mongodb;

import java.util.List;
import java.util.Map;

public class ConnectorProperties {

  // the mongo db connection string
  private String mongoDbUrl;
  /**
   * Left null until set, so callers must check it before using it.
   */
  private String solrUrl = null;

  private boolean clearSolrIndex = false;
  //Default value for num solr threads and queue size
  private int solrServerThreadCount = 0;
  private int solrQueueSize = 0;

  private String documentConverterClass;

  private String namespaceInclusions;

  /**
   * Defaults to 100 when never set.
   */
  private int solrCommitFrequency = 100;

  /**
   * Oplog processing and the initial sync are both on unless turned off.
   */
  private boolean processOplog = true;

  private boolean performInitialSync = true;

  /**
   * Both sizes default to zero when unset.
   */
  private int documentQueueSize = 0;
  private int batchSizeCommit = 0;

  private String readPreferences;
  /**
   * Each entry is one tag set, kept as a map of tag names to values.
   */
  private List<Map<String, Object>> tagSetList;

  /**
   * Each host and each credential is an untyped map, so the keys inside are not checked here.
   */
  private List<Map<String, Object>> mongoDbListHosts;
  private List<Map<String, Object>> mongoDbListCredentials;
  
  
  public String getMongoDbUrl() {
    return mongoDbUrl;
  }
  public void setMongoDbUrl(String mongoDbUrl) {
    this.mongoDbUrl = mongoDbUrl;
  }
  
  public void setMongoDbListHosts(List<Map<String, Object>> listHosts) {
      this.mongoDbListHosts = listHosts;
  }
  public List<Map<String, Object>> getMongoDbListHosts() {
    return mongoDbListHosts;
  }
  public void setMongoDbListCredentials(List<Map<String, Object>> listCredentials) {
      this.mongoDbListCredentials = listCredentials;
  }
  public List<Map<String, Object>> getMongoDbListCredentials() {
      return mongoDbListCredentials;
  }
  
  
  public String getSolrUrl() {
    return solrUrl;
  }
  public void setSolrUrl(String solrUrl) {
    this.solrUrl = solrUrl;
  }

  public String getDocumentConverterClass() {
    return documentConverterClass;
  }
  public void setDocumentConverterClass(String documentConverterClass) {
    this.documentConverterClass = documentConverterClass;
  }

  public boolean isClearSolrIndex() {
    return clearSolrIndex;
  }
  public void setClearSolrIndex(boolean clearSolrIndex) {
    this.clearSolrIndex = clearSolrIndex;
  }

  public int getSolrServerThreadCount() {
    return solrServerThreadCount;
  }
  public void setSolrServerThreadCount(int numThreads) {
    this.solrServerThreadCount = numThreads;
  }
  public int getSolrQueueSize() {
    return solrQueueSize;
  }
  public void setSolrQueueSize(int solrQueueSize) {
    this.solrQueueSize = solrQueueSize;
  }

  public String getNamespaceInclusions() {
    return namespaceInclusions;
  }
  public void setNamespaceInclusions(String namespaceInclusions) {
    this.namespaceInclusions = namespaceInclusions;
  }

  public int getSolrCommitFrequency() {
    return solrCommitFrequency;
  }
  public void setSolrCommitFrequency(int solrCommitFrequency) {
    this.solrCommitFrequency = solrCommitFrequency;
  }

  public boolean getProcessOplog() {
    return processOplog;
  }
  public void setProcessOplog(boolean processOplog) {
    this.processOplog = processOplog;
  }

  public boolean getPerformInitialSync() {
    return performInitialSync;
  }
  public void setPerformInitialSync(boolean performInitialSync) {
    this.performInitialSync = performInitialSync;
  }

  /**
   * The int field is boxed on return, so this never returns null.
   */
  public Integer getBatchSizeCommit() {
    return batchSizeCommit;
  }
  /**
   * Passing null throws a NullPointerException when the value is unboxed into the int field.
   */
  public void setBatchSizeCommit(Integer batchSizeCommit) {
    this.batchSizeCommit = batchSizeCommit;
  }

  public int getDocumentQueueSize() {
    return documentQueueSize;
  }
  public void setDocumentQueueSize(int documentQueueSize) {
    this.documentQueueSize = documentQueueSize;
  }
  public void setReadPreferences(String readPreferences) {
    this.readPreferences = readPreferences;
  }

  /**
   * Returns the value stored by setReadPreferences.
   */
  public String getReadPreference() {
    return readPreferences;
  }

  public void setTagSetList(List<Map<String, Object>> tagSetList) {
    this.tagSetList = tagSetList;
  }

  public List<Map<String, Object>> getTagSetList() {
    return tagSetList;
  }
}
