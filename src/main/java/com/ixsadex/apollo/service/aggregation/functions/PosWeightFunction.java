package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.math.BigDecimal;

/**
 * This class calculates a weighting function based on query element position index.
 * Reads a position and a weight value from the configured positionField and weightField.
 * If no weight is found use defaultWeight.
 */
public class PosWeightFunction extends AggregationFunctionBase {

   /**
    * The name of the parameter that names the field holding the position of the signal's element in the query results
    */
   public static final String SP_POSITION_FIELD = "positionField";
   /**
    * The name of the parameter that names the field holding the weight of the signal
    */
   public static final String SP_WEIGHT_FIELD = "weightField";
   /**
    * The name of the position parameter
    */
   public static final String SP_POSITION = "position";
   /**
    * The name of the parameter for a default weight
    */
   public static final String SP_DEFAULT_WEIGHT = "defaultWeight";
   /** The default field in which to read the search position. */
   public static final String DEFAULT_POSITION_FIELD = "params.position_s";
   /** Default weight for an event, if not specified */
   public static final float DEFAULT_EVENT_WEIGHT = 0.1f;

   /** Default weight for an event, if not specified */
   private float defaultWeight = DEFAULT_EVENT_WEIGHT;
   /** Where the position of the signal is stored */
   public String positionField;
   /** Where the weight of this signal value is stored */
   public String weightField;

   public PosWeightFunction(FunctionSpec spec, AggregationType aggregationType) {
      super(spec, aggregationType);
      positionField = getStringParam(SP_POSITION_FIELD, DEFAULT_POSITION_FIELD);
      weightField = getStringParam(SP_WEIGHT_FIELD, "weight_d");
      defaultWeight = getNumericParam(SP_DEFAULT_WEIGHT, DEFAULT_EVENT_WEIGHT).floatValue();

   }

   public Aggregatable map(Aggregatable event) {
      return merge(null, event);
   }

   @Override
   public Aggregatable merge(Aggregatable result, Aggregatable event) {
      // inspect the event
      int position = 0;
      // A missing or unparsable position stays 0, which means unknown and gives multiplier 1.
      Object o = getFirstFieldValue(result, event, positionField, inputFromEvent);
      if (o != null) {
         if (o instanceof Number) {
            position = ((Number)o).intValue();
         } else {
            try {
               position = Integer.parseInt(String.valueOf(o));
            } catch (Exception e) {
               LOG.warn("-invalid position param " + o + ", assuming unknown");
            }
         }
      }
      float eventWeight = defaultWeight;
      // A missing or unparsable weight keeps defaultWeight, 0.1 unless configured.
      o = getFirstFieldValue(result, event, weightField, inputFromEvent);
      if (o != null) {
         if (o instanceof Number) {
            eventWeight = ((Number)o).floatValue();
         } else {
            try {
               eventWeight = Float.parseFloat(String.valueOf(o));
            } catch (Exception e) {
               LOG.warn("-invalid weight " + o + ", assuming " + defaultWeight);
            }
         }
      }
      // merge in the weight
      Double sum = (Double)getFirstFieldValue(result, event, targetField, outputToEvent);
      if (sum == null) sum = 0D;
      eventWeight = positionWeight(eventWeight, position);
      // The sum is rounded half-up to 4 decimals on every merge. For example, weight 0.1 at
      // position 1 adds 0.0700.
      Double combinedWeight = new BigDecimal(sum + eventWeight).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();
      setField(result, event, targetField, combinedWeight);
      return spec.mapper ? event : result;
   }

   /**
    * This function applies a position-based weight to an <code>eventWeight</code>
    * @param eventWeight the weight of the event
    * @param position the position, or a value below 1 if unknown
    * @return the weighted event weight
    */
   private static final float positionWeight(float eventWeight, int position) {
      float w;
      // Positions below 1 are unknown and leave the weight unchanged.
      if (position < 1) {
         w = 1.0f;
      } else if (position < 11) { // positions 1 to 10
         switch(position) {
         case 1:
            w = 0.7f;
            break;
         case 3:
         case 4:
            w = 1.2f;
            break;         
         case 7:
            w = 1.05f;
            break;
         case 8:
            w = 1.1f;
            break;
         case 9:
            w = 1.15f;
            break;
         case 10:
            w = 1.2f;
            break;
         default: // positions 2, 5 and 6 keep the event weight
            w = 1.0f;
         }
      } else if (position > 10 && position <= 25) {
         // For positions 11 to 25 the multiplier grows with log1p. Position 11 gives
         // ln(12)*0.95-1.1 ≈ 1.26, and position 25 gives ≈ 1.995, close to the 2.0 used beyond.
         w = (float) (Math.log1p(position) * 0.95 - 1.1);
      } else {
         w = 2.0f;
      }
      w = eventWeight * w;
      return w;
   }

   /**
    * The two target sums are added here without the 4-decimal rounding used in merge.
    */
   public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
      // specialized reduce
      Number value1 = (Number)getFirstFieldValue(accumulator1, null, targetField, false);
      Number value2 = (Number)getFirstFieldValue(accumulator2, null, targetField, false);
      if (value1 == null)  {
         if (value2 != null) {
            accumulator1.setField(targetField, value2);
         }
      } else if (value2 != null) {
         accumulator1.setField(targetField, value1.doubleValue() + value2.doubleValue());
      }
      return accumulator1;
   }
}
