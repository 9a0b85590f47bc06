package com.ixsadex.apollo.service.aggregation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an aggregator builder; AggregatorLoadingModule binds every marked class into the set of
 * builders the aggregator factory chooses from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Aggregator {
}
