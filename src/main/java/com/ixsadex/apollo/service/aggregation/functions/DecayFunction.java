package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.common.util.DateUtils;

import java.text.ParseException;
import java.util.Collections;
import java.util.List;

/**
 * This aggregation calculates event weight given a count of event(s), an event timestamp and a decay half-life rate.
 * It uses the following schema:
 * <pre>
 *   {
 *     "target": "fieldName",
 *     "outputToEvent": true,
 *     "params": {
 *       "countField": "count_i",
 *       "timestampField": "timestamp_tdt",
 *       "halfLife": 2592000,
 *       "defaultWeight": 0.1
 *     }
 *   }
 * </pre>
 * Where:
 * <ul>
 *   <li><strong>countField</strong> is the field name from which to read the count of events.
 *   If this field is missing then a default value of 1 is assumed. This field is ignored when the input
 *   is already an aggregate (it has an aggr_id_s field).</li>
 *   <li><strong>timestampField</strong> is the field name from which to read the event timestamp. If event has no such
 *   field, or its value can't be parsed, then the event is ignored (not aggregated).</li>
 *   <li><strong>halfLife</strong> is a fixed number of seconds that defines the decay rate of the event weight. It represents a
 *   time interval at which the initial event weight becomes halved.</li>
 *   <li><strong>defaultWeight</strong> is the event weight to assume if event has no source values. A default value is
 *   0.1</li>
 * </ul>
 *
 */
public class DecayFunction extends AggregationFunctionBase {
   // configuration parameters
   public static final String SP_HALF_LIFE       = "halfLife";
   public static final String SP_DEFAULT_WEIGHT  = "defaultWeight";
   public static final String SP_TIMESTAMP_FIELD = "timestampField";
   public static final String SP_COUNT_FIELD = "countField";
   /** 30 days. */
   public static final long DEFAULT_HALF_LIFE = 30L * 24 * 3600 * 1000;
   public static final double DEFAULT_EVENT_WEIGHT = 0.1;
   
   private static DateUtils dateUtils = new DateUtils(false);

   private String timestampField;

   private long halfLife = DEFAULT_HALF_LIFE;
   /** Default weight for an event, if not specified */
   private double defaultWeight = DEFAULT_EVENT_WEIGHT;
   private String countField;
   private String decayCountField;
   
   private static final Integer COUNT_0 = new Integer(0);

   public DecayFunction(FunctionSpec spec, AggregationType aggregationType) {
      super(spec, aggregationType);
      // The halfLife parameter is in seconds and is stored in milliseconds. For example, 2592000 s
      // (30 days) becomes 2,592,000,000 ms. A zero or negative value keeps the 30-day default.
      Number n = getNumericParam(SP_HALF_LIFE, 30L * 24 * 3600);
      long l = n.longValue();
      if (l > 0) {
         halfLife = l * 1000;
      }
      // No default is passed here, so when the parameter is absent n is null and the weight stays
      // at 0.1.
      n = getNumericParam(SP_DEFAULT_WEIGHT);
      if (n != null) {
         defaultWeight = n.doubleValue();
      }
      timestampField = getStringParam(SP_TIMESTAMP_FIELD, "timestamp_tdt");
      countField = getStringParam(SP_COUNT_FIELD, "count_i");
      // The decay count field name is derived from the count field, for example "count_i" becomes
      // "decay_count_i".
      decayCountField = "decay_" + countField;
   }

   public Aggregatable map(Aggregatable event) {
      return merge(null, event);
   }

