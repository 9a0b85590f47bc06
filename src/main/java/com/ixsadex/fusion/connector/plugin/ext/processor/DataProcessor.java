/*
 * Contract for the component that processes a connector job run. It is started and stopped through
 * StateManager with StartParams and StopParams. It reports the job run and whether processing is
 * ongoing or has failed, lets callers block until processing is done, and records a failure
 * together with the call in which it happened. The three nested classes are immutable holders for
 * the pre-fetch, fetch and post-fetch calls. Each pairs the processor and the phase with the
 * consumer of EmitResult values and the fetcher context of that call.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public interface DataProcessor extends StateManager<StartParams, Void, StopParams, Void>  {

    /**
     * Read once, when the interface is first initialized, from a JVM system property. For example,
     * -Dcom.ixsadex.fusion.connector.plugin.time.period=2000 gives 2000, and without the property
     * the value is 5000.
     */
    String TIME_PERIOD_PROP = System.getProperty("com.ixsadex.fusion.connector.plugin.time.period", "5000");
    /**
     * A non-numeric property makes parseInt throw NumberFormatException, which fails
     * initialization of DataProcessor for every user of these constants.
     */
    int PHASE_MONITOR_PERIOD = Integer.parseInt(TIME_PERIOD_PROP);

    public JobRunInfo getJobRunInfo();

    /**
     * Paired with processingFailed and setProcessingFailure: this returns the exception that was
     * recorded for the failure.
     */
    public Throwable getProcessingFailureCause();

    public boolean isProcessing();

    public long currentSize();

    public void waitUntilDone();

    /**
     * Unlike the untimed version, this one returns a boolean and can throw InterruptedException,
     * so callers must handle both.
     */
    public boolean waitUntilDone(long timeout, TimeUnit timeUnit) throws InterruptedException;

    public boolean processingFailed();

    /**
     * The CallContext passed in is one of the nested holders below, which tells apart the call in
     * which the exception arose.
     */
    public void setProcessingFailure(final CallContext callContext, final Exception e);

    /**
     * Marker with no members, so code receiving one must cast it to a concrete holder to reach its
     * data.
     */
    interface CallContext {

    }

    /**
     * Holder for a pre-fetch call; like the post-fetch holder, and unlike the fetch holder, it
     * carries the FetchInput.
     */
    class PreFetchEventContext implements CallContext {
        private final FetcherContext.PreFetchContext preFetchContext;
        private final Phase phase;
        private final FetchInput fetchInput;
        private final Consumer<EmitResult> resultConsumer;
        private final DataProcessor dataProcessor;

        /**
         * The constructor takes the processor first and the stage context last, which differs from
         * the order in which the fields are declared.
         */
        public PreFetchEventContext(final DataProcessor dataProcessor,
                                    final Phase phase,
                                    final FetchInput fetchInput,
                                    final Consumer<EmitResult> resultConsumer,
                                    final FetcherContext.PreFetchContext preFetchContext) {
            this.dataProcessor = dataProcessor;
            this.phase = phase;
            this.fetchInput = fetchInput;
            this.resultConsumer = resultConsumer;
            this.preFetchContext = preFetchContext;
        }

        public FetchInput getFetchInput() {
            return fetchInput;
        }

        public Consumer<EmitResult> getResultConsumer() {
            return resultConsumer;
        }

        public Phase getPhase() {
            return phase;
        }

        public DataProcessor getDataProcessor() {
            return dataProcessor;
        }

        public FetcherContext.PreFetchContext getPreFetchContext() {
            return preFetchContext;
        }
    }

    /**
     * Holder for a fetch call; it has no FetchInput field, only the fetch context, phase, consumer
     * and processor.
     */
    class FetchEventContext implements CallContext {
        private final FetcherContext.FetchContext fetchContext;
        private final Phase phase;
        private final Consumer<EmitResult> resultConsumer;
        private final DataProcessor dataProcessor;

        public FetchEventContext(final DataProcessor dataProcessor,
                                 final Phase phase,
                                 final Consumer<EmitResult> resultConsumer,
                                 final FetcherContext.FetchContext fetchContext) {
            this.dataProcessor = dataProcessor;
            this.phase = phase;
            this.fetchContext = fetchContext;
            this.resultConsumer = resultConsumer;
        }

        public FetcherContext.FetchContext getFetchContext() {
            return fetchContext;
        }

        public Phase getPhase() {return phase;}

        public Consumer<EmitResult> getResultConsumer() {
            return resultConsumer;
        }

        /**
         * This method has no effect, so an exception passed to it is dropped and never reaches
         * setProcessingFailure.
         */
        public void failure(Exception e) {
            // ignore
        }

        public DataProcessor getDataProcessor() {
            return dataProcessor;
        }
    }

    /**
     * Holder for a post-fetch call, shaped like the pre-fetch holder but holding the post-fetch
     * context.
     */
    class PostFetchEventContext implements CallContext {
        private final FetcherContext.PostFetchContext postFetchContext;
        private final Phase phase;
        private final FetchInput fetchInput;
        private final Consumer<EmitResult> resultConsumer;
        private final DataProcessor dataProcessor;

        public PostFetchEventContext(final DataProcessor dataProcessor,
                                     final Phase phase,
                                     final FetchInput fetchInput,
                                     final Consumer<EmitResult> resultConsumer,
                                     final FetcherContext.PostFetchContext postFetchContext) {
            this.dataProcessor = dataProcessor;
            this.phase = phase;
            this.fetchInput = fetchInput;
            this.resultConsumer = resultConsumer;
            this.postFetchContext = postFetchContext;
        }

        public FetchInput getFetchInput() {
            return fetchInput;
        }

        public Consumer<EmitResult> getResultConsumer() {
            return resultConsumer;
        }

        public Phase getPhase() {
            return phase;
        }

        public DataProcessor getDataProcessor() {
            return dataProcessor;
        }

        public FetcherContext.PostFetchContext getPostFetchContext() {
            return postFetchContext;
        }
    }
}
