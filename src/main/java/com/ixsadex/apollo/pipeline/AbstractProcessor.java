package com.ixsadex.apollo.pipeline;

/**
 * Abstract base class for message processors
 */
public abstract class AbstractProcessor<M, C extends StageConfig> extends AbstractStage<M, C> implements Processor<M> {
    /**
     * Adds no behavior of its own. It only marks the stage as a Processor.
     */
    protected AbstractProcessor(StageAssistFactoryParams params) {
        super(params);
    }
}
