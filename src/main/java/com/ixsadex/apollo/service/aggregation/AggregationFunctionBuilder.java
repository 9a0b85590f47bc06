package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationFunction;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

/**
 * Interface for helper classes that build aggregation function instances based on spec definitions.
 */
public interface AggregationFunctionBuilder {

  /**
   * Returns all previously declared aggregate function names.
   */
  public String[] getFunctionTypes();

  /**
   * Build an aggregation function for a function spec description.
   * @param spec function spec
   * @param aggregationType aggregation type, can provide additional parameters such as source and destination fields and other context.
   * @return configured instance of a function
   * @throws Exception typically when a spec contains wrong data (eg. missing fields)
   */
  public AggregationFunction buildFunction(FunctionSpec spec, AggregationType aggregationType) throws Exception;

}
