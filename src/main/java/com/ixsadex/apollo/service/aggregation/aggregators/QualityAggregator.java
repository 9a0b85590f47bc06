/*
 * Builds per-name rankings of items from events: the name comes from nameField (query_s by
 * default), and each item has an optional numeric position. mapToPair either keys already-ranked
 * records by name, or splits the input by tagA and tagB. In the split case, buildRankings folds
 * each part's events per name into ranking_a or ranking_b. buildCombinedRankings then joins the
 * two sides, so each output record carries ranking_b and, after a join, ranking_a as well.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.common.chars.BytesCharSequence;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.ixsadex.apollo.service.aggregation.EventAggregatorUtils;
import com.ixsadex.apollo.service.aggregation.functions.Rankings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.api.java.function.Function;
import org.apache.spark.api.java.function.Function2;
import org.apache.spark.api.java.function.PairFlatMapFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;

public class QualityAggregator extends EventAggregator {

  private static final Logger LOG = LoggerFactory.getLogger(QualityAggregator.class);

  private String nameField;
  private String itemField;
  private String rankField;
  private String tagA = null;
  private String tagB = null;
  private int n;

  public QualityAggregator(String name, AggregationType aggregationType, JavaSparkContext sc) {
    super(name, aggregationType, sc);
    nameField = aggregationType.getStringParam("nameField", "query_s");
    // Grouping is forced to the name field alone, replacing any configured groupingFields, since
    // every pair below is keyed by that field's value.
    this.aggregationType.groupingFields = Arrays.asList(new String[] {nameField});
    itemField = aggregationType.getStringParam("itemField", "doc_id_s");
    rankField = aggregationType.getStringParam("rankField", "position");
    // n (default 10) is passed to every new Rankings.
    n = aggregationType.getNumericParam("n", 10).intValue();
    tagA = aggregationType.getStringParam("tagA");
    tagB = aggregationType.getStringParam("tagB");
  }

  /**
   * Used both to fold one raw event into an accumulator and to merge two accumulators. A value
   * already holding a Rankings in field is merged with addAll; otherwise its item and rank are
   * added as one entry. Spark lets aggregateByKey functions modify and return their first
   * argument, which this relies on.
   */
  private Aggregatable mergeRankingsInto(Aggregatable accumulator, Aggregatable value, final String field) {
    // merge two rankings. accumulator is the one that will be returned.
    copyFields(accumulator, value, aggregationType.groupingFields);
    Rankings r1 = (Rankings)accumulator.getFirstFieldValue(field);
    if (r1 == null) {
      // create the initial ranking in the accumulator
      r1 = new Rankings(n);
      accumulator.setField(field, r1);
    }
    Rankings r2 = (Rankings)value.getFirstFieldValue(field);
    if (r2 != null) {
      // value contains a pre-computed ranking
      r1.addAll(r2);
    } else {
      Object o = value.getFirstFieldValue(itemField);
      // A value with neither a Rankings nor an itemField value adds nothing, though the
      // accumulator still ends up with an empty Rankings.
      if (o != null) {
        CharSequence item = BytesCharSequence.of(o);
        o = value.getFirstFieldValue(rankField);
        int pos = -1;
        if (o != null) {
          try {
            // Positions are parsed through Double, so "3" and "3.7" both give 3; a missing or
            // unparseable position stays -1.
            pos = Double.valueOf(String.valueOf(o)).intValue();
          } catch (Exception e) {
            // unparseable position - keep -1
          }
        }
        r1.addRanking(item, pos);
      }
    }
    return accumulator;
  }

  public JavaPairRDD<String, Aggregatable> buildRankings(JavaRDD<Aggregatable> input, final boolean isTagA) {
    // isTagA picks the output field: true gives ranking_a, false gives ranking_b.
    final String rankingField = isTagA ? "ranking_a" : "ranking_b";
    LOG.info("-- building " + rankingField);
    JavaPairRDD<String, Aggregatable> res = input.flatMapToPair(new PairFlatMapFunction<Aggregatable, String, Aggregatable>() {
      @Override
      public Iterator<Tuple2<String, Aggregatable>> call(Aggregatable aggregatable) throws Exception {
        // Records without a name value are dropped; the rest are keyed by its string form.
        Object o = aggregatable.getFirstFieldValue(nameField);
        if (o == null) {
          return Collections.emptyIterator();
        } else {
          // use the name field value as the key
          return (Iterator) Arrays.asList(new Tuple2[] {new Tuple2(String.valueOf(o), aggregatable)}).iterator();
        }
      }
    });
    // Spark copies the empty MapAggregatable zero value for each key, so each name starts from its
    // own accumulator.
    JavaPairRDD<String, Aggregatable> agg = res.aggregateByKey(new MapAggregatable(),
      new Function2<Aggregatable, Aggregatable, Aggregatable>() {
        @Override
        public Aggregatable call(Aggregatable v1, Aggregatable v2) throws Exception {
          return mergeRankingsInto(v1, v2, rankingField);
        }
      },
      new Function2<Aggregatable, Aggregatable, Aggregatable>() {
        @Override
        public Aggregatable call(Aggregatable v1, Aggregatable v2) throws Exception {
          return mergeRankingsInto(v1, v2, rankingField);
        }
      });

    return agg;
  }

  public JavaPairRDD<String, Aggregatable> buildCombinedRankings(JavaPairRDD<String, Aggregatable> rankingsA, JavaPairRDD<String, Aggregatable> rankingsB) {
    LOG.info("-- buildCombinedRankings: " + rankingsA + ", " + rankingsB);
    // With no A rankings, the B rankings are returned unchanged; each isEmpty check runs a Spark
    // job on its side.
    if (rankingsA == null || rankingsA.isEmpty()) {
      LOG.info("-- using rankingsB");
      return rankingsB;
    } else {
      if (rankingsB == null || rankingsB.isEmpty()) {
        LOG.info("-- rankingsB missing, using rankingsA as rankingsB");
        // Only A exists, so each record's ranking_a is moved to ranking_b, and records without
        // ranking_a are dropped.
        return rankingsA.flatMapValues(new Function<Aggregatable, Iterable<Aggregatable>>() {
          @Override
          public Iterable<Aggregatable> call(Aggregatable v1) throws Exception {
            Rankings r = (Rankings)v1.getFirstFieldValue("ranking_a");
            v1.removeFields("ranking_a");
            if (r != null) {
              v1.setField("ranking_b", r);
              return Collections.singletonList(v1);
            } else {
              return Collections.emptyList();
            }
          }
        });
      } else {
        LOG.info("-- merging rankingsA and rankingsB");
        // join rankingsA and rankingsB
        return rankingsA.join(rankingsB).flatMapValues(new Function<Tuple2<Aggregatable, Aggregatable>, Iterable<Aggregatable>>() {
          @Override
          public Iterable<Aggregatable> call(Tuple2<Aggregatable, Aggregatable> v1) throws Exception {
            Rankings b = (Rankings)v1._2.getFirstFieldValue("ranking_b");
            if (b != null) {
              v1._1.setField("ranking_b", b);
              return Collections.singletonList(v1._1);
            } else {
              return Collections.emptyList();
            }
          }
        });
      }
    }
  }

  public JavaPairRDD<String, Aggregatable> mapToPair(JavaRDD<Aggregatable> input) {
    // first() samples one record to choose the path and throws on empty input; only that record is
    // checked for ranking_b.
    Aggregatable exemplar = input.first();
    if (exemplar.getFirstFieldValue("ranking_b") != null && tagA == null && tagB == null) {
      // assume rankingB already exists
      LOG.info("-- assuming rankingB already exists");
      return input.flatMapToPair(new PairFlatMapFunction<Aggregatable, String, Aggregatable>() {
        @Override
        public Iterator<Tuple2<String, Aggregatable>> call(Aggregatable aggregatable) throws Exception {
          Object o = aggregatable.getFirstFieldValue(nameField);
          if (o == null) {
            return Collections.emptyIterator();
          } else {
            return (Iterator) Arrays.asList(new Tuple2[] { new Tuple2(String.valueOf(o), aggregatable)}).iterator();
          }
        }
      });
    } else {
      LOG.info("-- splitting input data");
      JavaRDD<Aggregatable>[] split = EventAggregatorUtils.splitByTag(input, tagA, tagB);
      // A single split is treated as B-only input; with two, split[0] becomes ranking_a and
      // split[1] becomes ranking_b.
      if (split.length == 1) {
        // assume only rankingB
        return buildRankings(split[0], false);
      } else {
        return buildCombinedRankings(buildRankings(split[0], true), buildRankings(split[1], false));
      }
    }
  }
}
