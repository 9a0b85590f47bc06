/*
 * Builds EventAggregator instances for a given aggregation type and Spark context, handing each
 * one the name returned by getName, so every aggregator made here carries the name "simple"; the
 * class annotations register it as one of several AggregatorBuilder singletons.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.spark.api.java.JavaSparkContext;

@Aggregator
@AutoBindSingleton( multiple = true, baseClass = AggregatorBuilder.class )
public class EventAggregatorBuilder
        extends AggregatorBuilder {

    @Override
    public EventAggregator newInstance(AggregationType aggregationType, JavaSparkContext sc) {
        return new EventAggregator(getName(), aggregationType, sc);
    }

    @Override
    public Class<? extends EventAggregator> getAggregatorClass() {
        return EventAggregator.class;
    }

    @Override
    public String getName() {
        return "simple";
    }
}
