/*
 * Mines co-occurrence documents from event records on Spark and returns them keyed by a grouping
 * key. The constructor reads tuning parameters and, when sessionize is on, requires grouping by
 * user_id_s alone. mapToPair takes one of two paths. With sessionize, it keys events by user and
 * reformatted timestamp, shuffles and sorts them, and feeds each partition's events to a
 * CooccurrenceMiner after checking their order. Without it, events carrying a session_id_s are fed
 * in their existing partition order. In both paths a per-partition cache holds co-occurrence maps,
 * and each entry leaving it becomes an output document through Collector.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.service.aggregation.CompoundKey;
import com.ixsadex.apollo.service.aggregation.CompoundKeyComparator;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.ixsadex.apollo.service.aggregation.GroupingPartitioner;
import com.ixsadex.apollo.service.aggregation.em.events.CooccurrenceMiner;
import com.ixsadex.apollo.service.aggregation.em.utils.CooccurrenceUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.EventTimeUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.WebAppResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class EventMinerAggregator extends EventAggregator implements Serializable {
  private static final Logger LOG = LoggerFactory.getLogger(EventMinerAggregator.class);

  /**
   * Settings are read once in the constructor and then used inside the anonymous Spark functions
   * below, which reach them through this instance, so the instance is shipped with those
   * functions.
   */
  private boolean sessionize;
  private long maxSessionTimeInSeconds;
  private int maxElementsPerField;
  private int maxLRUCacheSize;
  private List<String> keyFieldNames;
  private String timestampField;
  private long startTime = System.currentTimeMillis();


  public EventMinerAggregator(String name, AggregationType aggregationType, JavaSparkContext sc) {
    super(name, aggregationType, sc);
    // Defaults are 300 seconds (5 * 60), 20 elements per field and 10000 cache entries; all three
    // are handed to the miner or the cache in every partition.
    maxSessionTimeInSeconds = aggregationType.getNumericParam("maxSessionTime", 5 * 60L).longValue();
    maxElementsPerField = aggregationType.getNumericParam("maxElementsPerField", 20).intValue();
    maxLRUCacheSize = aggregationType.getNumericParam("maxCacheSize", 10000).intValue();
    keyFieldNames = WebAppResourceUtils.getListParameter(aggregationType, "keyFieldNames", FieldUtils.DEFAULT_KEY_FIELD_NAMES);

    if (aggregationType.getParamMap().containsKey("timestampField") == true) {
      timestampField = aggregationType.getParameter("timestampField");
    } else {
      timestampField = "timestamp_tdt";
    }

    sessionize = aggregationType.getBooleanParam("sessionize", true);
    // For example, groupingFields [user_id_s] passes, while [user_id_s, session_id_s] or
    // [session_id_s] throws; the sessionized path partitions and orders only by user_id_s and
    // timestamp.
    if (sessionize && (aggregationType.groupingFields.size() != 1 || !aggregationType.groupingFields.contains("user_id_s"))) {
      throw new IllegalArgumentException("when sessionize is true groupingFields must only contain user_id_s");
    }
  }

  /**
   * Adds one extra function spec with no arguments, named em like the builder.
   */
  protected List<FunctionSpec> additionalFunctions() {
    List<FunctionSpec> functions = new ArrayList<>();
    functions.add(new FunctionSpec("em", Collections.emptyList(), null));
    return functions;
  }

  /**
   * Serves both as the per-partition output list and as the cache's removal listener. Each entry
   * leaving the co-occurrence cache, whether evicted during the run or dropped by the final
   * invalidateAll, is appended here, and the list is later returned as the partition's iterator.
   */
  private static final class Collector extends ArrayList<Tuple2<String, Aggregatable>> implements RemovalListener<CharSequence, Map<CharSequence, EntityFrequency>>, Serializable {
    private int total;
    private int maxElementsPerField;

    public Collector(int maxElementsPerField) {
      // This is only the initial capacity; the list grows as removals add documents.
      super(3);
      this.maxElementsPerField = maxElementsPerField;
    }

    // turns each entry evicted from the co-occurrence cache into an output document
    public void onRemoval(RemovalNotification<CharSequence, Map<CharSequence, EntityFrequency>> notification) {
      Map<String, Object> jsonMap = CooccurrenceUtils.getJSONDocumentFromEntityMap(notification.getKey(), notification.getValue(), maxElementsPerField, true);
      // An entry whose map yields a null or empty JSON map produces no document and does not
      // advance total, so total counts only documents actually added.
      if (jsonMap != null && !jsonMap.isEmpty()) {
        MapAggregatable doc = new MapAggregatable(jsonMap);
        // The cache key becomes both the pair key and the grouping_key_s field of the document.
        doc.setField("grouping_key_s", notification.getKey().toString());
        add(new Tuple2<String, Aggregatable>(notification.getKey().toString(), doc));
        total ++;
        // Progress is logged on every 10000th added document, e.g. at totals 10000 and 20000.
        if (total % 10000 == 0) {
          LOG.info("## Emitted " + total + " co-occurrence documents.");
        }
      }
    }
  }

  @Override
  public JavaPairRDD<String, Aggregatable> mapToPair(JavaRDD<Aggregatable> input) {
    if (sessionize) {
      // if sessionizing: key events by user and timestamp, then sort them per user
      JavaPairRDD<CompoundKey, Aggregatable> keyed = input.flatMapToPair(new PairFlatMapFunction<Aggregatable, CompoundKey, Aggregatable>() {
        @Override
        public Iterator<Tuple2<CompoundKey, Aggregatable>> call(Aggregatable aggregatable) throws Exception {
          // Emits zero or one pair per event. An event lacking user_id_s, or whose timestamp
          // cannot be read or reformatted, is dropped and counted in mapErrorCount.
          List<Tuple2<CompoundKey, Aggregatable>> res = new ArrayList<>(1);
          String userId = (String) aggregatable.getFirstFieldValue("user_id_s");
          if (userId == null) {
            LOG.warn("Invalid document - missing userId: '" + aggregatable + "'");
            mapErrorCount.add(1);
            return res.iterator();
          }

          CharSequence eventTimeStamp = null;

          try {
            eventTimeStamp = EventTimeUtils.getEventTimestamp(timestampField, aggregatable);
            // The timestamp is reformatted before it goes into the key, because the per-partition
            // loop checks order by comparing these key strings.
            eventTimeStamp = DateUtils.getDefault().parseAndSolrFormat(eventTimeStamp);
          } catch (Exception e) {
            LOG.warn("Invalid timestamp, discarding", e);
            mapErrorCount.add(1);
            return res.iterator();
          }
          // These field names must match the user_id and timestamp lookup keys built below, or the
          // loop's key lookups would not find them.
          CompoundKey compoundKey = new CompoundKey(new Object[] {
              "user_id_s", BytesCharSequence.of(userId),
              "timestamp_tdt", BytesCharSequence.of(eventTimeStamp)
          });
          res.add(new Tuple2(compoundKey, aggregatable));
          return res.iterator();
        }
      });

      final BytesCharSequence user_id = BytesCharSequence.of("user_id_s");
      final BytesCharSequence timestamp = BytesCharSequence.of("timestamp_tdt");

      // Shuffles with a partitioner built from the input's partition count and user_id_s, and
      // sorts each partition with a comparator over user_id_s then timestamp_tdt; the loop in the
      // next step expects every partition to arrive in that order.
      JavaPairRDD<CompoundKey, Aggregatable> sorted = keyed.repartitionAndSortWithinPartitions(new GroupingPartitioner(input.partitions().size(), Collections.singletonList("user_id_s")), new CompoundKeyComparator(new String[] {"user_id_s", "timestamp_tdt"}));

      JavaPairRDD<String, Aggregatable> mined = sorted.mapPartitionsToPair(new PairFlatMapFunction<Iterator<Tuple2<CompoundKey, Aggregatable>>, String, Aggregatable>() {
        @Override
        public Iterator<Tuple2<String, Aggregatable>> call(Iterator<Tuple2<CompoundKey, Aggregatable>> tuples) throws Exception {
          // called per partition
          final CooccurrenceMiner cooccurrenceMiner = new CooccurrenceMiner(timestampField, maxSessionTimeInSeconds, maxElementsPerField, keyFieldNames);
          final Collector collector = new Collector(maxElementsPerField);
          LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap = CooccurrenceUtils.getNewCooccurrenceMap(maxLRUCacheSize, collector);
          LOG.info("Key Settings: maxCacheSize: " + maxLRUCacheSize + " " +
              "maxElementsPerField" + ": " + maxElementsPerField + " " +
              "maxSessionTime" + ": " + maxSessionTimeInSeconds + " seconds.");

          // user and tstamp hold the key of the last accepted event; prevTuple is only printed in
          // warnings.
          String user = null;
          String tstamp = null;
          Tuple2<CompoundKey, Aggregatable> prevTuple = null;

          while (tuples.hasNext()) {
            Tuple2<CompoundKey, Aggregatable> tuple = tuples.next();
            // Values are read back from the compound key through the BytesCharSequence names
            // defined above and compared as strings.
            String curUser = tuple._1.keys.get(user_id).toString();
            String curTstamp = tuple._1.keys.get(timestamp).toString();
            // The first tuple only sets the tracking state and is always processed.
            if (user == null) {
              user = curUser;
              tstamp = curTstamp;
              prevTuple = tuple;
            } else {
              // Out-of-order tuples are skipped, not processed. After accepting u2, a following u1
              // is counted as a map error and user stays u2. Likewise, t1, t3, t2 for one user
              // skips t2 and keeps tstamp at t3.
              if (curUser.compareTo(user) < 0) {
                LOG.warn("current user_id_s '" + curUser + "' < previous user '" + user +
                    "',\ntuple=" + tuple + ",\nprevTuple=" + prevTuple);
                mapErrorCount.add(1);
                continue;
              } else if (curUser.compareTo(user) > 0) {
                // a new user starts
                tstamp = curTstamp;
                user = curUser;
              } else {
                // the same user - check timestamp
                if (curTstamp.compareTo(tstamp) < 0) {
                  LOG.warn("current timestamp '" + curTstamp + "' < previous timestamp '" + tstamp +
                      "',\ntuple=" + tuple + ",\nprevTuple=" + prevTuple);
                  mapErrorCount.add(1);
                  continue;
                }
                tstamp = curTstamp;
              }
            }
            // Only events that pass the order checks reach the miner, in user-then-time order.
            cooccurrenceMiner.processEvent(tuple._2, entityCooccurrenceMap);
            prevTuple = tuple;
          }

          LOG.info("Finishing partition - already emitted " + collector.total + " aggregated documents from cache during run ...");

          // invalidateAll must run before collector.iterator() is returned; otherwise entries
          // still cached would never become documents.
          cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());
          entityCooccurrenceMap.invalidateAll(); // this will cause onRemoval() to be called for each remaining item in the cache
          LOG.info("Total aggregated documents output from this partition: " + collector.total);
          return collector.iterator();
        }
      });
      return mined;
    } else {
      // if NOT sessionizing: key events by session ID
      JavaPairRDD<BytesCharSequence, Aggregatable> sessionized = input.flatMapToPair(new PairFlatMapFunction<Aggregatable, BytesCharSequence, Aggregatable>() {
        @Override
        public Iterator<Tuple2<BytesCharSequence, Aggregatable>> call(Aggregatable aggregatable) throws Exception {
          // An event without session_id_s is dropped and counted; every other event is keyed by
          // its session id.
          List<Tuple2<BytesCharSequence, Aggregatable>> res = new ArrayList<>();
          Object o = aggregatable.getFirstFieldValue("session_id_s");
          if (o == null) {
            LOG.warn("Dropping event without session_id_s: " + aggregatable);
            mapErrorCount.add(1);
          } else {
            res.add(new Tuple2(BytesCharSequence.of(o), aggregatable));
          }
          return res.iterator();
        }
      });

      // No shuffle precedes this step, so each partition is mined in its existing order, and the
      // loop never reads the session key from the previous step.
      JavaPairRDD<String, Aggregatable> mined = sessionized.mapPartitionsToPair(new PairFlatMapFunction<Iterator<Tuple2<BytesCharSequence, Aggregatable>>, String, Aggregatable>() {
        @Override
        public Iterator<Tuple2<String, Aggregatable>> call(Iterator<Tuple2<BytesCharSequence, Aggregatable>> tuples) throws Exception {
          // called per partition
          final CooccurrenceMiner cooccurrenceMiner = new CooccurrenceMiner(timestampField, maxSessionTimeInSeconds, maxElementsPerField, keyFieldNames);
          final Collector collector = new Collector(maxElementsPerField);
          LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap = CooccurrenceUtils.getNewCooccurrenceMap(maxLRUCacheSize, collector);

          LOG.info("Key Settings: maxCacheSize: " + maxLRUCacheSize + " " +
              "maxElementsPerField" + ": " + maxElementsPerField + " " +
              "maxSessionTime" + ": " + maxSessionTimeInSeconds + " seconds.");

          // Every tuple goes to the miner, without the ordering checks of the sessionized path.
          while (tuples.hasNext()) {
            Tuple2<BytesCharSequence, Aggregatable> tuple = tuples.next();
            cooccurrenceMiner.processEvent(tuple._2, entityCooccurrenceMap);
          }

          LOG.info("Finishing aggregation - already emitted " + collector.total + " aggregated documents from cache during run ...");
          cooccurrenceMiner.printStatistics(entityCooccurrenceMap.size());
          entityCooccurrenceMap.invalidateAll(); // this will cause onRemoval() to be called for each remaining item in the cache
          LOG.info("Total aggregated documents output from this aggregation run: " + collector.total);
          return collector.iterator();
        }
      });
      return mined;
    }
  }

}
