/*
 * Registers the "special" aggregator, which Governator binds as one of several AggregatorBuilder
 * singletons. newInstance creates a SpecialFieldsAggregator carrying the builder's own name, and
 * getAggregatorClass reports that same class.
 */
package com.ixsadex.apollo.service.aggregation.aggregators;

import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.service.aggregation.Aggregator;
import com.ixsadex.apollo.service.aggregation.AggregatorBuilder;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.netflix.governator.annotations.AutoBindSingleton;

import org.apache.spark.api.java.JavaSparkContext;

@Aggregator
@AutoBindSingleton(baseClass = AggregatorBuilder.class, multiple = true)
public class SpecialFieldsAggregatorBuilder extends AggregatorBuilder {
    @Override
    public String getName() {
        return "special";
    }

    @Override
    public EventAggregator newInstance(AggregationType aggregationType, JavaSparkContext sc) {
        // Using getName rather than a literal keeps the aggregator's name equal to the registered
        // one.
        return new SpecialFieldsAggregator(getName(), aggregationType, sc);
    }

    @Override
    public Class<? extends EventAggregator> getAggregatorClass() {
        return SpecialFieldsAggregator.class;
    }
}
