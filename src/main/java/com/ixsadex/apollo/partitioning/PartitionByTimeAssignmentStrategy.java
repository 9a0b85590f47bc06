package com.ixsadex.apollo.partitioning;

import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.solr.client.CollectionsAPI;
import com.ixsadex.apollo.solr.client.SolrClient;
import com.ixsadex.apollo.solr.client.SolrCloudClient;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.ignite.Ignite;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Time partitioning: each document goes to the Solr collection of the time period its timestamp
 * falls in (e.g. "logs_2020_01_31" for daily periods), created on demand. An alias named after
 * the Fusion collection spans the active partitions, the most recent maxActivePartitions ones;
 * older partitions are deleted by maintenance when deleteExpired is set. Partition creation is
 * serialized across the cluster with an Ignite lock when Ignite is available.
 */
public class PartitionByTimeAssignmentStrategy extends DocumentAssignmentStrategy {
  private static final Logger log = LoggerFactory.getLogger(PartitionByTimeAssignmentStrategy.class);

  private final SolrClient solrClient;
  private final PartitionByTimeFeature feature;
  private final Ignite ignite;
  private final String collectionId;
  private final Lock localLock = new ReentrantLock();
  private final List<String> knownPartitions = new CopyOnWriteArrayList<>();
  private final DateUtils dateUtils = new DateUtils(false);

  public PartitionByTimeAssignmentStrategy(SolrClient solrClient, PartitionByTimeFeature feature, Ignite ignite,
                                           String collectionId) {
    this.solrClient = solrClient;
    this.feature = feature;
    this.ignite = ignite;
    this.collectionId = collectionId;
  }

  public PartitionByTimeFeature getFeature() {
    return feature;
  }

  /** A partition is the prefix plus a date in the feature's pattern, so e.g. "logs_signals" is not one of "logs". */
  private boolean isPartition(String name) {
    String prefix = feature.getPartitionNamePrefix();
    if (!name.startsWith(prefix)) {
      return false;
    }
    String suffix = name.substring(prefix.length());
    SimpleDateFormat format = new SimpleDateFormat(feature.getDateTimePattern());
    format.setLenient(false);
    format.setTimeZone(TimeZone.getTimeZone(feature.getTimezoneId()));
    ParsePosition position = new ParsePosition(0);
    Date date = format.parse(suffix, position);
    return date != null && position.getIndex() == suffix.length() && format.format(date).equals(suffix);
  }

