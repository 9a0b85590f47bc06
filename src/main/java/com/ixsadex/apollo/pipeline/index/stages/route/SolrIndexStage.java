/*
 * Writes pipeline documents to Solr and also carries out commands attached to them: add, delete by
 * ID, delete by query and commit. process times each call and hands it to processMessage.
 * processMessage requires a "collection" context property, merges configured and request Solr
 * params, and chooses a buffering or direct client from config or a runtime "async" override. add
 * routes the document to a partition, normalizes its ID, optionally validates it against the
 * schema, and sends it with a commitWithin. Deletes and commits are sent to each partition the
 * assignment strategy lists. Meters count each outcome by command name.
 */
package com.ixsadex.apollo.pipeline.index.stages.route;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CompositeIdSpec;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.PipelineDocumentUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.SolrDocumentValidator;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.RequestParams;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index into Solr from a pipeline.
 */
@AutoDiscover(type = "solr-index")
public class SolrIndexStage extends SimpleIndexStage<SolrIndexStageConfig> implements WithSideEffects {
  private static final Logger LOG = LoggerFactory.getLogger(SolrIndexStage.class);

  private final SearchClusterComponent searchClusterComponent;
  private final SolrDocumentValidator validator;
  private final CollectionComponent collectionComponent;
  /**
   * The timer is registered under the runtime class name plus "timer", so every instance of the
   * same class shares one timer.
   */
  private final Timer timer;

  @Inject
  public SolrIndexStage(@Assisted StageAssistFactoryParams params,
                        SearchClusterComponent searchClusterComponent,
                        SolrDocumentValidator validator,
                        CollectionComponent collectionComponent,
                        MetricRegistry metricRegistry) {
    super(params);
    this.searchClusterComponent = searchClusterComponent;
    this.validator = validator;
    this.collectionComponent = collectionComponent;
    this.timer = metricRegistry.timer(MetricRegistry.name(this.getClass().getName(), "timer"));
  }

