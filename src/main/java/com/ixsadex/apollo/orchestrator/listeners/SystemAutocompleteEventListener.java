package com.ixsadex.apollo.orchestrator.listeners;

import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.SystemAutocompleteClientResource;
import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.AutocompleteDocumentUtils;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps system autocomplete documents in step with CRUD events on resources. Events that arrive
 * before DependencyResolutionCompleteEvent are held in a bounded queue and replayed once that
 * event is seen.
 */
@Singleton
public class SystemAutocompleteEventListener implements ConstraintRegisteringEventListener {
    private final Logger LOG = LoggerFactory.getLogger(SystemAutocompleteEventListener.class);
    private final FusionClient fusionClient;
    private final AutocompleteDocumentFactory documentFactory;
    private final AutocompleteEntityViewer entityViewer;

    private boolean readyForEvents = false;
    /**
     * Holds at most 1000 waiting events. When the 1001st arrives, the oldest is dropped and logged
     * through LOG.
     */
    private EvictingConcurrentLinkingQueue<CrudEvent> syncronizedQueue =
            new EvictingConcurrentLinkingQueue<>(1000L, java.util.Optional.of(LOG));

    @Inject
    SystemAutocompleteEventListener(
            final FusionClient fusionClient,
            final AutocompleteDocumentFactory documentFactory,
            final AutocompleteEntityViewer entityViewer) {
        this.fusionClient = fusionClient;
        this.documentFactory = documentFactory;
        this.entityViewer = entityViewer;
    }

    @Subscribe
    public void activate(DependencyResolutionCompleteEvent event) {
        // The flag is set before the replay so that the two-argument handleEvent processes the
        // queued events instead of adding them back to the queue being streamed.
        readyForEvents = true;

        LOG.info("Detected DependencyResolutionCompleteEvent {} - so ready to process CrudEvent(s)", event);

        // process any events held while the listener was not ready
        if (!syncronizedQueue.isEmpty()) {
            LOG.info("dequeuing {} autocomplete events now that the listener is ready", syncronizedQueue.size());
            // Replays in insertion order, so the oldest event still held goes first.
            CrudEvent queued;
            while ((queued = syncronizedQueue.poll()) != null) {
                handleEvent(queued);
            }
        }
    }

    private void handleEvent(CrudEvent event) {
        LOG.info("processing queued CrudEvent {} on {}",
                event.getAction().name(),
                event.getResource().getURI().orElse(null));

        // queued events are handled without a constraint registry
        handleEvent(event, null);
    }

    @Override
    public void handleEvent(CrudEvent event, ConstraintRegistry constraintRegistry) {
        if (!readyForEvents) {
            LOG.info("detected CrudEvent {} on {} but system is not yet ready to process the event - holding enqueue",
                    event.getAction().name(),
                    event.getResource().getURI().orElse(null));

            // hold the event until the listener is activated
            syncronizedQueue.add(event);
            return;
        }

        // The reject predicate only gates CREATE and UPDATE. A DELETE removes the docs whatever
        // the entity is.
        Predicate<Entity> predicate = AutocompleteDocumentUtils.defaultEntitiesToReject();
        boolean shouldReject = event.testEntity(predicate);

        switch (event.getAction()) {
            case CREATE:
            case UPDATE:
                if (!shouldReject) {
                    // The view may be empty, and the empty Optional is passed on to the document
                    // factory.
                    Optional<FusionResourceEntitySubType> optionalFusionResourceEntitySubType = entityViewer.createView(event.getEntity());
                    sendAutocompleteDocs(event.getResource(), optionalFusionResourceEntitySubType);
                }
                break;
            case DELETE:
                deleteAutocompleteDocs(event.getResource());
                break;
            default: // nothing to do
                break;
        }
    }

