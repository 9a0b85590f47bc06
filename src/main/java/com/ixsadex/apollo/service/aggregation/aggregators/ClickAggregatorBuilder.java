/*
 * Registers the "click" aggregator, which Governator binds as one of several AggregatorBuilder
 * singletons. newInstance creates a ClickAggregator named by getName, so the builder and the
 * aggregator it makes share one name.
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
public class ClickAggregatorBuilder extends AggregatorBuilder {


    @Override
    public String getName() {
        return "click";
    }

    @Override
    public EventAggregator newInstance(AggregationType aggregationType, JavaSparkContext sc) {
        return new ClickAggregator(getName(), aggregationType, sc);
    }

    @Override
    public Class<? extends EventAggregator> getAggregatorClass() {
        // Reports the concrete class that newInstance returns.
        return ClickAggregator.class;
    }
}
