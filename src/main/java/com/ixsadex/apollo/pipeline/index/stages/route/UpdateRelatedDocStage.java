/*
 * For each pipeline document that the config matches with a real-time get or a lookup query, it
 * builds an atomic "set" update from the configured fields, then on a shared thread pool finds the
 * related Solr doc's id and sends the update to that doc. process resolves both queries and
 * returns the document unchanged, skipping docs that match neither query or whose cache key was
 * recently stored. findAndUpdateRelatedAsync prefers rtgRelatedDoc over lookupRelatedDoc. It
 * stores the found id in the expiring cache only after the send succeeds. Failures inside the task
 * are logged and never reach the pipeline.
 */
package com.ixsadex.apollo.pipeline.index.stages.route;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.route.UpdateRelatedDocConfig;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lookup a related doc using rtg or some other query, then
 * send an atomic update to the related doc by only sending the
 * configured fields to update.
 * <p>
 * Note this all happens asynchronously and uses a recently updated
 * doc cache to avoid needless lookups.
 */
@AutoDiscover(type = "update-existing-doc")
public class UpdateRelatedDocStage extends SimpleIndexStage<UpdateRelatedDocConfig> {

  private static final Logger log = LoggerFactory.getLogger(UpdateRelatedDocStage.class);

  /**
   * Shared by every instance of this stage; with 8 fixed threads, further tasks wait in the pool's
   * queue until a thread frees up.
   */
  private static final Executor executor =
      Executors.newFixedThreadPool(8, new ThreadFactoryBuilder().setNameFormat("updateRelatedDoc-%d").build());

  private final SolrClientFactory solrClientFactory;
  /**
   * Absent when caching is disabled; otherwise it maps a cache key to the related doc id, holding
   * at most 500 entries that each expire the configured number of seconds after being written.
   */
  private final Optional<Cache<String, Object>> recentlyUpdatedDocs;
  private final String idField;
  /**
   * Prefix stripped from the rtg query, e.g. an id field "id" gives "id:".
   */
  private final String idFieldPfx;

  @Inject
  public UpdateRelatedDocStage(@Assisted StageAssistFactoryParams params, SolrClientFactory solrClientFactory) {
    super(params);
    this.solrClientFactory = solrClientFactory;

    // A null setting falls back to 120 seconds, while zero or a negative value disables the cache.
    Integer secsToCacheRecentlyUpdatedDocs = getConfiguration().getSecsToCacheRecentlyUpdatedDocs();
    if (secsToCacheRecentlyUpdatedDocs == null)
      secsToCacheRecentlyUpdatedDocs = new Integer(120); // default to 2 minutes ...
    recentlyUpdatedDocs = secsToCacheRecentlyUpdatedDocs > 0
        ? Optional.of(CacheBuilder.newBuilder()
                          .maximumSize(500)
                          .expireAfterWrite(secsToCacheRecentlyUpdatedDocs, TimeUnit.SECONDS)
                          .build()
    )
        : Optional.absent();

    idField = getConfiguration().getIdField();
    idFieldPfx = idField + ":";
  }

  @Override
  public PipelineDocument process(PipelineDocument doc, Context context) throws Exception {
    UpdateRelatedDocConfig config = getConfiguration();
    boolean isDebug = log.isDebugEnabled();

    String rtg = config.documentMatchesRTG(doc);
    if (isDebug)
      log.debug("Resolved real-time get query={} for doc {}", rtg, doc.getId());

    String lookupQuery = config.documentMatches(doc);
    if (isDebug)
      log.debug("Resolved lookupQuery={} for doc {}", lookupQuery, doc.getId());

    if (rtg == null && lookupQuery == null)
      return doc; // not a doc we care about ...

    String lookupSort = config.getLookupSort();
    // The configured collection wins over the context's "collection" property.
    String collection = config.getCollection() != null ? config.getCollection() : context.getProperty("collection", String.class);
    // Null parts print as "null", e.g. collection "c1", rtg "id:42", no lookup query and no sort
    // give "c1:id:42:null:null".
    String cacheKey = recentlyUpdatedDocs.isPresent()
        ? collection + ":" +  rtg + ":" + lookupQuery + ":" + lookupSort
        : null;

    // The key is stored only after an async update finishes, so documents with the same key that
    // arrive before then are not skipped.
    if (recentlyUpdatedDocs.isPresent() && recentlyUpdatedDocs.get().getIfPresent(cacheKey) != null) {
      if (isDebug) {
        // Read again only for logging; the entry may expire between the two reads, so this can log
        // null.
        Object docId = recentlyUpdatedDocs.get().getIfPresent(cacheKey);
        log.debug("Found doc {} in recently updated cache using key: {}, skipping update!", docId, cacheKey);
      }
      return doc;
    }

    // the lookup and atomic update run async; the related doc id is put in the
    // cache so later docs with the same key skip the update
    findAndUpdateRelatedAsync(cacheKey, rtg, lookupQuery, lookupSort, collection, doc);

    return doc;
  }