    /**
     * The new docs are generated before either request is sent. If the delete fails, the add is
     * never sent and the old docs stay. A delete failure goes through handleAutocompleteError, but
     * an add failure is always logged at warn, even for 503.
     */
    void sendAutocompleteDocs(FusionResource fusionResource, Optional<FusionResourceEntitySubType> optionalFusionResourceEntity) {
        // Delete all previous docs for this entity
        // Then, if that succeeded, add all new docs

        List<AutocompleteDocument> docs = documentFactory.generate(fusionResource, optionalFusionResourceEntity);

        fusionClient.target(SystemAutocompleteClientResource.class).queryParam("logError", "false")
                .get(resource -> resource.deleteDocs(false, fusionResource.getCanonicalName()))
                .ifSuccessful(() -> fusionClient.target(SystemAutocompleteClientResource.class).queryParam("logError", "false")
                        .get(resource -> resource.addAutocompleteDoc(true, docs))
                        .ifSuccessful(() -> LOG.debug("Re-indexed autocomplete docs for {}", fusionResource))
                        .elseHandle(error -> LOG.warn("Failed to index new autocomplete docs for " + fusionResource, error))
                )
                .elseHandle(error -> handleAutocompleteError(error, "Failed to delete old autocomplete docs for " + fusionResource));
    }

    /**
     * Removes every doc under the resource's canonical name. It passes true as the first
     * deleteDocs argument, where the replace path passes false.
     */
    void deleteAutocompleteDocs(FusionResource fusionResource) {
        fusionClient.target(SystemAutocompleteClientResource.class).queryParam("logError", "false")
                .get(resource -> resource.deleteDocs(true, fusionResource.getCanonicalName()))
                .ifSuccessful(() -> LOG.debug("Deleted autocomplete docs for {}", fusionResource))
                .elseHandle(error -> handleAutocompleteError(error, "Failed to delete autocomplete docs for " + fusionResource));
    }

    /**
     * Shared failure path for the delete requests. Any status other than 503 is logged at warn
     * with the given message.
     */
    void handleAutocompleteError(RESTError error, String warnMessage) {
        // a SERVICE_UNAVAILABLE error is ignored, autocomplete is not available yet
        if (error.getHttpStatus() == Response.Status.SERVICE_UNAVAILABLE.getStatusCode()) {
            LOG.debug("Autocomplete not yet available, ignoring this error");
        } else {
            LOG.warn(warnMessage, error);
        }
    }
    /**
     * A {@link ConcurrentLinkedQueue} that drops its oldest elements once more than the max number of elements are inserted.
     *
     * @param <T> the type of object in the queue
     */
    public class EvictingConcurrentLinkingQueue<T> extends ConcurrentLinkedQueue<T> {
        private final java.util.Optional<Logger> optionalLogger;
        private final long size;

        /**
         * Creates an EvictingConcurrentLinkingQueue with a max {@code size}, the queue silently dumps elements
         * once it hits the max size
         * @param size the max size of the queue.
         */
        public EvictingConcurrentLinkingQueue(final long size) {
            super();
            this.size = size;
            this.optionalLogger = java.util.Optional.empty();
        }

        /**
         * Creates an EvictingConcurrentLinkingQueue with a max {@code size}. Any dumped elements are logged to the {@code logger}
         *
         * @param size the max size of the queue.
         * @param optionalLogger If present, this logger is used to log dropped elements.
         */
        public EvictingConcurrentLinkingQueue(final long size, java.util.Optional<Logger> optionalLogger) {
            super();
            this.size = size;
            this.optionalLogger = optionalLogger;
        }

        @Override
        public boolean add(T object) {
            super.add(object);
            // Evicts from the head, oldest first, until the count is back within the bound. With a
            // max size of 0, the element just added is polled at once.
            while (size() > size) {
                T dumpedThing = poll();
                if (this.optionalLogger.isPresent()) {
                    this.optionalLogger.get().info("Queue exceeded max size {} so dropping {}", size, dumpedThing);
                }
            }
            // Returns false only when the max size is 0 or less, in which case the element has
            // already been evicted.
            return size > 0;
        }
    }

}