   @Override
   public Aggregatable merge(Aggregatable result, Aggregatable event) {
      List<Number> values = getNumericValues(result, event);
      // An event with no numeric source values still contributes, as a single value of
      // defaultWeight.
      if (values.isEmpty()) {
         values = Collections.singletonList(defaultWeight);
      }
      // The timestamp is always looked up with the flag set to true, while the count below follows
      // inputFromEvent.
      Object o = getFirstFieldValue(result, event, timestampField, true);
      if (o == null) {
         LOG.warn("missing timestamp: " + event + ", skipping event " + event);
         // pass through
         return spec.mapper ? event : result;
      }
      long eventTime = 0;
      try {
         eventTime = dateUtils.parse(o).getMillis();
      } catch (ParseException e) {
         LOG.warn("invalid timestamp: " + o + " (" + e.toString() + "), skipping event " + event);
         // pass through
         return spec.mapper ? event : result;
      }
      double value = 0.0;
      for (Number n : values) {
         double w = n.doubleValue();
         if (w == 0.0) {
            continue;
         }
         double exp = 0;
         // An event at or after referenceTime gets exponent 0, so its weight is never raised above
         // the source value.
         double diffMs = referenceTime - eventTime;
         if (diffMs > 0) {
            // The exponent is the age in half-lives. With a 30-day half-life, a 60-day-old value
            // gives exp = 2, so it is multiplied by 0.25.
            exp = diffMs / halfLife;
         }
         double w_in = w;
         w *= Math.pow(2, -exp);
         value += w;
      }

      // merge in the weight
      int count = 1;
      // An aggregate keeps count 1 and does not bump the decay count, because its weight already
      // includes its events.
      boolean aggregated = isAggregate(result, event, inputFromEvent);
      if (!aggregated) {
         o = getFirstFieldValue(result, event, countField, inputFromEvent);
         if (o != null) {
            if (o instanceof Number) {
               count = ((Number)o).intValue();
            } else {
               try {
                  // A count that cannot be parsed leaves count at 1.
                  count = Integer.parseInt(String.valueOf(o));
               } catch (Exception e) {
                  LOG.warn("-invalid count " + o + ", assuming 1");
               }
            }
         }
      }
      // merge in the decay count
      Number decayCount = (Number)getFirstFieldValue(result, event, decayCountField, outputToEvent);
      if (decayCount == null) {
         decayCount = COUNT_0;
      }
      if (!aggregated) {
         setField(result, event, decayCountField, decayCount.intValue() + count);
      }
      // The count scales the decayed weight, for example 0.5 with count 4 gives 2.0.
      value *= count;
      // The previous target value is added, so repeated merges accumulate. The target is expected
      // to hold a Double.
      Double Sum = (Double)getFirstFieldValue(result, event, targetField, outputToEvent);
      if (Sum != null)
         value += Sum;
      setField(result, event, targetField, value);
      return spec.mapper ? event : result;
   }
   
   /**
    * Whether the aggregatable is an aggregate (a field aggr_id_s is present). 
    * @param result the accumulated result
    * @param event the current event
    * @param fromEvent whether to inspect the event rather than the result
    * @return true if the inspected aggregatable is an aggregate
    */
   private static boolean isAggregate(Aggregatable result, Aggregatable event, boolean fromEvent) {
      Aggregatable a = fromEvent ? event : result;
      return (a.getFirstFieldValue("aggr_id_s") != null);
   }

   /**
    * Sums the target values and the decay counts of both accumulators into the first one.
    */
   public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
      // Target values and decay counts are summed. If only one side has a field, that value is
      // kept. If neither has it, the field is left unset.
      Number value1 = (Number)getFirstFieldValue(accumulator1, null, targetField, false);
      Number value2 = (Number)getFirstFieldValue(accumulator2, null, targetField, false);
      Number count1 = (Number)getFirstFieldValue(accumulator1, null, decayCountField, false);
      Number count2 = (Number)getFirstFieldValue(accumulator2, null, decayCountField, false);
      if (value1 == null)  {
         if (value2 != null) {
            accumulator1.setField(targetField, value2);
         }
      } else if (value2 != null) {
         accumulator1.setField(targetField, value1.doubleValue() + value2.doubleValue());
      }

      if (count1 == null) {
         if (count2 != null) {
            accumulator1.setField(decayCountField, count2);
         }
      } else if (count2 != null) {
         accumulator1.setField(decayCountField, count1.intValue() + count2.intValue());
      }
      return accumulator1;
   }
}
