/*
 * Buffers access-control changes as Solr update documents in a bounded queue, and scheduled tasks
 * send them in batches to the access collection. Adds become documents holding id, type, inbound
 * and outbound lists and an optional label. Deletes expand into delete-by-id, delete-by-query and
 * atomic field removals, some found through graph queries on the same collection. pendingItems
 * counts documents queued but not yet handled by a batch; it drives isWorking and lets close wait
 * before stopping the tasks and committing.
 */
package com.ixsadex.fusion.connector.data.processors.accesscontrol;

import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.DeleteAccessControlItem;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlInfo;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.service.FusionGraphSolrProxy;
import com.ixsadex.fusion.service.FusionSolrUpdateRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAccessControlStore implements AccessControlStore {

  private static final Logger logger = LoggerFactory.getLogger(DefaultAccessControlStore.class);

  private final FusionGraphSolrProxy graphSolr;
  private final AccessControlInfo accessControlInfo;
  /**
   * Created in the constructor with numThreads threads and shut down only in close.
   */
  private final ScheduledExecutorService executorService;

  private static final String PREFIX = DefaultAccessControlStore.class.getName();
  final static String BATCH_SIZE_PROP = PREFIX + ".batchSize";
  final static String QUEUE_CAPACITY_PROP = PREFIX + ".queueCapacity";
  final static String WAIT_TIMEOUT_PROP = PREFIX + ".waitTimeout";
  final static String NUM_THREADS_PROP = PREFIX + ".numThreads";
  /**
   * Each setting is read once per instance from a JVM system property, falling back to the shown
   * default; a non-numeric value makes Integer.valueOf throw, so construction fails.
   */
  private final int batchSize = Integer.valueOf(System.getProperty(BATCH_SIZE_PROP, "500"));
  private final int queueCapacity = Integer.valueOf(System.getProperty(QUEUE_CAPACITY_PROP, "20000"));
  private final int waitTimeout = Integer.valueOf(System.getProperty(WAIT_TIMEOUT_PROP, "5000"));
  private final int numThreads = Integer.valueOf(System.getProperty(NUM_THREADS_PROP, "8"));
  /**
   * Bounded: once it holds queueCapacity documents, put in accept blocks the producer until a
   * batch drains space.
   */
  private final BlockingQueue<Map<String, Object>> docs = Queues.newArrayBlockingQueue(queueCapacity);

  /**
   * Raised before a document enters the queue and reduced by the batch size after each send
   * attempt, so it stays above zero while any document is waiting or being sent.
   */
  private final AtomicLong pendingItems = new AtomicLong();

  /**
   * Held across both the drain and the send, so no task starts draining while another task's batch
   * is still in flight.
   */
  private final Object sendLock = new Object();


  @Inject
  public DefaultAccessControlStore(final FusionGraphSolrProxy graphSolr, final AccessControlInfo accessControlInfo) {
    this.graphSolr = graphSolr;
    this.accessControlInfo = accessControlInfo;

    // drains a batch from the queue and sends it to the access control collection
    final Runnable runnable = () -> {
      final List<Map<String, Object>> out = Lists.newArrayList();
      // Waits up to waitTimeout ms for batchSize documents; with defaults, 120 queued documents
      // give one batch of 120 once the wait ends, while 1200 give a batch of 500 at once.
      Queues.drainUninterruptibly(docs, out, batchSize, waitTimeout, TimeUnit.MILLISECONDS);
      if (!out.isEmpty()) {
        final FusionSolrUpdateRequest updateRequest = new FusionSolrUpdateRequest();
        final Stopwatch stopwatch = Stopwatch.createStarted();
        try {
          out.forEach(item -> {
            // Maps from deleteById and deleteByQuery carry a single delete key; every other map,
            // atomic removals included, is sent as an added document.
            if (item.containsKey("delete")) {
              final Map<String, Object> delete = (Map<String, Object>) item.get("delete");
              if (delete.containsKey("query")) {
                updateRequest.deleteByQuery((String) delete.get("query"));
              } else if (delete.containsKey("id")) {
                updateRequest.delete((String) delete.get("id"));
              } else {
                logger.warn("Invalid operation in document {}", delete);
              }
            } else {
              updateRequest.add(item);
            }
          });
          // One update request per batch; if it throws, the whole batch is logged and dropped,
          // with no retry.
          graphSolr.update(accessControlInfo.getAccessCollectionName(), updateRequest);
          logger.info("Document batch of {} send to access control collection {}. Took {} ms", out.size(),
            accessControlInfo.getAccessCollectionName(),
            stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
          logger.error("Error while sending batch of documents to index-pipeline. Took {} ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS), e);
        } finally {
          // Runs on success and failure alike, so a failed send cannot leave pendingItems positive
          // and keep close waiting forever.
          pendingItems.updateAndGet(x -> x - out.size());
        }
      }
    };
    // list of timers to simulate multi-threads
    this.executorService = Executors.newScheduledThreadPool(numThreads, new ThreadFactoryMDC("access-control-pipeline-emitter"));
    // Each of numThreads tasks starts after 1 s and runs the drain every waitTimeout ms. With the
    // defaults, 8 tasks run every 5000 ms; drain and send are serialized, so batches arrive in queue order.
    IntStream.range(0, numThreads)
      .forEach(i -> executorService.scheduleAtFixedRate(() -> {
        synchronized (sendLock) {
          runnable.run();
        }
      }, 1000l, waitTimeout,
        TimeUnit.MILLISECONDS));
  }

  /**
   * The count rises before put, so isWorking already reports work while this call is blocked on a
   * full queue; on interrupt the count is restored, the document is not queued and the interrupt
   * flag is set again.
   */
  public void accept(final Map<String, Object> document) {
    pendingItems.incrementAndGet();
    try {
      docs.put(document);
    } catch (final InterruptedException e) {
      pendingItems.decrementAndGet();
      logger.error("Error while putting document");
      Thread.currentThread().interrupt();
    }
  }

  /**
   * The label_s field is left out entirely when the item has no label, rather than stored as null.
   */
  private Map<String, Object> accessToDocument(final AccessControlItem accessControlitem) {
    final Map<String, Object> document = Maps.newHashMap();
    document.put("id", accessControlitem.getId());
    document.put("type_s", accessControlitem.getType());
    document.put("inbound_ss", accessControlitem.getInbound());
    document.put("outbound_ss", accessControlitem.getOutbound());
    accessControlitem.getLabel().ifPresent(label -> document.put("label_s", label));

    return document;
  }

  // --------------------------- PUBLIC METHODS ---------------------------
  @Override
  public void addOrUpdate(final AccessControlItem item) {
    logger.debug("Add or Update accessControlItem {}", item.getId());
    accept(accessToDocument(item));
  }

  // --------------------------- DELETE METHODS ---------------------------
  private Map<String, Object> deleteByQuery(final String query) {
    return ImmutableMap.<String, Object>builder()
      .put("delete", ImmutableMap.<String, Object>builder().put("query", query).build())
      .build();
  }

  private Map<String, Object> deleteById(final String id) {
    return ImmutableMap.<String, Object>builder()
      .put("delete", ImmutableMap.<String, Object>builder().put("id", id).build())
      .build();
  }

  /**
   * The graph query runs now on the caller's thread, and each hit's id is queued for deletion from
   * inside the callback.
   */
  private void genericDeleteByQuery(final String accessControlId, final String from, final String to, final boolean returnRoot, final int maxDepthLimit) {
    graphSolr.getAccessControlByQuery(accessControlInfo.getAccessCollectionName(), from, to, returnRoot, maxDepthLimit, accessControlId, resultAccess -> accept(deleteById((String) resultAccess.get("id"))));
  }

  public void deleteChildrenFromOutbound(final DeleteAccessControlItem delete) {
    genericDeleteByQuery(delete.getId(), "outbound_ss", "inbound_ss", false,
      delete.getOutboundDepthLimit());
  }

  public void deleteInCascadeFromOutbound(final DeleteAccessControlItem delete) {
    // Cascade variants include the root and pass -1 as the depth limit; children variants exclude
    // the root and use the item's own depth limit for that direction.
    genericDeleteByQuery(delete.getId(), "outbound_ss", "inbound_ss", true, -1);
  }

  public void deleteChildrenFromInbound(final DeleteAccessControlItem delete) {
    genericDeleteByQuery(delete.getId(), "inbound_ss", "outbound_ss", false,
      delete.getInboundDepthLimit());
  }

  public void deleteInCascadeFromInbound(final DeleteAccessControlItem delete) {
    genericDeleteByQuery(delete.getId(), "inbound_ss", "outbound_ss", true, -1);
  }

  /**
   * Builds a Solr atomic update such as {id: "b", inbound_ss: {remove: "a"}}, which removes value
   * a from that field of document b and keeps its other fields.
   */
  private Map<String, Object> buildAtomicDelete(final String id, final String field, final Object fieldValue) {
    final Map<String, Object> atomicOp = Maps.newHashMap();
    atomicOp.put("remove", fieldValue);
    final Map<String, Object> document = Maps.newHashMap();
    document.put("id", id);
    document.put(field, atomicOp);

    return document;
  }

  /**
   * Queries one level out, excluding the root, and queues whatever document the function builds
   * for each hit.
   */
  private void deleteReference(final String id, final String from, final String to, final Function<Map<String, Object>, Map<String, Object>> accessControlFunction) {
    graphSolr.getAccessControlByQuery(accessControlInfo.getAccessCollectionName(), from, to, false, 1, id, accessControl ->
      accept(accessControlFunction.apply(accessControl))
    );
  }

  /**
   * Each neighbour found going from inbound_ss to outbound_ss has the deleted id removed from its
   * inbound_ss; the outbound variant mirrors this.
   */
  private void deleteReferenceFromInbound(final DeleteAccessControlItem delete) {
    deleteReference(delete.getId(), "inbound_ss", "outbound_ss", accessControl ->
      buildAtomicDelete((String) accessControl.get("id"), "inbound_ss", delete.getId())
    );
  }

  private void deleteReferenceFromOutbound(final DeleteAccessControlItem delete) {
    deleteReference(delete.getId(), "outbound_ss", "inbound_ss", accessControl ->
      buildAtomicDelete((String) accessControl.get("id"), "outbound_ss", delete.getId())
    );
  }

  // escapes backslashes and double quotes for use inside a quoted query term
  private static String escapeQuoted(final String value) {
    // Backslashes are doubled first so the backslashes added before quotes are not doubled again;
    // a"b becomes a\"b and c\d becomes c\\d.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  @Override
  public void delete(final DeleteAccessControlItem delete) {
    logger.debug("Delete accessControlItem [{}]", delete.getId());
    // All steps only queue operations. Batches reach the collection in the order queued here.
    if (delete.isDeleteReferenceFromInbound()) {
      deleteReferenceFromInbound(delete);
    }
    if (delete.isDeleteReferenceFromOutbound()) {
      deleteReferenceFromOutbound(delete);
    }
    if (!delete.getFields().isEmpty()) {
      // String values are quoted and escaped, other values are written as they are; fields
      // type="group" and rank=3 with matchAll true give type:"group" AND rank:3, joined in the
      // map's iteration order.
      final String query = delete.getFields().entrySet().stream()
        .map(e -> String.format(e.getValue() instanceof String ? "%s:\"%s\"" : "%s:%s", e.getKey(),
          e.getValue() instanceof String ? escapeQuoted((String) e.getValue()) : e.getValue()))
        .collect(Collectors.joining(delete.isMatchAll() ? " AND " : " OR "));
      logger.info("Delete query to be performed [{}]", query);
      accept(deleteByQuery(query));
    }
    if (delete.isDeleteChildrenFromInbound()) {
      deleteChildrenFromInbound(delete);
    }
    if (delete.isDeleteInCascadeFromInbound()) {
      deleteInCascadeFromInbound(delete);
    }
    if (delete.isDeleteChildrenFromOutbound()) {
      deleteChildrenFromOutbound(delete);
    }
    if (delete.isDeleteInCascadeFromOutbound()) {
      deleteInCascadeFromOutbound(delete);
    }
    // Queued last, after any related deletions; skipDelete keeps the item itself while the other
    // options still run.
    if (!delete.isSkipDelete()) {
      accept(deleteById(delete.getId()));
    }
  }

  @Override
  public boolean isWorking() {
    // True while any document is still queued or its batch has not finished sending.
    return pendingItems.get() > 0;
  }

  @Override
  public void close() {
    // Waits until all queued items are sent, then stops the batch tasks, waiting up to one second,
    // before committing the access collection.
    while (pendingItems.get() > 0) {
      Uninterruptibles.sleepUninterruptibly(100, TimeUnit.MILLISECONDS);
    }
    // Reached only once pendingItems is zero, so the commit that follows covers every batch sent
    // before it.
    MoreExecutors.shutdownAndAwaitTermination(executorService, 1, TimeUnit.SECONDS);
    graphSolr.commit(accessControlInfo.getAccessCollectionName());
  }
}
