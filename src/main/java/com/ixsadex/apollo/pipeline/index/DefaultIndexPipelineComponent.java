/*
 * Runs documents through index pipelines, taking either one raw input stream that is parsed or
 * kept whole, or a list of pipeline documents the caller has already built. Both paths build a
 * request context and a WrappedDelegatingStageCallback tied to a SettableFuture, send documents
 * into a started pipeline, and then block on that future. They wrap the collected output documents
 * and the callback's document count in an IndexWithCallBackDO, which the public entry points turn
 * into docs and stats or simply drain. The raw-stream path also handles raw-document archiving: it
 * reads the fusion-rda-* request params, tags documents with an archive version and raw id, and
 * sends delete-by-query documents that remove older versions. Every callback gets the same private
 * EventBus, whose DocumentsHandler sends the documents of each DocumentsEvent into a configured
 * events collection and pipeline.
 */
package com.ixsadex.apollo.pipeline.index;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.SettableFuture;
import com.ixsadex.apollo.archiving.ArchiveMetadata;
import com.ixsadex.apollo.archiving.ArchivingComponent;
import com.ixsadex.apollo.archiving.WithMetadata;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.MetricResponse;
import com.ixsadex.apollo.common.pipeline.FiniteListFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.TimeUnitUtils;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.parsing.MetadataEnabledDocumentEmitter;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.DefaultBasePipelineComponent;
import com.ixsadex.apollo.pipeline.DocumentsEvent;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.MetricRegistryView;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.WrappedDelegatingStageCallback;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.api.IndexPipelineDefinitionReadWriteStore;
import com.ixsadex.apollo.pipeline.index.api.IndexStageConfigReadWriteStore;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.ParserContext;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.impl.DefaultParserContext;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.util.JavaCollectionUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.validation.constraints.NotNull;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * getPipeline, getPipelineOrFail and TIMEOUT are inherited, and this class adds request handling
 * on top of them.
 */
