package com.ixsadex.fusion.connector.plugin.ext.store;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitResult;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

/**
 * Maintains connector specific job state over multiple job runs.
 */
public interface ConnectorDataStore extends StateManager<StartParams, Void, StopParams, Void> {

    void destroy();

    void clear();

    /**
     * Creates schema required for all backends.
     */
    void create();

    /**
     * More granular state check for each {@link Phase}
     */
    boolean isNew(Phase phase);

    /**
     * Creates the runner that holds the items of one phase. The caller passes in the queue, so the
     * runner and the caller share the same queue.
     */
    PhaseRunner newPhaseRunner(ConnectorConfig connectorConfig, ConnectorJob connectorJob,
                               Phase sourcePhase, BlockingQueue<InputItem> inputItemsQ);

    /**
     * Store to hold all items for a single phase.
     */
    interface PhaseRunner extends StateManager<StartParams, Void, StopParams, Void> {

        /**
         * Decides how a phase chooses its initial items. StoreBackend.resolveQueryMode picks the
         * mode, and queryInitialItems receives it.
         */
        enum FetchQueryMode {
            DEFAULT,
            CHECKPOINT,
            INCOMPLETE
        }

        Phase getPhase();

        FetchQueryMode getQueryMode();

        void add(EmitResult result);

        long getUnprocessedCount();

        long getLastCheckinTime();

        /**
         * iterates over all transient items (irrespective of phase) and marks them deleted or queues them to fetch queue
         * for fetcher to generate event. This function also accepts callback
         * function consumer, which hosting class can use to flush out items from underlying store rather than holding it in memory
         */
        void deleteTransientItems(long jobStartTime, boolean performDeletions, Consumer<List<Map<String, Object>>> queueFlushCallback);
    }

    /**
     * Interface to store and query connector data store
     */
    interface StoreBackend {

        /**
         * Called on first create operation.
         */
        void create();

        void clear();

        void destroy();

        /**
         * More granular state check for each {@link Phase}
         */
        boolean isNew(Phase phase);

        void close();

        void putAll(Collection<ConnectorStoreItem> items);

        /**
         * Each wrapper carries an UPDATE or DELETE action. A wrapper built without an item has a
         * null storeItem.
         */
        void update(Collection<StoreItemWrapper> items);

        void removeAll(Collection<String> ids);

        /**
         * Returns Count of number of unsuccessful items for previous phase of this phase
         *
         * @return Longs for count
         */
        long getIncompleteCount(Phase phase, ConnectorJob curJob);


        /**
         * Returns Count of number of unprocessed items for a phase.
         */
        long getUnprocessedCount(Phase phase, ConnectorJob currentJob);

        /**
         * Returns Count of number of checkpoint items for the phase.
         */
        long getCheckpointCount(Phase phase);

        /**
         * Determines what is the query mode for a phase.
         */
        PhaseRunner.FetchQueryMode resolveQueryMode(Phase phase, ConnectorJob currentJob);

        void queryInitialItems(Phase phase, ConnectorJob connectorJob,
                               PhaseRunner.FetchQueryMode queryMode, Consumer<ConnectorStoreItem> consume);

        List<ConnectorStoreItem> queryUnprocessedItems(List<String> ids);

        ConnectorStoreItem getById(String id);

        /**
         * Matching items are passed to the consumer in batches, one list of maps per call, instead
         * of as a single collection.
         */
        void getTransientItemsToRemove(long jobStartTime, boolean performDeletion, Consumer<List<Map<String, Object>>> itemsConsumer);
    }

    /**
     * ConnectorStoreItem.updateState stores the message's simple class name in state, not one of
     * these constants, so state values will not match these names.
     */
    enum ITEM_STATES {
        NEW,
        PROCESSING,
        ERROR,
        SKIP,
        DELETE,
        SUCCESS
    }
}