  protected void findAndUpdateRelatedAsync(final String cacheKey,
                                           final String rtgQuery,
                                           final String lookupQuery,
                                           final String lookupSort,
                                           final String collection,
                                           final PipelineDocument doc) {
    // Built on the calling thread so field values are read from the document now; the null id set
    // here is replaced inside the task once the related doc is found.
    final SolrInputDocument updateDoc = buildAtomicUpdate(null, doc);
    CompletableFuture.runAsync(() -> {

      long startMs = System.currentTimeMillis();
      Object docId = null;

      if (rtgQuery != null) {
        docId = rtgRelatedDoc(rtgQuery, collection);
      } else if (lookupQuery != null) {
        docId = lookupRelatedDoc(lookupQuery, lookupSort, collection);
      }

      if (docId != null) {
        // Replaces the null id placeholder from buildAtomicUpdate.
        updateDoc.setField(getConfiguration().getIdField(), docId);
        sendUpdateToSolr(collection, docId, updateDoc);
        if (recentlyUpdatedDocs.isPresent())
          recentlyUpdatedDocs.get().put(cacheKey, docId);
      }

      long diffMs = System.currentTimeMillis() - startMs;
      if (log.isDebugEnabled() && docId != null) {
        if (rtgQuery != null) {
          log.debug("Update related doc {} (using RTG) took {} ms", docId, diffMs);
        } else {
          log.debug("Update related doc {} (using lookup) took {} ms", docId, diffMs);
        }
      }

      // The one-second warning covers lookup plus send and fires even when no related doc was
      // found, in which case docId is null.
      if (diffMs > 1000) {
        if (rtgQuery != null) {
          log.warn("Took {} ms to lookup and/or update related doc {} using rtg={}", diffMs, docId, rtgQuery);
        } else {
          log.warn("Took {} ms to lookup and/or update related doc {} using lookup={}", diffMs, docId, lookupQuery);
        }
      }
    }, executor).exceptionally(t -> {
      // Catches exceptions thrown in the task, such as the RuntimeException from sendUpdateToSolr;
      // returning null completes the future normally, so nothing propagates.
      log.error("Failed to lookup and/or update related doc in " + collection + " due to " + t, t);
      return null;
    });
  }