  /**
   * Constructs Solr params from the stage config and adds in any params from the request.
   * @param configParams the params as configured in the stage
   * @param requestParams the params as sent on the request
   * @return SolrParams
   */
  @VisibleForTesting
  public ModifiableSolrParams createSolrParams (List<SolrIndexStageConfig.ParamAndValue> configParams, RequestParams requestParams) {
    // Configured params are appended with add, so repeated keys accumulate. Request params use
    // set, which replaces any configured values for the same key; for example, a configured q=a
    // and a request q=b give only q=b.
    ModifiableSolrParams params = new ModifiableSolrParams();

    // add in configured params first
    if (!configParams.isEmpty()) {
      for (SolrIndexStageConfig.ParamAndValue paramAndValue : configParams) {
        params.add(paramAndValue.key, paramAndValue.value);
      }
    }

    if (requestParams != null && !requestParams.isEmpty()) {
      for (Map.Entry<String, List<String>> e : requestParams.entrySet()) {
        params.set(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
      }
    }

    return params;
  }

  @Override
  public PipelineDocument process(PipelineDocument message, Context context) throws Exception {
    // try-with-resources stops the timer even when indexing throws.
    try (Timer.Context timerContext = timer.time()) {
      return processMessage(message, context);
    }
  }

  private PipelineDocument processMessage(PipelineDocument message, Context context) throws Exception {

    // collection is explicitly passed in request context
    String collection = context.getProperty("collection", String.class);

    // base async off stage config
    boolean async = getConfiguration().getBufferDocsForSolr();;

    // but it can be overridden at runtime
    if (context.hasProperty("async")) {
      // The runtime "async" property overrides the configured buffering choice, and the configured
      // value is the default.
      async = context.getProperty("async", getConfiguration().getBufferDocsForSolr(), Boolean.class);
    }

    if (collection == null) {
      Exception e = new Exception("collection property is required but missing");
      // The stage callback is notified before the exception is thrown to the caller.
      context.getStageCallback().onStageError(message, context, getId(), getConfiguration(), e);
      throw e;
    }

    // configuration params
    RequestParams contextParams = context.getProperty("solrParams", RequestParams.class);
    ModifiableSolrParams params = createSolrParams(getConfiguration().getParams(), contextParams);

    List<Command> commands = message.getCommands();
    if (commands != null && !commands.isEmpty()) {
      boolean hasAddCommand = false;
      for (Command command : commands) {
        String cmdName = command.getName();
        if (cmdName.equals("add")) hasAddCommand = true;
      }
      // A document with commands but no "add" is still indexed first if it has fields and an ID.
      // For example, commands [commit] on such a document produce an add followed by a commit.
      if (!hasAddCommand && !message.getFields().isEmpty() && message.getId() != null) {
        add(collection, message, context, getConfiguration(), async, params);
      }

      for (Command command : commands) {
        String cmdName = command.getName();
        try {
          if (cmdName.equals("delete")) {
            delete(collection, message.getId(), async, params);
          } else if (cmdName.equals("add")) {
            add(collection, message, context, getConfiguration(), async, params);
          } else if(cmdName.equals("delete_query")) {
            deleteByQuery(collection, (String)command.getParams().get("query"), async, params);
          } else if (cmdName.equals("commit")) {
            commit(collection, async, params);
          } else {
            LOG.warn("Unknown command ignored: "+command);
            getMetricRegistry().meter("command." + cmdName + ".ignored").mark();
            // continue skips the ".ok" meter, so ignored commands are counted only as ignored.
            continue;
          }
          getMetricRegistry().meter("command." + cmdName + ".ok").mark();
        } catch (Throwable t) {
          getMetricRegistry().meter("command." + cmdName + ".error").mark();
          Exception e = new Exception(cmdName + " error", t);
          throw e;
        }
      }
    } else {
      // With no commands, a plain add is the default action.
      add(collection, message, context, getConfiguration(), async, params);
    }
    return message;
  }

  private void add(String collection,
                  PipelineDocument message,
                  Context context,
                  SolrIndexStageConfig config,
                  Boolean async,
                  ModifiableSolrParams params)
          throws Exception {

    if (message.getFields().isEmpty()) {
      getMetricRegistry().meter("command.add.skipped.empty").mark();
      return;
    }

    // collection is the Fusion collection this stage indexes to
    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collection);
    // collectionToIndexTo is the raw Solr collection or a partition of the collection being indexed to
    String collectionToIndexTo = das.getOrCreatePartitionForDoc(message);

    // A debug line is written only when routing picked a target different from the requested
    // collection.
    if (LOG.isDebugEnabled() && !collection.equals(collectionToIndexTo))
      LOG.debug("Indexing doc " + message.getId() + " to " + collectionToIndexTo);

    // Solr receives the routed partition name, while the requested collection still chooses the
    // client, the commitWithin and the schema used for validation.
    String solrCollection = collectionToIndexTo;

    // apply ID normalization
    Optional<Collection> maybeFusionCollection = collectionComponent.getCollection(collection);
    if (maybeFusionCollection.isPresent()) {
      CompositeIdSpec compositeIdSpec = maybeFusionCollection.get().compositeIdSpec;
      if (compositeIdSpec != null) {
        // The ID is rewritten before conversion so the Solr document carries the composite ID.
        message.setId(compositeIdSpec.toCompositeId(message));
      }
    }

    boolean enforceSchema = config.getEnforceSchema();
    SolrInputDocument solrDoc = null;
    if (enforceSchema) {
      solrDoc = PipelineDocumentUtils.convertPipelineDocumentToSolr(message);

      // send the converted doc through the validator
      List<ValidationError> errors = validator.validateDocument(collection, solrDoc, config.getDateUtils(), true, false, config.getUnmapped());
      // Validation errors only mark per-field meters; they do not stop indexing by themselves.
      if (!errors.isEmpty()) {
        for (ValidationError e : errors) {
          getMetricRegistry().meter("command.add.enforced.schema." + e.field).mark();
        }
      }

      // skip docs left empty after validation
      if (solrDoc.isEmpty()) {
        getMetricRegistry().meter("command.add.skipped.empty_after_validation").mark();
        return;
      }

    } else {
      // Without schema enforcement, a document lacking an "id" field value is skipped and counted
      // rather than sent.
      if (message.getFirstFieldValue("id") == null) {
        LOG.warn("Could not index document into Solr server - id field is missing: " + message.toString());
        getMetricRegistry().meter("command.add.skipped.missing.id").mark();
        return;
      }
      solrDoc = PipelineDocumentUtils.convertPipelineDocumentToSolr(message);
    }

    // always send a commitWithin    
    int commitWithin = searchClusterComponent.getCommitWithin(collection);

    try {
      // An UpdateRequest is needed only to carry extra params on a direct client. In buffered
      // mode, or with no params, the simpler add call is used and no params are sent.
      if (params != null && !params.getParameterNames().isEmpty() && !async) {
        UpdateRequest req = new UpdateRequest();
        req.setParams(params);
        req.add(solrDoc);
        req.setCommitWithin(commitWithin);
        SolrClient solr = getSolrServer(collection, async);
        solr.request(req, solrCollection);
      } else {
        SolrClient solr = getSolrServer(collection, async);
        solr.add(solrCollection, solrDoc, commitWithin);
      }
      getMetricRegistry().meter("command.add.ok").mark();
    } catch (Exception e) {
      // The failure is logged here and still rethrown, so processMessage wraps it and marks the
      // add error meter.
      LOG.warn("Could not index document into Solr server", e);
      throw e;
    }
  }

  private SolrClient getSolrServer(String collection, Boolean async) throws MalformedURLException {
    if (async) {
      return searchClusterComponent.getBufferingSolrServer(collection);
    } else {
      return searchClusterComponent.getSolrServer(collection);
    }
  }

  private void delete(String collection,
                      String id,
                      Boolean async,
                      ModifiableSolrParams params)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.setParams(params);
    req.deleteById(id);
    sendRequest(collection, req, async);
  }

  private void deleteByQuery(String collection,
                  String query,
                  Boolean async,
                  ModifiableSolrParams params)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    req.setParams(params);
    req.deleteByQuery(query);
    sendRequest(collection, req, async);
  }

  private void commit(String collection,
                  Boolean async,
                  ModifiableSolrParams params)
          throws Exception {
    UpdateRequest req = new UpdateRequest();
    // The params are copied before the commit action is set on the request, and the request waits
    // for flush and for a new searcher.
    req.setParams(new ModifiableSolrParams(params));
    req.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
    sendRequest(collection, req, async);
  }

  private void sendRequest(String collection, UpdateRequest req, Boolean async) throws Exception {
    SolrClient solrClient = getSolrServer(collection, async);
    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collection);
    // The same request goes to each partition the strategy lists, so a delete or commit reaches
    // all of them.
    for (String partition : das.getPartitions(true)) {
      solrClient.request(req, partition);
    }
  }


}
