/*
 * Sums the numeric source values of each event into a double in the target field and squashes a
 * total with intercept + weight * tanh(slope * x). With final true (the default), merge and
 * combine add raw sums and finishCombine transforms the total once. With final false, each merge
 * transforms its own sum, the transformed values are added, and finishCombine leaves the field
 * alone. The weight, intercept and slope params override the defaults 1, 0 and 1.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;

public class SigmoidFunction extends AggregationFunctionBase {

  public static final String SP_SIG_WEIGHT = "weight";
  public static final String SP_SIG_INTERCEPT = "intercept";
  public static final String SP_SIG_SLOPE = "slope";
  public static final String SP_SIG_FINAL = "final";

  private boolean sigmoidFinal = true;

  private double sigmoidIntercept = 0.0;
  private double sigmoidSlope = 1.0;
  private double sigmoidW = 1.0;

  public SigmoidFunction(FunctionSpec spec, AggregationType aggregationType) {
    super(spec, aggregationType);
    Number n = getNumericParam(SP_SIG_WEIGHT);
    if (n != null) {
      this.sigmoidW = n.doubleValue();
    }
    n = getNumericParam(SP_SIG_INTERCEPT);
    if (n != null) {
      this.sigmoidIntercept = n.doubleValue();
    }
    n = getNumericParam(SP_SIG_SLOPE);
    if (n != null) {
      this.sigmoidSlope = n.doubleValue();
    }
    this.sigmoidFinal = getBooleanParam(SP_SIG_FINAL, true);
  }

  public Aggregatable map(Aggregatable event) {
    return merge(null, event);
  }

  @Override
  public Aggregatable merge(Aggregatable result, Aggregatable event) {

    // get the values of the source fields from the event
    List<Number> values = getNumericValues(result, event, inputFromEvent);
    if (values.isEmpty()) {
      return spec.mapper ? event : result;
    }

    // get the current result (will be 0 if it isn't present)
    Double current = (Double)getFirstFieldValue(result, event, targetField, outputToEvent);
    if (current == null) {
      current = new Double(0);
    }
    double res = current;

    double val = 0d;
    for (Number n : values) {
      val += n.doubleValue();
    }

    // Example with the defaults and source values 1 and 3, so val is 4: in final mode 4 is added
    // now and finishCombine later yields tanh(4) ≈ 0.9993. Otherwise tanh(4) is added right away,
    // so two such events give about 1.9987 rather than tanh(8).
    if (sigmoidFinal) {
      res += val;
    } else {
      val = sigmoid(sigmoidIntercept, sigmoidW, sigmoidSlope, val);
      res += val;
    }

    setField(result, event, targetField, res, outputToEvent);

    // When the value was written to the event, finishCombine runs on the event so the transform is
    // applied there at once.
    if (spec.mapper || outputToEvent) {
      finishCombine(event);
    }

    return spec.mapper ? event : result;
  }

  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {

    // get sums from each of the accumulators
    Double res1 = (Double) getFirstFieldValue(accumulator1, null, targetField, false);
    Double res2 = (Double) getFirstFieldValue(accumulator2, null, targetField, false);

    // An absent total on either side means nothing to add, and both absent leaves accumulator1
    // unchanged.
    if (res1 == null) {
      if (res2 != null) {
        accumulator1.setField(targetField, res2);
      }
    } else {
      if (res2 != null) {
        accumulator1.setField(targetField, res1 + res2);
      }
    }

    return accumulator1;
  }

  private double sigmoid(double intercept, double weight, double slope, double val) {
    return intercept + weight * Math.tanh(slope * val);
  }

  public Aggregatable finishCombine(Aggregatable result) {
    Double v = (Double)result.getFirstFieldValue(targetField);
    if (v != null) {
      if (sigmoidFinal) {
        v = sigmoid(sigmoidIntercept, sigmoidW, sigmoidSlope, v);
        result.setField(targetField, v);
      }
    }
    return result;
  }

}