  protected void sendUpdateToSolr(String collection, Object docId, SolrInputDocument updateDoc) {
    SolrClient solrClient = solrClientFactory.getSolrServer(collection);

    Integer commitWithinOverride = getConfiguration().getCommitWithinOverride();
    // A configured override takes precedence over the factory's per-collection commitWithin.
    int commitWithin = commitWithinOverride != null
        ? commitWithinOverride.intValue() : solrClientFactory.getCommitWithin(collection);

    if (log.isDebugEnabled())
      log.debug("Sending atomic update to Solr: {}={}", docId, updateDoc);

    try {
      solrClient.add(collection, updateDoc, commitWithin);
    } catch (SolrServerException e) {
      log.error("Failed to update document " + docId + " due to " + e, e);
      // Rethrowing fails the async task, which skips the cache put and lands in the exceptionally
      // handler.
      throw new RuntimeException(e);
    } catch (IOException e) {
      log.error("Failed to update document " + docId + " due to " + e, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates an atomic update doc using the list of fields to update.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected SolrInputDocument buildAtomicUpdate(Object docId, PipelineDocument doc) {
    UpdateRelatedDocConfig config = getConfiguration();

    SolrInputDocument sid = new SolrInputDocument();
    // docId may be null here; the async caller sets the real id before sending.
    sid.setField(config.getIdField(), docId); // include the unique doc id

    for (KeyValue kvp : config.getFieldsToUpdate()) {
      String key = kvp.getKey();
      String v = kvp.getValue();
      Object fieldValue;

      if (v != null) {
        // A value of the form "${name}" copies the first value of field "name" from the pipeline
        // doc, e.g. "${title}" reads "title"; any other value is used literally, and a null value
        // copies the same-named field.
        if (v.startsWith("${") && v.endsWith("}")) {
          fieldValue = doc.getFirstFieldValue(v.substring(2, v.length() - 1));
        } else {
          fieldValue = v;
        }
      } else {
        fieldValue = doc.getFirstFieldValue(key);
      }

      log.debug("Set {} to {} on doc {}", key, fieldValue, docId);
      // Wrapping each value in a {"set": value} map makes Solr replace only this field on the
      // existing doc; the value may be null.
      sid.setField(key, Collections.singletonMap("set", fieldValue));
    }

    return sid;
  }

  /**
   * Performs the lookup and returns the id of the first matching doc or null if not found.
   */
  protected Object lookupRelatedDoc(String lookupQuery, String lookupSort, String collection) {
    SolrClient solrClient = solrClientFactory.getSolrServer(collection);
    Object docId = null;

    SolrDocumentList docs = null;
    SolrQuery lookupSolrQuery = new SolrQuery(lookupQuery);
    // Only the first match and only the id field are needed; the optional sort decides which match
    // comes first.
    lookupSolrQuery.setRows(1);
    lookupSolrQuery.setFields(idField);

    if (lookupSort != null)
      lookupSolrQuery.set("sort", lookupSort);

    try {
      docs = solrClient.query(collection, lookupSolrQuery).getResults();
    } catch (SolrServerException e) {
      // Errors are logged and swallowed, leaving docs null so the method returns null and no
      // update is sent.
      log.error("Failed to lookup related doc in " + collection + " using query " + lookupSolrQuery + " due to: " + e);
    } catch (IOException e) {
      log.error("Failed to lookup related doc in " + collection + " using query " + lookupSolrQuery + " due to: " + e);
    }

    if (docs == null || docs.size() < 1) {
      log.debug("No related doc found in {} using query {}", collection, lookupSolrQuery);
    } else {
      docId = docs.get(0).getFirstValue(idField);
      log.debug("Found doc with {}={} in {} using lookup query: {}",idField,docId,collection,lookupSolrQuery);
    }

    return docId;
  }

  /**
   * Real-time get by idField; returns the id of the first found doc or null if not found.
   */
  protected Object rtgRelatedDoc(String rtgQuery, String collection) {
    SolrClient solrClient = solrClientFactory.getSolrServer(collection);
    Object docId = null;

    SolrDocumentList docs = null;
    // Expects rtgQuery to start with the id field prefix, e.g. "id:42 AND type:x" with id field
    // "id" leaves "42 AND type:x".
    String rtgId = rtgQuery.substring(idFieldPfx.length());

    String andFilter = null;
    // Splits at the first " AND ", or else at the first " +", into an id and a filter; "42 AND
    // type:x" and "42 +type:x" both give id "42" and filter "type:x", and anything after the split
    // point stays in the filter.
    int at = rtgId.indexOf(" AND ");
    if (at != -1) {
      andFilter = rtgId.substring(at + 5).trim();
      rtgId = rtgId.substring(0, at).trim();
    } else {
      at = rtgId.indexOf(" +");
      if (at != -1) {
        andFilter = rtgId.substring(at + 2).trim();
        rtgId = rtgId.substring(0, at).trim();
      }
    }

    ModifiableSolrParams params = new ModifiableSolrParams();
    params.set("fl", idField);
    params.set("rows", 1);
    if (andFilter != null) {
      // The filter is sent as fq with the get, so the doc is returned only if it also matches.
      params.set("fq", andFilter);
    }

    log.debug("Doing real-time GET for {} in {} with params={}", rtgId, collection, params);
    try {
      docs = solrClient.getById(collection, Collections.singletonList(rtgId), params);
    } catch (SolrServerException e) {
      log.error("Failed to lookup related doc in " + collection + " using real-time GET " + rtgId + " with params=" + params + " due to: " + e);
    } catch (IOException e) {
      log.error("Failed to lookup related doc in " + collection + " using real-time GET " + rtgId + " with params=" + params + " due to: " + e);
    }

    // A null list from a failed request is treated the same as not found.
    if (docs != null && docs.size() >= 1) {
      docId = docs.get(0).getFirstValue(idField);
      log.debug("Found doc with {}={} in {} using lookup query: {}", idField, docId, collection, params);
    } else {
      log.debug("Doc {} not found in {} using query {}", rtgId, collection, params);
    }

    return docId;
  }
}
