package com.ixsadex.apollo.pipeline;

import com.google.common.base.Optional;

import java.util.Map;

/**
 * A property map that also carries an optional signal and a chain of parent contexts. The
 * constants below are the well-known keys.
 */
public interface Context extends PropertyContext, DeprecatedContext, Map<String, Object>
{
    // Pipeline Context Properties
    String PipelineId = "pipelineId";
    String PipeLineInstanceId = "pipelineInstanceId";
    String JobId = "jobId";
    String Simulate = "simulate";
    String Signal = "signal";
    String ThrowOnError = "throwOnError";

    // query pipelines
    String COLLECTION_PROPERTY = "collection";
    String HTTP_METHOD = "httpMethod";
    String ASYNC = "async";
    String REQUEST_HANDLER = "requestHandler";
    String EXCLUDE_EXTENSIONS = "exclude_extensions";
    String SIMULATE = "simulate";
    String STAGE_INDEX = "stageIndex";
    /**
     * The key is "solrParams", not the constant's name; always look it up through the constant.
     */
    String REQUEST_PARAMS = "solrParams";
    String RESPONSE_TRANSFORMER = "responseTransformer";
    String EVENTS_PIPELINE = "eventsPipeline";
    String EVENTS_COLLECTION = "eventsCollection";
    String EVENT_TYPES = "eventTypes";
    String AUTHZ_CONTEXT = "authorizationContext";
    String DEBUG = "DEBUG";
    String INNER_PIPELINE = "innerPipeline";
    String REQUEST_CONTENT_TYPE = "requestContentType";

    // signals
    String EndOfBatchSignal = "endOfBatch";
    String SolrCommitSignal = "commit";
    String SolrDeleteByIdSignal = "deleteById";
    String SolrDeleteByQuerySignal = "deleteByQuery";

    //experiment
    String EXPERIMENT_ID = "fusionExperimentId";
    String EXPERIMENT_VARIANT = "fusionExperimentVariant";
    String EXPERIMENT_COLLECTION_FOR_SIGNALS = "fusionExperimentSignalsCollection";

    String ANNOTATED_QUERY = "annotatedQuery";

    /**
     * Return an identical copy of this context that is a new object
     * @return - a new Context that will not change with the original
     */
    Context copyOf();

    /**
     * Create a new context that can be reset without changing parent context
     * @return - new context
     */
    Context newChildContext();

    /**
     * Create a new context with a new stage callback
     * @param callback the stage callback to use
     * @return a new context with the new callback
     */
    Context newChildContext(StageCallback<?> callback);

    /**
     * Get the parent context which this was created from, or absent if this is a root context
     * @return - the parent Context
     */
    Optional<Context> getParentContext();

    /**
     * With no argument, true when any signal is set. With a type, true only for that signal type.
     */
    boolean isSignal();

    boolean isSignal(String signalType);

    Optional<Signal> getSignal();

    void setSignal(String signal, String value);

    void clearSignal();

    /**
     * Immutable pair of a signal type and its value.
     */
    class Signal
    {
        private final String signal;
        private final String value;

        public Signal(String signal, String value)
        {
            this.signal = signal;
            this.value = value;
        }

        public String getSignal()
        {
            return signal;
        }

        public String getValue()
        {
            return value;
        }
    }

    /**
     * Add property to context. Will be visible by child contexts
     * @param s key
     * @param o value
     * @return - same context for chaining
     */
    @Override
    Context set(String s, Object o);

    /**
     * Add property to context. Will be visible to all contexts
     * @param s key
     * @param o value
     * @return - same context for chaining
     */
    Context setShared(String s, Object o);

    /**
     * Get all values in this context and it's parent contexts. Parents values will be overriden
     * by local values with the same key
     * @return all values in context
     */
    Map<String, Object> flatten();

    <M> StageCallback<M> getStageCallback();
}
