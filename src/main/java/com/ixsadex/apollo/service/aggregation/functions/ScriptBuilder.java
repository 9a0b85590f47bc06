/*
 * Registers the script and expr aggregation types and creates a ScriptFunction for each spec. Its
 * TYPES array spells the names as literals, which must match the annotation.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.AggregationFunctionBuilder;

@FunctionName({"script", "expr"})
public class ScriptBuilder implements AggregationFunctionBuilder {

  @Override
  public AggregationFunction buildFunction(FunctionSpec functionSpec, AggregationType aggregationType) throws Exception {
    return new ScriptFunction(functionSpec, aggregationType);
  }

  private static final String[] TYPES = new String[]{"script", "expr"};

  @Override
  public String[] getFunctionTypes() {
    return TYPES;
  }
}
