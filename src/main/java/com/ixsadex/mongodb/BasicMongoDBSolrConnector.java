package com.ixsadex.mongodb;

import com.ixsadex.mongodb.exceptions.InitialSyncInterruptedException;
import com.ixsadex.mongodb.exceptions.TimestampException;
import com.ixsadex.mongodb.outputs.ConnectorOutput;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.bson.types.BSONTimestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an optional initial sync, then tails the oplog with a reader thread and an indexer thread,
 * and reports progress to the registered listeners.
 */
public class BasicMongoDBSolrConnector {

    private final Logger logger = LoggerFactory.getLogger(BasicMongoDBSolrConnector.class);

    protected ConnectorProperties properties;
    protected MongoDBSolrProcessor processor = new MongoDBSolrProcessor();
    protected TimestampStore timestampStore;
    protected volatile State state;

    protected Runnable readerRunnable, indexerRunnable;

    // status listeners
    protected Set<ConnectorStatusListener> statusListeners = new HashSet<ConnectorStatusListener>();

    /**
     * Status listener for getting notifications about the connector status.
     */
    public interface ConnectorStatusListener {
        /** The connector was started */
        void started();

        /** The connector is initialized and connected */
        void connected();

        /** Finished doing the initial sync */
        void initialSyncFinished();

        /** An exception was thrown */
        void exceptionThrown(Throwable throwable);

        /** State after processing was done */
        void finished(State state);
    }

    /**
     * Current state of the connector.
     */
    public enum State {
        READY, RUNNING, FINISHED, STOPPED, ABORTED, EXCEPTION
    }

    /**
     * Creates a new connector that needs to be initialized with {@link #setProperties(ConnectorProperties)}.
     */
    public BasicMongoDBSolrConnector() {
        // A reader failure stops the processor the same way stop() does. An indexer failure stops
        // it the same way abort() does. Either way the state ends as EXCEPTION.
        readerRunnable = new Runnable() {
            public void run() {
                try {
                    processor.runReader();
                } catch (Exception e) {
                    processor.stop(true);
                    fireExceptionThrown(e);
                }
            }
        };

        indexerRunnable = new Runnable() {
            public void run() {
                try {
                    processor.runIndexer();
                } catch (Exception e) {
                    processor.stop(false);
                    fireExceptionThrown(e);
                }
            }
        };
    }

    /**
     * Creates a new connector with the given configuration.
     *
     * @param properties The configuration for the MongoDB and Solr connection.
     */
    public BasicMongoDBSolrConnector(ConnectorProperties properties) {
        this();
        setProperties(properties);
    }

    /**
     * Define all the configuration properties needed for this connector.
     *
     * @param properties The configuration for the MongoDB and Solr connection.
     */
    public void setProperties(ConnectorProperties properties) {
        // Must be called, along with setTimestampStore, before run(). A null here makes run() fail
        // and end in EXCEPTION.
        this.properties = properties;
        processor.setProperties(properties);
    }

    /**
     * Advanced method to give a custom output.
     */
    public void setConnectorOutput(ConnectorOutput connectorOutput) {
        processor.setConnectorOutput(connectorOutput);
    }

    /**
     * Sets the store for the timestamp from where the connector starts doing the sync. The timestamp is saved after the
     * initial sync and read from this store when the initial sync is skipped.
     */
    public void setTimestampStore(TimestampStore timestampStore) {
        this.timestampStore = timestampStore;
    }

    /**
     * Starts the connector. This connects using the given configuration, performs the initial sync if configured
     * (otherwise the start timestamp is read from the timestamp store) and then processes the oplog if configured.
     */
    public void run() {
        // State is reset on every run, so a connector can be run again after it finishes.
        state = State.READY;

        try {
            fireStartedStatus();

            // connect and check
            processor.init();

            fireConnectedStatus();

            if (properties.getPerformInitialSync()) {
                Date startTime = processor.doInitialSync();

                // no exception so we are done with the initial sync
                fireInitialSyncFinished();
                // Milliseconds are truncated to whole seconds, e.g. 1700000000123 ms becomes
                // 1700000000 s, giving timestamp (1700000000, 1).
                int seconds = (int) (startTime.getTime() / 1000L);
                BSONTimestamp newTimestamp = new BSONTimestamp(seconds, 1);
                processor.setStartTimestamp(newTimestamp);
                // Saved so that a later run with the initial sync disabled resumes the oplog from
                // this point.
                timestampStore.saveTimestamp(newTimestamp);
                logger.info("Saved timestampStore with " + newTimestamp);
            } else {
                // A null covers both a missing file and an unreadable one. Either way the run
                // fails and ends in EXCEPTION.
                BSONTimestamp timestamp = timestampStore.readTimestamp();
                if (timestamp == null)
                    throw new TimestampException("Unable to read timestamp. Cannot skip initial sync");
                processor.setStartTimestamp(timestamp);
            }

            // run indexer and reader threads if configured
            if (properties.getProcessOplog()) {
                Thread readerThread = new Thread(readerRunnable);
                Thread indexerThread = new Thread(indexerRunnable);
                // Both threads start before either is joined, so they run concurrently. run()
                // blocks until both end.
                readerThread.start();
                indexerThread.start();
                readerThread.join();
                indexerThread.join();
            }

            // FINISHED is set only if nothing else changed the state. STOPPED, ABORTED or
            // EXCEPTION set by stop(), abort() or a failing thread is kept.
            synchronized (this) {
                if (state == State.READY)
                    state = State.FINISHED;
            }

        } catch (InitialSyncInterruptedException e) {
            // This is caught before Throwable, so an interrupted sync ends as STOPPED without
            // notifying exceptionThrown.
            state = State.STOPPED;
            logger.info("Initial sync interrupted");
        } catch (Throwable t) {
            fireExceptionThrown(t);
        } finally {

            // Runs on every path, so listeners always receive finished with the final state.
            processor.closeMongoConnection();
            fireFinished();
        }

    }

    /**
     * Stops this connector.
     */
    public void stop() {
        processor.stop(true);
        synchronized (this) {
            state = State.STOPPED;
        }
    }

    /**
     * Used for aborting the connector.<br/>
     * Do consider using {@link #stop()}.
     *
     * @see #stop()
     */
    public void abort() {
        processor.stop(false);
        synchronized (this) {
            state = State.ABORTED;
        }
    }

    /* State */

    /**
     * @return The current state of the connector. Might not be up to date while it runs in multithread environment.
     */
    public State getState() {
        return state;
    }

    /**
     * Register your own status listener to get notified about important information during the connector processing.
     */
    public void addStatusListener(ConnectorStatusListener listener) {
        statusListeners.add(listener);
    }

    /* Fire Status */

    public void fireStartedStatus() {
        for (ConnectorStatusListener listener : statusListeners) {
            listener.started();
        }
    }

    public void fireConnectedStatus() {
        for (ConnectorStatusListener listener : statusListeners) {
            listener.connected();
        }
    }

    public void fireInitialSyncFinished() {
        for (ConnectorStatusListener listener : statusListeners) {
            listener.initialSyncFinished();
        }
    }

    public void fireExceptionThrown(Throwable t) {
        for (ConnectorStatusListener listener : statusListeners) {
            listener.exceptionThrown(t);
        }

        // The state is set after the listeners are called, so during the callback getState() still
        // returns the previous value.
        state = State.EXCEPTION;
    }

    public void fireFinished() {
        for (ConnectorStatusListener listener : statusListeners) {
            listener.finished(state);
        }
    }

}
