/*
 * Turns each finished accumulator into zero or one output record. It runs the finish script,
 * applies the composite function's finishing step, and stamps what remains with the aggregation
 * time, ids and type name. The timestamp is formatted once, at construction, so every record from
 * one instance carries the same value.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.CompositeFunction;
import com.ixsadex.apollo.common.util.DateUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.api.java.function.Function;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finish aggregating the accumulated values. Runs the finish script and the
 * composite function's finishing step, then tags the result with the aggregation
 * metadata. Returns an empty result for null input or a null finished value.
 */
public class AggregatorFinish implements Function<Aggregatable, Iterable<Aggregatable>>, Serializable {

  private static final Logger LOG = LoggerFactory.getLogger(AggregatorFinish.class);

  private EventAggregator eventAggregator;
  String timestamp;

  public AggregatorFinish(EventAggregator eventAggregator) {
    this.eventAggregator=eventAggregator;
    timestamp = DateUtils.solrFormat(eventAggregator.getAggregationTime());
    LOG.info("aggregationTime="+eventAggregator.getAggregationTime()+"("+timestamp+")");
  }

  @Override
  public Iterable<Aggregatable> call(Aggregatable v1) throws Exception {
    // The list holds at most one record, and an empty list drops the key from the output.
    List<Aggregatable> result = new ArrayList<>(1);
    if (v1 != null) {
      eventAggregator.getFinishInputCount().add(1);
      eventAggregator.callScript("finishScript", v1, null, (String)v1.getFirstFieldValue("grouping_key_s"));
      CompositeFunction function = eventAggregator.getCompositeFunction();
      // The finishing step may return null and so drop the record, yet the input counter has
      // already been incremented, so finish input minus finish output counts the dropped records.
      v1 = function.finishCombine(v1);
      if (v1!=null) {
        v1.setField("flag_s", "aggr");
        v1.setField("timestamp_tdt", timestamp);
        v1.setField("aggr_id_s", eventAggregator.aggregationType.id);
        v1.setField("aggr_job_id_s", eventAggregator.jobId);
        v1.setField("aggr_type_s", eventAggregator.aggregationName);
        eventAggregator.getFinishOutputCount().add(1);
        result.add(v1);
      }
    }
    return result;
  }

}
