/*
 * Forwards signal events and pipeline documents to client resources that arrive later through
 * init, which is marked @WhenReady. Until init has run, each create method rejects calls with
 * SERVICE_UNAVAILABLE. createSignals passes events straight through.
 * createSignalsFromPipelineDocuments first checks that the named collection exists and has the
 * signals feature enabled. It then maps the collection to its signals collection, defaults the
 * pipeline, optionally attaches a commit, and sends the batch to the index pipeline.
 */
package com.ixsadex.apollo.experiment;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards signals to the signals and index pipeline client resources once they are available.
 *
 */
public class SignalRedirector {
    private static final Logger log = LoggerFactory.getLogger(SignalRedirector.class);

    /**
     * Not final because it is assigned in init after construction; it stays null until then.
     */
    private SignalClientResource signalClientResource;
    private IndexPipelineClientResource indexPipelineClientResource;
    private final CollectionComponent collectionComponent;
    private final ConfigurationComponent config;

    @Inject
    public SignalRedirector(CollectionComponent collectionComponent, ConfigurationComponent config) {
        this.collectionComponent = collectionComponent;
        this.config = config;
    }

    /**
     * Receives the client resources once they are ready; until then requests are rejected
     */
    @WhenReady
    public void init(SignalClientResource signalClientResource, IndexPipelineClientResource indexPipelineClientResource) {
        this.signalClientResource = signalClientResource;
        this.indexPipelineClientResource = indexPipelineClientResource;
    }

    public void createSignals(String collection, String pipelineId, boolean commit, Boolean async, List<Event> events) throws RESTError {
        // Only the signal resource is checked, because this path does not use the index pipeline
        // resource.
        if (signalClientResource == null) {
            throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.WebApplication, "Signals service is not yet available");
        }

        signalClientResource.createSignals(collection, pipelineId, commit, async, events);
    }

    public void createSignalsFromPipelineDocuments(String collectionName, String pipelineId, boolean commit, Boolean async, List<PipelineDocument> docs) throws RESTError {
        // Only the index pipeline resource is checked, because this path sends documents through
        // it alone.
        if (indexPipelineClientResource == null) {
            throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.WebApplication, "Signals service is not yet available");
        }

        // Find the collection and validate that signals are enabled
        Collection collection = getCollectionOrThrow(collectionName);
        validateSignalsEnabled(collection);

        // Find the signals collection associated to the main collection
        String signalsCollection = config.getSolrSignalCollection(collection.id);

        // Send to the "signals" index pipeline by default if none is specified
        if (pipelineId == null) {
            pipelineId = "_signals_ingest";
        }

        // Commit after the last document of the batch
        if (commit) {
            log.debug("Adding COMMIT command to this batch");
            // The commit goes on the last document so it takes effect after the whole batch; for
            // example, with three documents only the third gets COMMIT. An empty batch gets a
            // standalone commit document instead, which requires docs to be a list that accepts
            // add.
            if (docs.size() > 0) {
                docs.get(docs.size() -1).addCommand(Command.COMMAND_COMMIT);
            } else {
                docs.add(PipelineDocument.newCommit());
            }
        }
        try {
            // An IOException is logged with the collection and pipeline, then turned into a
            // generic 500 response for the caller.
            indexPipelineClientResource.indexPipelineDocument(pipelineId, signalsCollection, false, false, null, false, async, null, null, null, null, docs, null);
        } catch (IOException e) {
            log.error("Error submitting signals to " + signalsCollection + " with pipeline " + pipelineId, e);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.WebApplication);
        }
    }

    /**
     * Resolves a collection or throws NOT_FOUND. The first catch rethrows that RESTError unchanged
     * so the generic catch does not turn it into a 500; any other exception from the lookup
     * becomes an INTERNAL_SERVER_ERROR.
     */
    private Collection getCollectionOrThrow(String collectionId) throws RESTError {
        try {
            Optional<Collection> collection = collectionComponent.getCollection(collectionId);
            if (!collection.isPresent()) {
                throw new RESTError(Response.Status.NOT_FOUND, CollectionErrors.NotExists);
            } else {
                return collection.get();
            }
        } catch (RESTError e) {
            throw e;
        } catch (Exception e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.ZooKeeper, "Could not read collection settings from cache", e);
        }
    }

    private void validateSignalsEnabled(Collection collection) throws RESTError {
        Optional<Feature> feature = collection.getFeature("signals");
        // A collection without a "signals" feature and one whose feature is disabled are both
        // rejected with FORBIDDEN.
        if (!feature.isPresent() || !feature.get().enabled) {
            throw new RESTError(Response.Status.FORBIDDEN, ErrorType.valueOf("SIG-4", "Signal capture is not enabled for this collection"));
        }
    }
}