  /** Reads the existing partitions from Solr, oldest first (names sort by date). */
  public synchronized void populateKnownPartitions() {
    List<String> found = new ArrayList<>();
    try {
      for (String name : solrClient.listCollections()) {
        if (isPartition(name)) {
          found.add(name);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not list the partitions of " + collectionId, e);
    }
    Collections.sort(found);
    knownPartitions.clear();
    knownPartitions.addAll(found);
  }

  @Override
  public List<String> getPartitions(boolean refresh) throws Exception {
    if (refresh || knownPartitions.isEmpty()) {
      populateKnownPartitions();
    }
    return new ArrayList<>(knownPartitions);
  }

  /** The most recent maxActivePartitions partitions (all when there is no limit). */
  private List<String> activePartitions(List<String> partitions) {
    Integer max = feature.maxActivePartitions;
    if (max == null || partitions.size() <= max) {
      return partitions;
    }
    return new ArrayList<>(partitions.subList(partitions.size() - max, partitions.size()));
  }

  @Override
  public List<String> getPartitionsForQuery(MultivaluedMap<String, String> params) throws Exception {
    List<String> active = activePartitions(getPartitions(false));
    if (active.isEmpty()) {
      // Nothing indexed yet: query the partition of "now", which is created empty if needed.
      return Collections.singletonList(getOrCreatePartition(new Date()));
    }
    return active;
  }

  @Override
  public String getOrCreatePartitionForDoc(PipelineDocument doc) throws Exception {
    Object ts = doc.getFirstFieldValue(feature.timestampFieldName);
    Date timestamp = ts == null ? new Date() : (ts instanceof Date ? (Date) ts : dateUtils.parse(ts).toDate());
    return getOrCreatePartition(timestamp);
  }

  private String getOrCreatePartition(Date timestamp) throws Exception {
    String partition = feature.getCollectionNameForDate(feature.findPartitionDate(timestamp));
    if (knownPartitions.contains(partition)) {
      return partition;
    }
    Lock lock = ignite != null ? ignite.reentrantLock("partition-" + collectionId, true, false, true) : localLock;
    if (!lock.tryLock(60, TimeUnit.SECONDS)) {
      throw new IllegalStateException("Timed out waiting to create partition " + partition);
    }
    try {
      populateKnownPartitions();
      if (!knownPartitions.contains(partition)) {
        createPartition(partition);
        populateKnownPartitions();
        createOrUpdateSolrAlias();
      }
    } finally {
      lock.unlock();
    }
    return partition;
  }

  private SolrCloudClient cloudClient() {
    if (!(solrClient instanceof SolrCloudClient)) {
      throw new IllegalStateException("Time partitioning of " + collectionId + " needs SolrCloud");
    }
    return (SolrCloudClient) solrClient;
  }

  private void createPartition(String partition) throws Exception {
    CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd();
    cmd.name = partition;
    cmd.numShards = feature.numShards != null ? feature.numShards : 1;
    cmd.replicationFactor = feature.replicationFactor != null ? feature.replicationFactor : 1;
    cmd.collectionConfigName = feature.configName;
    log.info("Creating partition {} of {}", partition, collectionId);
    cloudClient().createCollection(cmd);
  }

  /** Points the alias named after the Fusion collection at the active partitions. */
  public void createOrUpdateSolrAlias() {
    try {
      List<String> active = activePartitions(getPartitions(false));
      if (!active.isEmpty()) {
        cloudClient().getCollectionsAPI().createAlias(collectionId, active);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Could not point alias " + collectionId + " at its partitions", e);
    }
  }

  public void deleteAlias() {
    try {
      cloudClient().getCollectionsAPI().deleteAlias(collectionId);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException("Could not delete alias " + collectionId, e);
    }
  }

  @Override
  public void deletePartition(String partition) throws Exception {
    if (!isPartition(partition)) {
      throw new IllegalArgumentException(partition + " is not a partition of " + collectionId);
    }
    log.info("Deleting partition {} of {}", partition, collectionId);
    // Solr refuses to delete a collection an alias points at: repoint the alias first, or drop it
    // with the last partition.
    knownPartitions.remove(partition);
    if (knownPartitions.isEmpty()) {
      deleteAlias();
    } else {
      createOrUpdateSolrAlias();
    }
    cloudClient().deleteCollection(partition, feature.configName == null);
  }

  public void deleteAllPartitions() throws Exception {
    for (String partition : getPartitions(true)) {
      cloudClient().deleteCollection(partition, feature.configName == null);
    }
    knownPartitions.clear();
  }

  /**
   * Creates the next period's partition ahead of time (when enabled) and deletes the partitions
   * that fell out of the active window (when deleteExpired is set).
   */
  @Override
  public void doScheduledMaintenanceOnPartitions() throws Exception {
    String nextPartition = null;
    if (feature.preemptiveCreateEnabled) {
      nextPartition = getOrCreatePartition(new Date(System.currentTimeMillis() + feature.getTimeFrameMs()));
    }
    List<String> partitions = getPartitions(true);
    List<String> current = new ArrayList<>(partitions);
    current.remove(nextPartition);
    List<String> active = activePartitions(current);
    if (feature.deleteExpired) {
      for (String partition : partitions) {
        if (!active.contains(partition) && !partition.equals(nextPartition)) {
          deletePartition(partition);
        }
      }
    }
    createOrUpdateSolrAlias();
  }
}
