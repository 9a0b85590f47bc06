/*
 * Declares the contract for a connector's item store, which is itself a lifecycle-managed
 * StateManager, together with the nested types it uses. A store creates phase runners, each bound
 * to one phase of a job, which accept emitted results and are handed an output queue of messages.
 * Items are tracked by string key with an ITEM_STATES value through ItemEntry.
 */
package com.ixsadex.fusion.connector.plugin.api.store;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.message.Message;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.EmitResult;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.state.StartParams;
import com.ixsadex.fusion.connector.plugin.api.state.StateManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.cache.processor.MutableEntry;

public interface ConnectorDataStore extends StateManager {

    /**
     * Per-item status values; ItemEntry uses them as the value type for each item key.
     */
    enum ITEM_STATES {
        NEW,
        PROCESSING,
        ERROR,
        SKIP,
        DELETE,
        SUCCESS
    }

    long getInitialSize();

    void destroy();

    void clear();

    void create();


    interface StoreBackend {

         void create();
         void destroy();

    }

    /**
     * Runs a single phase of a connector job, taking emitted results destined for fetch.
     */
    interface PhaseRunner extends StateManager
    {
        /**
         * Overload that also takes a PhaseRunnerContext, which carries a query string to the
         * runner.
         */
        void start(StartParams startParams, PhaseRunnerContext context);

        Phase getPhase();

        long getUnprocessedFetchInputCount();

        /**
         * Declared to throw InterruptedException, so callers must handle interruption while
         * waiting.
         */
        void awaitStarting(long timeout, TimeUnit timeUnit) throws InterruptedException;

        /**
         * Add a message destined for fetch.
         * @param message the message result from walk.
         */
        void add(EmitResult message);

        /**
         * Get the last check-in timestamp for this phase runner.
         */
        long getLastCheckinTime();

    }


    /**
     * Each runner is bound to one config, job and phase, and receives the queue meant for its
     * Message output.
     */
    PhaseRunner newPhaseRunner(ConnectorConfig connectorConfig, ConnectorJob job, Phase phase,
                               final BlockingQueue<Message> output);

    class PhaseRunnerContext {
        private final String query;
        public PhaseRunnerContext(String query) {
            this.query = query;
        }

        public String getQuery() {
            return query;
        }
    }

    /**
     * Forwarding wrapper: every method delegates to the wrapped MutableEntry, so setValue and
     * remove made through it act on the wrapped entry.
     */
    class ItemEntry implements MutableEntry<String, ITEM_STATES> {

        private final MutableEntry<String, ITEM_STATES> me;
        public ItemEntry(MutableEntry<String, ITEM_STATES> me) {
            this.me = me;
        }

        @Override
        public boolean exists() {
            return me.exists();
        }

        @Override
        public void remove() {
            me.remove();
        }

        @Override
        public void setValue(ITEM_STATES value) {
            me.setValue(value);
        }

        @Override
        public String getKey() {
            return me.getKey();
        }

        @Override
        public ITEM_STATES getValue() {
            return me.getValue();
        }

        @Override
        public <T> T unwrap(Class<T> clazz) {
            return me.unwrap(clazz);
        }
    }

}
