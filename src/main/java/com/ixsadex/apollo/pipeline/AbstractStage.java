/*
 * Base for pipeline stages that keeps the id, context factory, metric registry, stage config and
 * configuration component taken from StageAssistFactoryParams. By default a stage forwards each
 * message unchanged to its output, ignores signals and does nothing on init. Subclasses override
 * these and must supply the function wrapper and arguments used for condition scripts.
 */
package com.ixsadex.apollo.pipeline;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.component.ConfigurationComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStage<M, C extends StageConfig> implements Stage<M, C> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractStage.class);

    public static final String NOW_KEY = "_NOW_";

    private final String id;
    private final ContextFactory contextFactory;
    private final MetricRegistry metricRegistry;
    private final C configuration;
    private final ConfigurationComponent configurationComponent;

    protected AbstractStage(StageAssistFactoryParams params) {
        this.id = params.getId();
        this.contextFactory = params.getContextFactory();
        this.metricRegistry = params.getMetricRegistry();
        // Because of erasure this cast is not checked against C, so a mismatched config fails only
        // later, where it is used as C.
        this.configuration = (C)params.getStageConfig();
        this.configurationComponent = params.getConfigurationComponent();
    }

    @Override
    public C getConfiguration() {
        return this.configuration;
    }


    @Override
    public void init() {}

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public ContextFactory getContextFactory() {
        return this.contextFactory;
    }

    @Override
    public MetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Override
    public void process(M message, Context context, StageOutput<M> output) throws Exception {
        output.send(message, context);
    }

    @Override
    public void handleSignal(String signal, String value, Context context) {
    }

    /**
     * Replaces the dots in a key with underscores.
     * @param key The key to escape
     * @return The escaped key
     */
    protected String escapeKey(String key) {
        // For example, "a.b.c" becomes "a_b_c"; all other characters are kept.
        return key.replace('.', '_');
    }


    protected abstract String getConditionScriptFuncWrapper();

    protected abstract Object[] getConditionScriptFuncArguments(M msg, Context context);

    public ConfigurationComponent getConfigurationComponent() {
        return configurationComponent;
    }

    @Override
    public boolean managedModeEnabled() {
        // The value is read from the configuration component on each call rather than stored at
        // construction.
        return configurationComponent.managedModeEnabled();
    }

}
