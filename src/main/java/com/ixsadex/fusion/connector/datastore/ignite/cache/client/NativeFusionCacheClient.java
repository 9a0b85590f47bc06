/*
 * Implements FusionCacheClient for a single named collection. Adds go through the index pipeline
 * proxy, while commits, scans, lookups and deletes go through the Solr proxy. Single-item add and
 * delete forward to their batch forms. Checked failures are logged and wrapped in
 * RuntimeException, and runtime failures in the delete paths are logged and rethrown unchanged.
 * Both proxies are transient, so after default Java deserialization only the collection name
 * survives and the proxies are null.
 */
package com.ixsadex.fusion.connector.datastore.ignite.cache.client;

import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.FusionSolrProxy;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NativeFusionCacheClient implements FusionCacheClient, Serializable {
  private static final transient Logger logger = LogManager.getLogger(NativeFusionCacheClient.class);

  private final String collectionName;

  private final transient FusionSolrProxy fusionSolrProxy;

  private final transient FusionGenericProxyIndexPipelines proxyIndexPipelines;

  public NativeFusionCacheClient(String collectionName, FusionClient fusionClient) {
    this.collectionName = Preconditions.checkNotNull(collectionName);

    Preconditions.checkNotNull(fusionClient);
    fusionSolrProxy = new FusionSolrProxy(fusionClient);
    proxyIndexPipelines = new FusionGenericProxyIndexPipelines(fusionClient);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void add(Map<String, Object> document) {
    // Wrapping the document in a one-element list lets single and batch adds share the same
    // conversion and error handling.
    add(Arrays.asList(document));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void add(Collection<Map<String, Object>> documents) {
    try {
      // Each map becomes a pipeline document, and the batch is sent in one call with default index
      // parameters and an empty extra map.
      proxyIndexPipelines.addDocument(collectionName, collectionName, IndexParams.builder().build(),
              documents.stream().map(PipelineDocumentUtils::mapToPipelineDocument).collect(Collectors.toList()),
              Collections.emptyMap());
    } catch (Exception e) {
      logger.error("Problem adding documents", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void commit() {
    // Not wrapped in try, so any exception from the proxy reaches the caller as thrown.
    fusionSolrProxy.commit(collectionName);
  }

  @Override
  public void loadAll(Consumer<Map<String, Object>> consumer) {
    try {
      fusionSolrProxy.loadAll(collectionName, consumer);
    } catch (Exception e) {
      logger.error("Problem loading all", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void delete(String id) {
    logger.info("Deleting Connector document from Collection [{}]", collectionName);
    // Logs here and then again in the batch form, which reports a count of one.
    delete(Collections.singletonList(id));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void delete(Collection<String> ids) {
    try {
      logger.info("Deleting Connector documents [{}] from Collection [{}]", ids.size(), collectionName);
      fusionSolrProxy.delete(collectionName, ids);
    } catch (RuntimeException e) {
      logger.error("Problem deleting documents", e);
      throw e;
    } catch (Exception e) {
      logger.error("Problem deleting documents", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public void deleteAll() {
    try {
      logger.info("Deleting ALL Connector documents from Collection [{}]", collectionName);
      fusionSolrProxy.deleteAll(collectionName);
    } catch (RuntimeException e) {
      logger.error("Problem deleting documents", e);
      throw e;
    } catch (Exception e) {
      logger.error("Problem deleting documents", e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public Map<String, Object> getById(String id) {
    try {
      logger.debug("Attempting to load item from cache: {}", id);
      return fusionSolrProxy.getById(collectionName, id);
    } catch (Exception e) {
      logger.error("Problem getting item by ID", e);
      throw new RuntimeException(e);
    } finally {
      // Runs on both success and failure, so every lookup logs a closing debug line.
      logger.debug("Done attempting to load item from cache: {}", id);
    }
  }

  @Override
  public void close() {

  }

  @Override
  public Map<Object, Map<String, Object>> getAllAsMap(Collection<String> keyStrings) {
    try {
      // Returns the proxy's map as is, keyed however the proxy keys it.
      return fusionSolrProxy.getAllAsMap(collectionName, keyStrings);
    } catch (Exception e) {
      logger.error("Problem fetching items by IDs", e);
      throw new RuntimeException(e);
    }
  }
}