@SuppressWarnings("unused")
public class DefaultIndexPipelineComponent extends DefaultBasePipelineComponent<IndexPipelineDefinition, PipelineDocument> implements IndexPipelineComponent {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultIndexPipelineComponent.class);

    /**
     * Source of pipeline instances; createPipeline gets or creates one per id and starts it.
     */
    private final PipelineManager<PipelineDocument> pipelineManager;
    /**
     * Shared registry, read by getPipelineMetrics through a view limited to one pipeline.
     */
    private final MetricRegistry metricRegistry;
    /**
     * Used only by getCollectionOrFail.
     */
    private final CollectionComponent collectionComponent;
    /**
     * Private bus created in the constructor and handed to every WrappedDelegatingStageCallback
     * built here; docsHandler is its one subscriber registered in this class.
     */
    private final EventBus eventBus;
    /**
     * Archives raw input streams and reports whether archiving is on; that flag gates the
     * version-delete logic in doIndex and parseWithParser.
     */
    private final ArchivingComponent archivingComponent;

    /**
     * EventBus subscriber that runs an event's documents through a second index run. It acts only
     * when the event's context names both an events collection and an events pipeline, and
     * createPipelineContext sets those only when the request supplied both.
     */
    private class DocumentsHandler {

        @SuppressWarnings("unused")
        @Subscribe
        public void process(DocumentsEvent documentsEvent) {
            Context pipelineContext = documentsEvent.getContext();

            String collection = (String) pipelineContext.getProperty("eventsCollection");
            if (collection == null) {
                // Not configured to process event
                return;
            }

            String pipelineId = (String) pipelineContext.getProperty("eventsPipeline");
            if (pipelineId == null) {
                // Not configured to process event
                return;
            }

            List<PipelineDocument> docs = documentsEvent.asList();
            if (docs.isEmpty()) {
                // No docs in event, nothing to process
                return;
            }

            // A missing simulate flag means a real run; the cast expects a Boolean, which is what
            // indexWithCallback and createPipeline store.
            boolean simulate = false;
            if (pipelineContext.getProperty("simulate") != null) {
                simulate = (Boolean) pipelineContext.getProperty("simulate");
            }

            // A missing eventTypes set accepts every event type, while a set such as {click,
            // query} lets only those two types through.
            Set<String> types = (Set<String>) pipelineContext.getProperty("eventTypes");
            if (types != null && !types.contains(documentsEvent.getType())) {
                // Not interested in this type of event
                return;
            }

            // The nested run turns off echo, Solr buffering and throw-on-error, and uses a fresh
            // property map with no eventsCollection or eventsPipeline. The null callback and null
            // factory make indexWithCallback fall back to a zero-size output list. Any failure,
            // even an Error, is logged and goes no further than this handler.
            try {
                IndexPipelineRequestParameters parameters = new IndexPipelineRequestParameters();
                parameters.setPipelineId(pipelineId);
                parameters.setCollectionId(collection);
                parameters.setBufferDocsForSolr(false);
                parameters.setSimulate(simulate);
                parameters.setDocuments(docs);
                parameters.setEcho(false);
                parameters.setThrowOnError(false);
                indexWithCallback(new HashMap<String, Object>(), null, null, parameters);
            } catch (Throwable t) {
                // Not much more we can do
                LOG.warn("DocumentsEvent processing failed, ignoring.", t);
            }
        }
    }

    /**
     * The field initializer runs right after super(...) and before the rest of the constructor
     * body, so the register call below already sees a non-null handler.
     */
    private final DocumentsHandler docsHandler = new DocumentsHandler();
    private final Parsers parsers;

    /**
     * Passes the stage factory's stage types and the definition and stage-config stores to the
     * base class. It then creates the private EventBus and subscribes docsHandler to it.
     */
    @Inject
    public DefaultIndexPipelineComponent(PipelineManager<PipelineDocument> pipelineManager,
                                         ObjectMapper mapper,
                                         ClientComponent clientComponent,
                                         MetricRegistry metricRegistry,
                                         StageFactory<PipelineDocument> stageFactory,
                                         IndexStageConfigReadWriteStore stageConfigRegistry,
                                         IndexPipelineDefinitionReadWriteStore pipelineDefinitionItemStore,
                                         CollectionComponent collectionComponent,
                                         Parsers parsers,
                                         LinkManager linkManager,
                                         ArchivingComponent archivingComponent,
                                         ConfigurationComponent configurationComponent) throws Exception {
        super(pipelineDefinitionItemStore, pipelineManager, mapper,
                stageConfigRegistry, clientComponent, stageFactory.getStageTypes(), linkManager, IndexPipelineDefinition.class,
                configurationComponent);

        this.pipelineManager = pipelineManager;
        this.metricRegistry = metricRegistry;
        this.collectionComponent = collectionComponent;
        this.archivingComponent = archivingComponent;
        this.eventBus = new EventBus();
        this.eventBus.register(docsHandler);

        this.parsers = parsers;
    }

    /**
     * Returns the metrics under the prefix pipeline.index.<pipelineId>, for example
     * pipeline.index.p1 for id p1. Rate and duration units fall back to seconds when the strings
     * give none, and a null showSamples counts as false. The result of getPipeline is discarded.
     */
    @Override
    public MetricResponse getPipelineMetrics(String pipelineId, Boolean pretty, String rateUnit, String durationUnit, Boolean showSamples) throws ComponentError {
        boolean ss = showSamples == null ? false : showSamples.booleanValue();
        TimeUnit ru = TimeUnitUtils.getTimeUnit(rateUnit, TimeUnit.SECONDS);
        TimeUnit du = TimeUnitUtils.getTimeUnit(durationUnit, TimeUnit.SECONDS);

        getPipeline(pipelineId);

        MetricRegistry metricRegistryView = new MetricRegistryView(metricRegistry, "pipeline.index." + pipelineId);

        return new MetricResponse(null, metricRegistryView.getMetrics(), true, ru, du, ss);
    }

    /**
     * Indexes one raw input stream. It sets up the pipeline and callback, strips the fusion-rda-*
     * params from the request params, and may send a reindex delete. It then either sends the
     * stream as a single document or feeds it through a parser, and finally blocks until the
     * pipeline's future completes. The rda params are read before anything is sent, and the MDC
     * keys are removed in the finally block even if sending throws.
     */
    protected IndexWithCallBackDO doIndex(IndexPipelineRequestParameters parameters)
            throws ComponentError, IOException {

        // Any non-empty stageId fails the request with 400 before a pipeline is created or
        // started.
        checkAndHandleDeprecatedStageId(parameters.getStageId());

        Map<String, Object> pipelineContextMap = createPipelineContext(parameters.getEventsCollection(), parameters.getEventsPipeline(), parameters.getEventTypes(), parameters.getParams());

        FiniteListFactory finiteListFactory;
        if (parameters.getEcho()) {
            // The caller is sending documents and wants to receive the resulting documents back in the response.
            // FiniteListFactory uses size to limit the number of documents that can be echoed.
            finiteListFactory = new FiniteListFactory(parameters.getEchoMaxCount());
        } else {
            // Size 0 keeps no output documents when the caller did not ask for echo.
            finiteListFactory = new FiniteListFactory(0);
        }

        // Create the pipeline
        Pipeline<PipelineDocument> pipeline = createPipeline(parameters.getPipelineId(), parameters.getCollectionId(),
                parameters.getBufferDocsForSolr(), parameters.getSimulate(), pipelineContextMap);
        // Wait for the pipeline to finish before returning from the ingest
        SettableFuture<Void> future = SettableFuture.create();
        // doCreateIndexWithCallbackDO later waits on this same future, with a timeout.
        WrappedDelegatingStageCallback wrappedDelegateCallback = createWrappedDelegateCallback(null, finiteListFactory, parameters.getEcho(), future);

        // Configure the stage callback listener to collect stats
        wrappedDelegateCallback.setInstanceOriginMessage("INDEXPIPELINERESOURCE-INDEX");
        wrappedDelegateCallback.setPipelineStages(PipelineStatsUtils.getPipelineStagesForStats(pipeline, null));

        DefaultContext requestContext = DefaultContext.newContext(wrappedDelegateCallback);
        requestContext.putAll(pipelineContextMap);
        // throwOnError defaults to true when the request leaves it null; the DocumentsHandler path
        // passes false.
        requestContext.put("throwOnError", (parameters.getThrowOnError() == null ? true : parameters.getThrowOnError()));

        // These MDC keys label log lines from this thread while documents are sent; the finally
        // block below removes them.
        MDC.put("pipelineId", pipeline.getPipelineId());
        MDC.put("pipelineInstanceId", pipeline.getInstanceId());
        MDC.put("DEBUG", Boolean.toString(requestContext.getBoolean("DEBUG", false)));

        // The code will be simpler here if we just pull the document ID off up front.
        String rawDocId = null;
        // Each fusion-rda param is removed from the request params once read, and only its first
        // value is used: fusion-rda-id=[doc1] gives rawDocId doc1 and drops the key.
        if (CollectionUtils.isNotEmpty(parameters.getParams().get("fusion-rda-id"))) {
            rawDocId = parameters.getParams().remove("fusion-rda-id").get(0);
        }

        // We will read the version only if we need it to detect older versions.
        Integer archivingVersion = null;
        if (CollectionUtils.isNotEmpty(parameters.getParams().get("fusion-rda-version"))) {
            String archivingVersionString = parameters.getParams().remove("fusion-rda-version").get(0);
            try {
                // A non-numeric version such as abc leaves archivingVersion null. That turns off
                // the reindex delete here, and version tagging too unless the archiver supplies a
                // version later.
                archivingVersion = Integer.valueOf(archivingVersionString);
            } catch(Exception ex) {
                // Log an error, but continue working.
                LOG.error("Invalid raw document version ignored: " + archivingVersionString);
            }
        }

        // Any value other than true, compared case-insensitively, keeps archiving on; the key is
        // removed either way.
        boolean archiving = true;
        if (CollectionUtils.isNotEmpty(parameters.getParams().get("fusion-rda-no-archiving"))) {
            if ("true".equalsIgnoreCase(parameters.getParams().remove("fusion-rda-no-archiving").get(0))) {
                // Disable archiving if fusion-rda-no-archiving=true
                archiving = false;
            }
            parameters.getParams().remove("fusion-rda-no-archiving");
        }
        boolean reindexing = false;
        // A reindex is detected when archiving is on globally, a raw doc id and a version were
        // supplied, and the caller turned archiving off. Every indexed document carrying that raw
        // id is then deleted before the new content is sent. This delete passes true, where
        // deleteOlderVersions passes false, and the id is escaped, so a:b is queried as a\:b.
        if (archivingComponent.archivingOn() && StringUtils.isNotEmpty(rawDocId) && archivingVersion != null && !archiving) {
            // We are reindexing, so delete any other versions.
            // The delete by query must be synchronous.
            reindexing = true;
            pipeline.send(PipelineDocument.newDeleteByQuery(
                    "_lw_archiving_raw_doc_id_s:" + ClientUtils.escapeQueryChars(rawDocId), true), requestContext);
        }

        // Disable archiving if this is simulation mode.
        archiving = archiving && (parameters.getSimulate() == null || !parameters.getSimulate());

        // From here a simulated request has archiving off, but the reindex decision above was made
        // from the request flag alone, so a simulated reindex still sends that delete.
        try {
            if (parameters.getSkipParsing()) {

                // Construct ArchiveMetadata object.
                ArchiveMetadata metadata = null;
                // Metadata is built only when the stream will be archived; otherwise it stays null
                // and is not used.
                if (archiving) {
                    DefaultParserContext parserContext = new DefaultParserContext();
                    // Here the parser context only carries content type, resource name and extra
                    // info into the archive metadata, merged with the four request flags.
                    parameters.getParserContextAdditionalInfo().forEach(parserContext::put);
                    parserContext.setContentType(parameters.getContentType());
                    parserContext.setResourceName(parameters.getContentSourceName());
                    Map<String, List<Object>> additionalProperties = ArchiveMetadata.convert(parserContext);
                    addAdditionalProperties(additionalProperties, parameters);
                    metadata = ArchiveMetadata.createRawDocMetadata(
                            rawDocId, parameters.getCollectionId(), parameters.getPipelineId(),
                            parameters.getParserId(), additionalProperties);
                }

                InputStream entityStream;
                if (archiving) {
                    // Archive the input stream
                    InputStream archiveInputStream = archivingComponent.archiveAndRead(parameters.getEntityStream(), metadata);
                    // When the archiver returns a stream that carries metadata, its version
                    // replaces any version from the request params. That version is then tagged on
                    // the document and drives the older-version delete.
                    if (archiveInputStream instanceof WithMetadata) {
                        archivingVersion = ((WithMetadata) archiveInputStream).getMetadata().getVersion();
                    }
                    entityStream = archiveInputStream;
                } else {
                    // Use the input stream as is.
                    entityStream = parameters.getEntityStream();
                }

                PipelineDocument doc = PipelineDocument.newDocument();
                // The whole stream is read into memory as the content of a single document.
                doc.setContent(IOUtils.toByteArray(entityStream));

                // Tag the document with its archiving version and raw document id.
                if (StringUtils.isNotEmpty(rawDocId) && archivingVersion != null && archivingVersion > 0) {
                    // Tagging needs a non-empty raw id and a version above 0, and each of the two
                    // fields gets a name_finalized hint.
                    doc.setField("_lw_archiving_version_i", archivingVersion);
                    doc.setHints("_lw_archiving_version_i", new String[]{ "name_finalized" });
                    doc.setField("_lw_archiving_raw_doc_id_s", rawDocId);
                    doc.setHints("_lw_archiving_raw_doc_id_s", new String[] { "name_finalized" });
                }

                Iterator<PipelineDocument> documents = Iterators.singletonIterator(doc);

                // Only this branch puts requestContentType into the request context.
                requestContext.put("requestContentType", parameters.getContentType());

                long num = pipeline.send(documents, requestContext);

                // Log the number of docs.
                wrappedDelegateCallback.getMetricRegistry().counter("pipeline.in").inc(num);

                // If this is a new version, request the delete of the older ones.
                if (archivingComponent.archivingOn() && !reindexing
                        && StringUtils.isNotEmpty(rawDocId) && archivingVersion != null && archivingVersion > 1) {
                    // This runs only when not reindexing, because the reindex delete already
                    // removed every version for the raw id; version 3, for example, deletes
                    // versions 1 to 2.
                    pipeline.send(deleteOlderVersions(rawDocId, archivingVersion), requestContext);
                }

            } else {

                // PARSE

                DefaultParserContext parserContext = new DefaultParserContext();
                // The parse branch puts the full request identity (collection, parser, pipeline,
                // raw id and version) into the parser context, and parseWithParser reads the raw
                // id and version back from it for the version delete.
                parameters.getParserContextAdditionalInfo().forEach(parserContext::put);
                parserContext.setContentType(parameters.getContentType());
                parserContext.setResourceName(parameters.getContentSourceName());
                parserContext.setCollectionId(parameters.getCollectionId());
                parserContext.setParserId(parameters.getParserId());
                parserContext.setIndexingPipelineId(parameters.getPipelineId());
                parserContext.setRawDocId(rawDocId);
                if (archivingVersion != null) {
                    parserContext.setArchiverVersion(archivingVersion);
                }

                // Request flags handed to the parser as additional properties
                Map<String, List<Object>> additionalProperties = new HashMap<>();
                // Unlike the skip-parsing branch, only the four request flags go in here; the
                // parser context is passed separately.
                addAdditionalProperties(additionalProperties, parameters);

                // parseWithParser also sends the end-of-batch marker; the skip-parsing branch
                // sends none.
                long parsedDocs = parseWithParser(
                        parameters.getParserId(),
                        parameters.getEntityStream(),
                        parsers,
                        parserContext,
                        pipeline,
                        requestContext,
                        archiving,
                        additionalProperties,
                        reindexing
                );

                // Log the number of docs.
                wrappedDelegateCallback.getMetricRegistry().counter("pipeline.in").inc(parsedDocs);
            }
        } finally {
            MDC.remove("pipelineId");
            MDC.remove("pipelineInstanceId");
            MDC.remove("DEBUG");
        }

        // The output list is taken from the callback before the wait. The wait may throw a 500
        // ComponentError if the pipeline fails or the timeout expires.
        List<PipelineDocument> outputDocuments = wrappedDelegateCallback.getOutputDocuments();

        IndexWithCallBackDO indexWithCallBackDO = doCreateIndexWithCallbackDO(future, outputDocuments, wrappedDelegateCallback);
        // The callback is attached so convertToStatResponse can read its pipeline stats.
        indexWithCallBackDO.setWrappedDelegatingStageCallback(wrappedDelegateCallback);

        return indexWithCallBackDO;
    }

    /**
     * Stores each of the four request flags as a single string value: skipParsing true becomes
     * skip-parsing → ["true"], and a null flag becomes a one-element list holding null.
     */
    private static void addAdditionalProperties(Map<String, List<Object>> additionalProperties, IndexPipelineRequestParameters parameters) {
        additionalProperties.put("skip-parsing", convertToList(parameters.getSkipParsing()));
        additionalProperties.put("buffer-docs-for-solr", convertToList(parameters.getBufferDocsForSolr()));
        additionalProperties.put("throw-on-error", convertToList(parameters.getThrowOnError()));
        additionalProperties.put("autodetect-format", convertToList(parameters.getAutoDetectFormat()));
    }

    private static List<Object> convertToList(Object value) {
        return Collections.singletonList(value == null ? null : value.toString());
    }

    /**
     * Returns docs, stats or both when echo or stats was requested. Otherwise it drains the output
     * iterator and returns null, so callers must handle null.
     */
    @Override
    public IndexPipelineStatResponse index(IndexPipelineRequestParameters parameters) throws ComponentError, IOException {
        IndexWithCallBackDO indexWithCallBackDO = doIndex(parameters);

        if (parameters.getEcho() || parameters.getStats()) {
            // If the caller wants the output docs or stats then process them before returning
            return convertToStatResponse(parameters.getEcho(), parameters.getStats(), indexWithCallBackDO);
        }
        // The caller is not asking for the output, so just drain the iterator so we can move on
        JavaCollectionUtils.drain(indexWithCallBackDO.indexWithCallbackIterator);
        return null;
    }

    /**
     * Same as index but never gathers stats: with echo it returns the collected documents,
     * otherwise it drains the output and returns null.
     */
    @Override
    public Iterable<PipelineDocument> indexNoStats(IndexPipelineRequestParameters parameters) throws ComponentError, IOException {

        IndexWithCallBackDO indexWithCallBackDO = doIndex(parameters);

        if (parameters.getEcho()) {
            // Only process if caller wants the output docs and then return them
            IndexPipelineStatResponse response = convertToStatResponse(true, false, indexWithCallBackDO);
            return response.getDocs();
        } else {
            // The caller is not asking for the output, so just drain the iterator so we can move on
            JavaCollectionUtils.drain(indexWithCallBackDO.indexWithCallbackIterator);
            return null;
        }
    }

    /**
     * The output iterator is consumed only when collectDocs is set, so the docs list is empty
     * otherwise. Stats come from the callback's pipeline-stats map under the key stats, and stay
     * null when the callback is missing or its map is null or empty.
     */
    private IndexPipelineStatResponse convertToStatResponse(boolean collectDocs, boolean collectStats, IndexWithCallBackDO indexWithCallBackDO) {
        List<PipelineDocument> pipelineDocumentList = new ArrayList<>();
        if (collectDocs) {
            indexWithCallBackDO.getIndexWithCallbackIterator().forEachRemaining(pipelineDocumentList::add);
        }
        if (!collectStats) {
            return new IndexPipelineStatResponse(pipelineDocumentList, null);
        }

        WrappedDelegatingStageCallback callback = indexWithCallBackDO.getWrappedDelegatingStageCallback();

        Map<String, Object> stats = null;
        if (null != callback) {
                Map<String, Object> callbackData = callback.getPipelineStats();
                if(null != callbackData && !callbackData.isEmpty()) {
                    stats = (Map<String, Object>)callbackData.get("stats");
                }
        }

        IndexPipelineStatResponse response = new IndexPipelineStatResponse(pipelineDocumentList, stats);

        return response;
    }

    /**
     * Like index, but for documents the caller built already; they go through indexWithCallback,
     * with no parsing, archiving or rda params.
     */
    @Override
    public IndexPipelineStatResponse indexPipelineDocument(IndexPipelineRequestParameters parameters) throws ComponentError, IOException {
        IndexWithCallBackDO indexWithCallBackDO = doIndexPipelineDocument(parameters);

        if (parameters.getEcho() || parameters.getStats()) {
            return convertToStatResponse(parameters.getEcho(), parameters.getStats(), indexWithCallBackDO);
        } else {
            // The caller is not asking for the output, so just drain the iterator so we can move on
            JavaCollectionUtils.drain(indexWithCallBackDO.indexWithCallbackIterator);
            return null;
        }
    }

    /**
     * Counterpart of indexNoStats for documents the caller built already.
     */
    @Override
    public Iterable<PipelineDocument> indexPipelineDocumentNoStats(IndexPipelineRequestParameters parameters) throws ComponentError, IOException {
        IndexWithCallBackDO indexWithCallBackDO = doIndexPipelineDocument(parameters);

        if (parameters.getEcho()) {
            IndexPipelineStatResponse response = convertToStatResponse(true, false, indexWithCallBackDO);
            return response.getDocs();
        } else {
            // The caller is not asking for the output, so just drain the iterator so we can move on
            JavaCollectionUtils.drain(indexWithCallBackDO.indexWithCallbackIterator);
            return null;
        }
    }

    /**
     * Runs the documents, then reports the stage configurations of the stored definition, the
     * callback's collected output when echo is on, and the count of documents the callback
     * encountered. The definition is looked up only after the run.
     */
    @Override
    public IndexPipelineClientResource.IndexPipelineDebugResponse debugPipelineDocument(IndexPipelineRequestParameters parameters) throws ComponentError, IOException {
        IndexWithCallBackDO anIndexWithCallBackDO = doIndexPipelineDocument(parameters);
        PipelineDefinition pipeline = getPipelineOrFail(parameters.getPipelineId()).get();

        IndexPipelineClientResource.IndexPipelineDebugResponse response = new IndexPipelineClientResource.IndexPipelineDebugResponse();
        response.stages = pipeline.getStageConfigurations();

        if (parameters.getEcho()) {
            response.output = anIndexWithCallBackDO.getWrappedDelegatingStageCallback().getCollectedOutput();
        }

        response.outputEncounteredCount = anIndexWithCallBackDO.documentsEncounteredCount;

        return response;
    }

    /**
     * Builds the event and Solr property map and an output list factory sized by echo, then hands
     * the whole run, including the wait, to indexWithCallback.
     */
    private IndexWithCallBackDO doIndexPipelineDocument(IndexPipelineRequestParameters parameters) throws ComponentError {
        Map<String, Object> pipelineContextMap = createPipelineContext(parameters.getEventsCollection(), parameters.getEventsPipeline(), parameters.getEventTypes(), parameters.getParams());

        FiniteListFactory finiteListFactory;
        if (parameters.getEcho()) {
            // The caller is sending documents and wants to receive the resulting documents back in the response.
            // FiniteListFactory uses size to limit the number of documents that can be echoed.
            finiteListFactory = new FiniteListFactory(parameters.getEchoMaxCount());
        } else {
            finiteListFactory = new FiniteListFactory(0);
        }

        IndexWithCallBackDO indexWithCallBackDO = indexWithCallback(pipelineContextMap, null, finiteListFactory, parameters);
        return indexWithCallBackDO;
    }

    /**
     * Event routing keys go in only when both eventsCollection and eventsPipeline are given.
     * eventTypes is split on commas and whitespace, so "click, query view" gives {click, query,
     * view}, while a blank string adds no set and lets DocumentsHandler accept every type.
     * Non-null params are stored under solrParams.
     */
    private Map<String, Object> createPipelineContext(@Nullable String eventsCollection, @Nullable String eventsPipeline, @Nullable String eventTypes, @Nullable RequestParams params) {
        Map<String, Object> requestProperties = new HashMap<String, Object>();

        if (eventsCollection != null && eventsPipeline != null) {
            requestProperties.put("eventsCollection", eventsCollection);
            requestProperties.put("eventsPipeline", eventsPipeline);

            if (eventTypes != null && !eventTypes.trim().isEmpty()) {
                Set<String> types = new HashSet<String>();

                // Split on comma or whitespace
                List<String> list = Arrays.asList(eventTypes.split("[\\s,]+"));
                types.addAll(list);

                requestProperties.put("eventTypes", types);
            }
        }

        if (params != null) {
            // Pass the request params on as Solr params
            requestProperties.put("solrParams", params);
        }

        return requestProperties;
    }

    /**
     * Feeds the stream to the named parser and sends each emitted document to the pipeline one at
     * a time. It then sends the older-version delete when that applies and ends the batch. The
     * return value counts documents the parser emitted, not the counts returned by send.
     */
    protected long parseWithParser(
            String parserId,
            InputStream entityStream,
            Parsers parsers,
            ParserContext parserContext,
            Pipeline pipeline,
            Context requestContext,
            boolean archiving,
            Map<String, List<Object>> additionalProperties,
            boolean reindexing
    ) throws ComponentError, IOException {

        // A null parserId fails here with NullPointerException, before any parser lookup.
        Preconditions.checkNotNull(parserId);

        ParsingComponent aParsingComponent = parsers.getParsingComponent(parserId);

        // The emitter is built from the id field in the parser config and is applied to every
        // parsed document before it is sent.
        MetadataEnabledDocumentEmitter metadataEnabledEmitter = new MetadataEnabledDocumentEmitter(aParsingComponent.getParserConfig().getIdField());
        // An AtomicLong gives the lambda a counter it can change, because local variables captured
        // by a lambda must be effectively final.
        AtomicLong totalDocs = new AtomicLong(0);


        aParsingComponent.parse(
                entityStream,
                parserContext,
                (doc, ctx) -> {
                    PipelineDocument modifiedDoc = metadataEnabledEmitter.apply(doc, ctx);
                    pipeline.send(modifiedDoc, requestContext);
                    totalDocs.getAndIncrement();
                },
                (err, ctx) -> {
                    LOG.warn(String.format("Encountered problem while processing contentType [%s] cause [%s] message [%s]", ctx.getContentType(),
                            err.getCause(), err.getMessage()));
                },
                archiving,
                additionalProperties
                );

        // If this is a new version, request the delete of the older ones.
        if (archivingComponent.archivingOn() && !reindexing
                && StringUtils.isNotEmpty(parserContext.getRawDocId())
                && parserContext.getArchiverVersion() != null && parserContext.getArchiverVersion() > 1) {
            // The raw id and version are read from the parser context after parsing; raw id r1 at
            // version 4, for example, deletes versions 1 to 3.
            pipeline.send(deleteOlderVersions(parserContext.getRawDocId(), parserContext.getArchiverVersion()), requestContext);
        }

        // Terminate the batch
        pipeline.sendEndOfBatch(requestContext);

        return totalDocs.longValue();
    }

    /**
     * Builds a delete-by-query for versions 1 through version-1 of the escaped raw doc id, so
     * version 2 gives the range [1 TO 1]. The flag is false, where the reindex delete in doIndex
     * passes true. Callers invoke it only when version is above 1.
     */
    private static PipelineDocument deleteOlderVersions(String rawDocId, int version) {
        return PipelineDocument.newDeleteByQuery(String.format(
                "_lw_archiving_raw_doc_id_s:%s AND _lw_archiving_version_i:[1 TO %s]",
                ClientUtils.escapeQueryChars(rawDocId),
                String.valueOf(version - 1)), false
        );
    }

    /**
     * Result of one pipeline run after its future completed: an iterator over the collected output
     * documents and the callback's document count. It also holds the callback itself, which is set
     * after construction and read by convertToStatResponse and debugPipelineDocument.
     */
    class IndexWithCallBackDO {

        private final Iterator<PipelineDocument> indexWithCallbackIterator;
        
        private final Long documentsEncounteredCount;

        /**
         * Null until setWrappedDelegatingStageCallback is called; doIndex and indexWithCallback
         * both set it before returning.
         */
        private WrappedDelegatingStageCallback wrappedDelegatingStageCallback;

        public IndexWithCallBackDO(Iterator<PipelineDocument> indexWithCallbackIterator,
                                   Long documentsEncounteredCount) {
            this.indexWithCallbackIterator = indexWithCallbackIterator;
            this.documentsEncounteredCount = documentsEncounteredCount;
        }

        public void setWrappedDelegatingStageCallback(WrappedDelegatingStageCallback wrappedDelegatingStageCallback) {
            this.wrappedDelegatingStageCallback = wrappedDelegatingStageCallback;
        }

        public WrappedDelegatingStageCallback getWrappedDelegatingStageCallback() {
            return wrappedDelegatingStageCallback;
        }

        public Iterator<PipelineDocument> getIndexWithCallbackIterator() {
            return indexWithCallbackIterator;
        }

        public Long getDocumentsEncounteredCount() {
            return documentsEncounteredCount;
        }
    }
    /**
     * Sends documents the caller supplied through the pipeline and waits for completion. A null
     * callback is allowed, and a null factory becomes size 0, so no documents are kept for echo.
     * requestProperties is changed in place, both here and again in createPipeline.
     */
    protected IndexWithCallBackDO indexWithCallback(Map<String, Object> requestProperties, @Nullable StageCallback<PipelineDocument> callback, @Nullable FiniteListFactory finiteListFactory, IndexPipelineRequestParameters parameters) throws ComponentError {
        requestProperties.put("collection", parameters.getCollectionId());
        requestProperties.put("simulate", parameters.getSimulate());
        if (parameters.getBufferDocsForSolr() != null) {
            requestProperties.put("async", parameters.getBufferDocsForSolr());
        }

        // The id is looked up here and again inside createPipeline; the result is discarded.
        getPipelineOrFail(parameters.getPipelineId());

        Pipeline<PipelineDocument> pipeline = createPipeline(parameters.getPipelineId(), parameters.getCollectionId(), parameters.getBufferDocsForSolr(), parameters.getSimulate(), requestProperties);

        // Wait for the pipeline to finish before returning from the ingest
        SettableFuture<Void> future = SettableFuture.create();
        if (null == finiteListFactory) {
            finiteListFactory = new FiniteListFactory(0);
        }
        List<PipelineDocument> outputDocuments = finiteListFactory.newInstancePipelineDocumentListType();
        // The echo flag comes straight from the request, while the size of the output list comes
        // from the factory.
        WrappedDelegatingStageCallback wrappedCallback = new WrappedDelegatingStageCallback(callback, outputDocuments, eventBus, future, parameters.getEcho(), finiteListFactory);
        wrappedCallback.setPipelineStages(PipelineStatsUtils.getPipelineStagesForStats(pipeline, null));


        DefaultContext requestContext = DefaultContext.newContext(wrappedCallback);
        requestContext.putAll(requestProperties);
        requestContext.put("throwOnError", (parameters.getThrowOnError() == null ? true : parameters.getThrowOnError()));

        MDC.put("pipelineId", pipeline.getPipelineId());
        MDC.put("pipelineInstanceId", pipeline.getInstanceId());
        MDC.put("DEBUG", Boolean.toString(requestContext.getBoolean("DEBUG", false)));
        // resource_name and content_type are read from the request context, so they get values
        // only if the caller's property map carried those keys.
        MDC.put("resource_name", requestContext.getString("resource_name"));
        MDC.put("content_type", requestContext.getString("content_type"));
        try {
            // send to the index pipeline
            long numDocs = pipeline.send(parameters.getDocuments().iterator(), requestContext);
            // Log the number of docs.
            wrappedCallback.getMetricRegistry().counter("pipeline.in").inc(numDocs);
        } catch (Exception e) {
            // The exception is logged and rethrown as it is, and the MDC cleanup in finally still
            // runs.
            LOG.error("Error sending to index-pipeline", e);
            throw e;
        } finally {
            MDC.remove("pipelineId");
            MDC.remove("pipelineInstanceId");
            MDC.remove("DEBUG");
            MDC.remove("resource_name");
            MDC.remove("content_type");
        }

        // Blocks until the pipeline completes the future or the timeout expires.
        IndexWithCallBackDO indexWithCallBackDO = doCreateIndexWithCallbackDO(future, outputDocuments, wrappedCallback);

        indexWithCallBackDO.setWrappedDelegatingStageCallback(wrappedCallback);
        return indexWithCallBackDO;
    }

    /**
     * Writes collection, simulate and, when given, async into requestProperties so they reach the
     * request context. It then gets or creates the pipeline by id with an empty config map and
     * starts it; start() is called on every request, including when the pipeline already existed.
     */
    private Pipeline<PipelineDocument> createPipeline(String pipelineId, String collectionId, @Nullable Boolean bufferDocsForSolr, Boolean simulate, Map<String, Object> requestProperties) throws ComponentError {
        requestProperties.put("collection", collectionId);
        requestProperties.put("simulate", simulate);
        if (bufferDocsForSolr != null) {
            requestProperties.put("async", bufferDocsForSolr);
        }

        getPipelineOrFail(pipelineId);

        Pipeline<PipelineDocument> pipeline = pipelineManager.getOrCreatePipeline(pipelineId, Collections.emptyMap());
        pipeline.start();
        return pipeline;
    }

    private WrappedDelegatingStageCallback createWrappedDelegateCallback(@Nullable StageCallback<PipelineDocument> callback, @Nullable FiniteListFactory finiteListFactory, boolean collectDocs, SettableFuture<Void> future) throws ComponentError {
        Preconditions.checkNotNull(finiteListFactory);
        List<PipelineDocument> outputDocuments = finiteListFactory.newInstancePipelineDocumentListType();
        return new WrappedDelegatingStageCallback(callback, outputDocuments, eventBus, future, collectDocs, finiteListFactory);
    }

    /**
     * Waits up to TIMEOUT milliseconds for the pipeline. An ExecutionException is unwrapped to its
     * cause, while timeouts, interrupts and other failures are wrapped as they are; all become
     * PipelineRuntimeError with status 500.
     */
    private IndexWithCallBackDO doCreateIndexWithCallbackDO(SettableFuture<Void> future, List<PipelineDocument> outputDocuments, WrappedDelegatingStageCallback wrappedCallback) throws ComponentError {

        try {
            // Wait for the pipeline to finish processing the documents
            future.get(TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw new ComponentError(PipelineErrors.PipelineRuntimeError, e.getCause())
                    .applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
        } catch (Exception e) {
            throw new ComponentError(PipelineErrors.PipelineRuntimeError, e)
                    .applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
        }
        
        // The iterator and count are taken only after the wait, so they reflect the finished run.
        return new IndexWithCallBackDO(outputDocuments.iterator(), wrappedCallback.getCountOfDocuments());
    }

    /**
     * Rejects any non-empty value, such as stageId=s1, with 400 and a message naming the value.
     */
    private static void checkAndHandleDeprecatedStageId(String stageId) throws ComponentError {
        if (StringUtils.isNotEmpty(stageId)) {
            throw new ComponentError(Errors.ParameterNotSupported, String.format("The unpublished query parameter stageId=%s is no longer supported", stageId))
                    .applyRecommendedHttpStatus(Response.Status.BAD_REQUEST);
        }
    }

    /**
     * Looks up the collection and turns an absent Optional into a 404 ComponentError naming the
     * id.
     */
    @NotNull
    private Collection getCollectionOrFail(String collectionId) throws IOException, ComponentError {
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            throw new ComponentError(CollectionErrors.NotExists, "Unknown collection " + collectionId)
                    .applyRecommendedHttpStatus(Response.Status.NOT_FOUND);
        }
        return collection.get();
    }
}
