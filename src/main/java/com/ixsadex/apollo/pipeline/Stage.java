/*
 * Contract for one pipeline step that processes messages of type M under configuration C and
 * reports its identity and metrics.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;

public interface Stage<M,C extends StageConfig> extends Processor<M>, Configurable<C> {
    String getId();
    Class<M> getMessageClass();
    ContextFactory getContextFactory();
    MetricRegistry getMetricRegistry();
    boolean managedModeEnabled();
}
