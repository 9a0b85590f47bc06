/*
 * Lazily builds one Guice injector per class loader from both loading modules and an eager
 * aggregation factory binding, then returns that cached instance to every caller.
 */
package com.ixsadex.apollo.service.aggregation;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SparkJobInjector {
    private static final Logger LOG = LoggerFactory.getLogger(SparkJobInjector.class);
    private static Injector injector;

    private SparkJobInjector() {}

    /**
     * Synchronized so concurrent first calls cannot each build an injector.
     */
    public static synchronized Injector get() {
        if (injector == null) {
            injector = Guice.createInjector(new AggregatorFunctionLoadingModule(), new AggregatorLoadingModule(), new AbstractModule() {
                @Override
                protected void configure() {
                    // An eager singleton is constructed while the injector is created, not on
                    // first lookup.
                    bind(AggregationFunctionFactory.class).asEagerSingleton();
                }
            });
            // Logs the JVM runtime name so each process's injector creation can be told apart.
            LOG.info("Created new injector " + injector + " for PID " + ManagementFactory.getRuntimeMXBean().getName());
        }
        return injector;
    }
}
