package com.ixsadex.apollo.pipeline.index.stages.route;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Command;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.SolrDocumentValidator;
import com.ixsadex.apollo.component.SolrSchemaLoader;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.route.SolrIndexStageConfig;
import com.ixsadex.apollo.pipeline.index.config.route.SolrPartialUpdateIndexStageConfig;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.RequestParams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage that performs partial updates of Solr documents using Solr atomic updates.
 */
@AutoDiscover(type = "solr-partial-update-index")
public class SolrPartialUpdateIndexStage extends SimpleIndexStage<SolrPartialUpdateIndexStageConfig> implements
    WithSideEffects {

  private static final Logger LOG = LoggerFactory.getLogger(SolrPartialUpdateIndexStage.class);
  private final SolrClientFactory solrClientFactory;
  private final SolrDocumentValidator validator;
  private final SolrSchemaLoader solrSchemaLoader;
  private static final int MAX_ATTEMPTS = 3;
  private static final String EMPTY_STRING = "";
  private static final String DOC_TEMPLATE_TOKEN = "<doc.";

  @Inject
  public SolrPartialUpdateIndexStage(@Assisted StageAssistFactoryParams params, SolrClientFactory solrClientFactory, SolrDocumentValidator validator, SolrSchemaLoader solrSchemaLoader) {
    super(params);
    this.solrClientFactory = solrClientFactory;
    this.validator = validator;
    this.solrSchemaLoader = solrSchemaLoader;
  }

  ModifiableSolrParams createSolrParamsForUpdate(List<SolrIndexStageConfig.ParamAndValue> configParams, RequestParams requestParams) {
    ModifiableSolrParams params = new ModifiableSolrParams();

    // apply the configured params first, then the request params if present
    if (!configParams.isEmpty()) {
      for (SolrIndexStageConfig.ParamAndValue paramAndValue : configParams) {
        params.add(paramAndValue.key, paramAndValue.value);
      }
    }
    if (requestParams!=null && !requestParams.isEmpty()) {
      for (Map.Entry<String,List<String>> e : requestParams.entrySet()) {
        // set, unlike the add used for config params, replaces any configured values under the
        // same key. Request params therefore take precedence.
        params.set(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
      }
    }
    return params;
  }

  @Override
  public PipelineDocument process(PipelineDocument message, Context context) throws Exception {
    String collection = context.getString("collection");
    // A missing collection is reported to the stage callback before it is thrown.
    if (collection == null) {
      Exception e = new Exception("collection property is required but missing");
      context.getStageCallback().onStageError(message, context, this.getId(), getConfiguration(), e);
      throw e;
    }
    RequestParams contextParams = context.getProperty("solrParams", RequestParams.class);
    ModifiableSolrParams params = createSolrParamsForUpdate(getConfiguration().getParams(), contextParams);

    // A document without an id skips the update but still has its commands processed.
    if (message.getId() != null) {
      int attempts = 0;
      // MAX_ATTEMPTS counts every attempt, including the first. Each attempt rebuilds the
      // document, so a version conflict is retried with the current _version_.
      while (++attempts <= MAX_ATTEMPTS) {
        try {
          if (update(collection, message, context.getStageCallback(), context, getConfiguration(), params)) {
            getMetricRegistry().meter("doc partial update processed").mark();
          } else {
            getMetricRegistry().meter("doc partial update not processed").mark();
          }
          break;
        } catch (ConcurrentModificationException cce) {
          LOG.warn("Partial update attempt was not successful: version conflict detected, retrying" +
              " - attempt {}", attempts);
          // After the last conflict the failure is only logged and metered, not thrown. Processing
          // then continues to the commands, and the message is returned.
          if (attempts == MAX_ATTEMPTS) {
            LOG.error("Partial update for pipelineDocument {} is failed because of concurrent modification errors after {} attempts.", message, MAX_ATTEMPTS);
            getMetricRegistry().meter("doc partial update not processed after " + MAX_ATTEMPTS + " attempts").mark();
          }
        } catch (Exception e) {
          LOG.error("Partial update for pipelineDocument {} is failed because of exception: {}", message, e.getMessage());
          getMetricRegistry().meter("doc partial update failed").mark();
          // Any error other than a version conflict ends the attempts at once and propagates.
          throw e;
        }
      }
    } else {
      LOG.warn("Pipeline doc id is null, skipping partial updates processing.");
    }

    List<Command> commands = message.getCommands();
    if (commands != null && !commands.isEmpty()) {
      for (Command command : commands) {
        String cmdName = command.getName();
        try {
          // The first "commit" command commits and returns, so any commands after it are never
          // examined.
          if (cmdName.equals("commit")) {
            commit(collection, params);
            LOG.info("Commit is processed for pipeline document {}", message.getId());
            getMetricRegistry().meter("commit processed").mark();
            return message;
          } else {
            getMetricRegistry().meter("pipeline document command " + cmdName + " not processed").mark();
          }
        } catch (Throwable t) {
          getMetricRegistry().meter("commit failed").mark();
          throw new Exception(cmdName + " error", t);
        }
      }
    }

    return message;
  }

  private String getSolrUniqueKey(String collection) throws Exception {
    Optional<SolrSchemaLoader.SolrSchema> solrSchema = solrSchemaLoader.getSchemaForCollection(collection);
    // Falls back to "id" when no schema is available for the collection.
    return solrSchema.isPresent() ? solrSchema.get().uniqueKey : "id";
  }

  @VisibleForTesting
  void processFieldUpdates(PipelineDocument pipelineDocument, Context context, SolrPartialUpdateIndexStageConfig config, SolrInputDocument solrDoc) {
    for (SolrPartialUpdateIndexStageConfig.FieldUpdate fieldUpdate : config.getUpdatedFields()) {
      List<String> values = new ArrayList<>();
      List<String> rawValues = fieldUpdate.getValuesList();
      List<String> processedRawValues = new ArrayList<>();
      for (String rawValue : rawValues) {
        if (rawValue.contains(DOC_TEMPLATE_TOKEN)) {
          // Expands a multi-valued document field into one value per entry. For example,
          // "tag-<doc.tags>" with tags [a, b] gives "tag-a" and "tag-b". Only the first "<doc."
          // and the first '>' in the string are used.
          int startIndex = rawValue.indexOf(DOC_TEMPLATE_TOKEN) + DOC_TEMPLATE_TOKEN.length();
          int endIndex = rawValue.indexOf('>');
          String docFieldName = rawValue.substring(startIndex, endIndex);
          if (pipelineDocument.hasField(docFieldName)) {
            List<Object> docFieldValues = pipelineDocument.getFieldValues(docFieldName);
            // A field with a single value is left in rawValues for renderTemplate to handle.
            if (docFieldValues.size() > 1) {
              String templateVariable = rawValue.substring(rawValue.indexOf('<'), rawValue.indexOf('>') + 1);
              for (Object o : docFieldValues) {
                values.add(rawValue.replace(templateVariable, String.valueOf(o)));
              }
              processedRawValues.add(rawValue);
            }
          }
        }
      }
      // Expanded entries are excluded so renderTemplate does not render them a second time.
      rawValues.removeAll(processedRawValues);
      values.addAll(renderTemplate(rawValues, pipelineDocument, context));
      // Templates that render to nothing would otherwise send empty strings to Solr.
      while (values.contains(EMPTY_STRING)) {
        values.remove(EMPTY_STRING);
      }

      String fieldName = renderTemplate(fieldUpdate.fieldName, pipelineDocument, context);
      if (StringUtils.isNotBlank(fieldName)) {
        if(!values.isEmpty()) {
          Map<String, Object> fieldModifier = new HashMap<>(1);
          switch (fieldUpdate.updateType) {
            case set:
              fieldModifier.put("set", values);
              break;
            case add:
              fieldModifier.put("add", values);
              break;
            case remove:
              fieldModifier.put("remove", values);
              break;
            case remove_regex:
              fieldModifier.put("removeregex", values);
              break;
            case increment:
              // Increment and decrement use only the first value. Decrement negates it as text, so
              // "5" becomes "-5".
              fieldModifier.put("inc", values.get(0));
              break;
            case decrement:
              fieldModifier.put("inc", "-" + values.get(0));
              break;
            default:
              break;
          }
          solrDoc.setField(fieldName, fieldModifier);
          LOG.debug("Field {} is updated in Solr document, updateType: {}", fieldName, fieldUpdate.updateType);
        } else if (fieldUpdate.updateType.equals(SolrPartialUpdateIndexStageConfig.UpdateType.set) && solrDoc.containsKey(fieldName)) {
          solrDoc.setField(fieldName, Collections.singletonMap("set", ""));
          LOG.debug("Field {} is removed from Solr document, updateType: {}", fieldName, fieldUpdate.updateType);
        }
      }
    }
  }

  @VisibleForTesting
  void processFieldDeletions(PipelineDocument pipelineDocument, Context context, SolrPartialUpdateIndexStageConfig config, SolrInputDocument solrDoc) {
    for (SolrPartialUpdateIndexStageConfig.FieldDeletion fieldDeletion : config.getDeletedFields()) {
      // first render the templates and add them to set - for dedup
      Set<String> fieldNames = new HashSet<>();
      for (String s : fieldDeletion.getFieldNames()) {
        String ss = renderTemplate(s, pipelineDocument, context);
        // One template may render to a comma-separated list. Names are trimmed and de-duplicated
        // within this deletion entry only.
        String[] parts = ss.split(",");
        if (parts.length > 0) {
          for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
              fieldNames.add(part.trim());
            }
          }
        }
      }

      for (String fieldName : fieldNames) {
        if (StringUtils.isNotBlank(fieldName)) {
          Map<String, Object> fieldModifier = new HashMap<>(1);
          fieldModifier.put("set", EMPTY_STRING);
          // Unlike setField, addField does not replace a value already stored under this field
          // name by an earlier step.
          solrDoc.addField(fieldName, fieldModifier);
        }
      }
    }
  }

  @VisibleForTesting
  void processPositonalFieldUpdates(PipelineDocument pipelineDocument, Context context, SolrPartialUpdateIndexStageConfig config, SolrInputDocument solrDoc, SolrDocument oldDoc) {
    if (oldDoc != null) {
      // go through the positionalUpdates
      for (SolrPartialUpdateIndexStageConfig.PositionalUpdate pu : config.getPositionalUpdates()) {
        // go through field updates for each positional update
        for (SolrPartialUpdateIndexStageConfig.FieldAndValue fav : pu.getUpdates()) {
          // Each edit starts from the values read from Solr, not from earlier edits in this stage.
          // Two edits on the same field therefore do not combine; the later setField replaces the
          // earlier list.
          String fieldName = renderTemplate(fav.fieldName, pipelineDocument, context);
          String position = renderTemplate(pu.position, pipelineDocument, context);
          Collection<Object> oldValues = oldDoc.getFieldValues(fieldName);
          // either add (copy) old values as list or instantiate the list
          LinkedList<Object> ll = oldValues == null ? new LinkedList<>() : new LinkedList<>(oldValues);
          // determine index for positional update - here max_index+1 is allowed for "add"
          int maxValid = pu.positionalUpdateType == SolrPartialUpdateIndexStageConfig.PositionalUpdateType.set ? ll.size() - 1 : ll.size();
          Optional<Integer> index;
          if ("first".equalsIgnoreCase(position)) {
            index = Optional.of(0);
          } else if ("last".equalsIgnoreCase(position)) {
            index = Optional.of(maxValid);
          } else {
            // check position is within valid range: [0-maxValid], to avoid exceptions on position on the set
            index = parseAndCheckInteger(position, 0, maxValid);
          }
          if (!index.isPresent()) {
            LOG.error("Cannot parse int value {} or position is not within valid range for {}", position, fieldName);
            // This break leaves the loop over this positional update's field updates, so its
            // remaining fields are skipped too, not just this one.
            break;
          }
          switch (pu.positionalUpdateType) {
            case set:
              if (ll.isEmpty()) {
                LOG.error("Cannot set value {} at position {}, initial list of values is empty for field {}", fav.value, position, fieldName);
                // The continue moves on to the next field update without writing this field. A
                // "last" position on an empty list gives index -1, and this check stops it before
                // ll.set is called.
                continue;
              }
              // set - to modify (existing) value
              ll.set(index.get(), renderTemplate(fav.value, pipelineDocument, context));
              break;
            case add:
              // add - to add new value at position and augment list
              ll.add(index.get(), renderTemplate(fav.value, pipelineDocument, context));
              break;
            default:
              break;
          }

          // ok, prepare map with positionalUpdateType (command) and update just as the regular field update
          // note field is always "set" with the new list of values
          Map<String, Object> fieldModifier = new HashMap<>(1);
          // The whole rebuilt list is sent with "set", so the result depends on the order of the
          // values read from Solr. The _version_ read in the same query is what guards against the
          // list changing in between.
          fieldModifier.put("set", ll);
          solrDoc.setField(fieldName, fieldModifier);
          LOG.debug("Field {} is updated in Solr document, positionalUpdate: {} at position {}",
              fieldName, pu.positionalUpdateType, position);
        }
      }
    } else {
      LOG.error("Positional Updates are configured in stage config but no retrieved Solr doc available, cannot continue");
    }
  }


  @VisibleForTesting
  void processPositonalFieldRemovals(PipelineDocument pipelineDocument, Context context, SolrPartialUpdateIndexStageConfig config, SolrInputDocument solrDoc, SolrDocument oldDoc) {
    if (oldDoc != null) {
      // go through the positionalRemovals
      for (SolrPartialUpdateIndexStageConfig.PositionalRemoval pr : config.getPositionalRemovals()) {
        // go through the field names of each positional removal
        for (String fn : pr.getFieldNames()) {
          String fieldName = renderTemplate(fn, pipelineDocument, context);
          String position = renderTemplate(pr.position, pipelineDocument, context);
          Collection<Object> oldValues = oldDoc.getFieldValues(fieldName);
          // either add (copy) old values as list or instantiate the list
          LinkedList<Object> ll = (oldValues == null) ? new LinkedList<>() : new LinkedList<>(oldValues);
          if (ll.isEmpty() && ("first".equalsIgnoreCase(position) || "last".equalsIgnoreCase(position))) {
            LOG.error("Cannot remove value at position {}, initial list of values is empty for field {}", position, fieldName);
            continue;
          }
          if ("first".equalsIgnoreCase(position)) {
            ll.removeFirst();
          } else if ("last".equalsIgnoreCase(position)) {
            ll.removeLast();
          } else {
            // otherwise, parse the position and check it is within the valid range [0, size-1]
            Optional<Integer> index = parseAndCheckInteger(position, 0, ll.size() - 1);
            if (!index.isPresent()) {
              LOG.error("Cannot parse int value " + position + " or position is not within valid range" + fieldName);
              break;
            }
            // The intValue() call selects LinkedList.remove(int), which removes by position;
            // passing the Integer would select remove(Object) and remove a matching value instead.
            ll.remove(index.get().intValue());
          }
          // note field is always "set" with the new list of values
          Map<String, Object> fieldModifier = new HashMap<>(1);
          fieldModifier.put("set", ll);
          solrDoc.setField(fieldName, fieldModifier);
        }
      }
    } else {
      LOG.error("Positional Removals are configured in stage config but no retrieved Solr doc available, cannot continue");
    }
  }

  /**
   * Construct Solr document to be sent as partial update document using (optionally configured) Atomic Updates and/or
   * Concurrency control lookups to Solr. Concurrency Control is requested explicitly (via the stage config), or swiches on
   * implicitly by the use of Positional Removals or positional updates or the doc id is not equal to the solr schema uniqueKey.
   *
   * @param collection - Solr collection to send the partial update document to
   * @param message    - PipelineDocument representing the partial updates to be used to construct Solr document
   * @param context    - pipeline context used to render templates
   * @param config     - stage configuration
   * @param solrClient - Solr client used to retrieve the existing document
   * @return          Solr Document constructed from PipelineDocument depending on updates configured in stage config
   * @throws Exception if the doc id is not configured or invalid, or the existing document cannot be retrieved when required
   */

  @VisibleForTesting
  SolrInputDocument constructPartialUpdateSolrDocument(String collection,
                                                       PipelineDocument message,
                                                       Context context,
                                                       SolrPartialUpdateIndexStageConfig config,
                                                       SolrClient solrClient) throws Exception {
    final String solrDocIdFieldName = config.getSolrDocIdFieldName();
    final String solrDocIdFieldValue = config.getSolrDocIdFieldValue();
    if (solrDocIdFieldName == null || solrDocIdFieldValue == null) {
      throw new Exception("Partial update cannot be processed: Solr document id is not specified in stage config");
    }

    String idName = renderTemplate(solrDocIdFieldName.trim(), message, context);
    String idValue = renderTemplate(solrDocIdFieldValue.trim(), message, context);
    if (StringUtils.isBlank(idName) || StringUtils.isBlank(idValue)) {
      throw new Exception("Partial update cannot be processed: rendered Solr document id or its value is invalid (null or empty). Please check stage config.");
    }
    // Trimmed again because rendering can bring back surrounding whitespace.
    idName = idName.trim();
    idValue = idValue.trim();
    String solrUniqueKeyFieldName = getSolrUniqueKey(collection);
    boolean positionalUpdatesRequested = config.getPositionalUpdates().size() > 0;
    boolean positionalRemovalsRequested = config.getPositionalRemovals().size() > 0;

    // determine if we will need to retrieve full doc (we will retrive full doc when we are to use concurrency control (as specified (explicitly) in the stage config)
    // or positional updates or removals or the doc id field is not id of the solr schema uniqueKey field
    boolean solrCallRequired = (config.isConcurrencyControlEnabled() || positionalRemovalsRequested || positionalUpdatesRequested || !idName.equals(solrUniqueKeyFieldName));
    SolrInputDocument newDoc = new SolrInputDocument();
    SolrDocument oldDoc = null;

    if (solrCallRequired) {  // make a call to Solr
      // The value is escaped so it matches literally; the field name is used as rendered.
      String docRetrievalQueryStr = idName + ":" + ClientUtils.escapeQueryChars(idValue);
      SolrQuery docRetrievalQuery = new SolrQuery(docRetrievalQueryStr);
      Set<String> fieldsList = new HashSet<>();
      if (positionalRemovalsRequested) {
        for (SolrPartialUpdateIndexStageConfig.PositionalRemoval pr : config.getPositionalRemovals()) {
          fieldsList.addAll(renderTemplate(pr.getFieldNames(), message, context));
        }
      }
      if (positionalUpdatesRequested) {
        for (SolrPartialUpdateIndexStageConfig.PositionalUpdate pu : config.getPositionalUpdates()) {
          for (SolrPartialUpdateIndexStageConfig.FieldAndValue fav : pu.getUpdates()) {
            fieldsList.add(renderTemplate(fav.fieldName, message, context));
          }
        }
      }
      fieldsList.add(solrUniqueKeyFieldName);
      fieldsList.add("_version_");
      // Only the fields needed for positional edits are fetched, plus the unique key and _version_
      // for addressing and concurrency control.
      docRetrievalQuery.setFields(fieldsList.toArray(new String[fieldsList.size()]));

      QueryResponse queryResponse = solrClient.query(docRetrievalQuery);
      if (queryResponse != null && queryResponse.getResults()!=null
          && queryResponse.getResults().size() != 0) {

        // Several matches are possible when the id field is not unique; the first one is used.
        if (queryResponse.getResults().size() > 1) {
          LOG.warn("More than one document is retrieved for the document identified by " + docRetrievalQueryStr + ", using the first one");
        }
        oldDoc = queryResponse.getResults().get(0);
        // The stored unique key and _version_ are copied so Solr applies the update only if the
        // document is unchanged since this read. A mismatch comes back as a 409 conflict.
        newDoc.setField(solrUniqueKeyFieldName, oldDoc.getFieldValue(solrUniqueKeyFieldName));
        newDoc.setField("_version_", oldDoc.getFieldValue("_version_"));
      } else {

        // an empty or invalid response to the query -- something is up -- bail with exception
        if (positionalRemovalsRequested || positionalUpdatesRequested) {
          String errorStr = "Cannot retrieve (empty or invalid queryResponse) the document identified by " + docRetrievalQueryStr + " from Solr, cannot proceed with the partial update since the positionalRemoval or positionalUpdates are requested.";
          LOG.error(errorStr);
          throw new Exception(errorStr);
        }
        // at this point it's only possible that this is about concurrency control:
        // we will either fail or if allowed (from config) update anyway
        if (config.isRejectUpdatesIfDocNotPresent()) {
          String errorStr = "Cannot retrieve (empty or invalid queryResponse) the document identified by " + docRetrievalQueryStr
              + " from Solr, RejectUpdatesIfDocNotPresent flag is set in stage config, so failing the update.";
          LOG.error(errorStr);
          throw new Exception(errorStr);
        }
        LOG.warn("The Concurrency Control is enabled but we cannot retrieve the current doc version. Since the RejectUpdatesIfDocNotPresent flag is unset in stage config, attempting to update anyway...");
        // With no stored document, the configured id field and value are used as given, with no
        // version check.
        newDoc.setField(idName, idValue);
        newDoc.setField("_version_", "0");
      }
    } else {
      // we have no calls to make
      newDoc.setField(idName, idValue);
      // Solr optimistic concurrency: _version_ "1" requires the document to already exist,
      // otherwise Solr rejects the update with 409. "0" applies no version check.
      newDoc.setField("_version_", config.isRejectUpdatesIfDocNotPresent() ? "1" : "0");
    }

    // construct (cascade and fill) newDoc values according to individual field updates specified in the config
    // for each update type
    processFields(message, context, config, newDoc, oldDoc, positionalUpdatesRequested, positionalRemovalsRequested);
    boolean enforceSchema = config.getEnforceSchema();
    if (enforceSchema) {
      // do the validation and log errors
      List<ValidationError> errors = validator.validateDocument(collection, newDoc, config.getDateUtils(), true, true, null);
      // Validation errors are only logged and metered; the document is still returned and sent.
      if (!errors.isEmpty()) {
        for (ValidationError e : errors) {
          LOG.warn("Enforced Solr schema for " + e.field + " : " + e);
          getMetricRegistry().meter("Enforced Solr schema for " + e.field).mark();
        }
      }
    } else {
      // schema is not enforced but we still do the field name clean up
      SolrDocumentValidator.fixUnsafeFieldNames(newDoc, null, true);
    }

    return newDoc;
  }

  private boolean update(String collection, PipelineDocument message, StageCallback<PipelineDocument> callback, Context context,
                         SolrPartialUpdateIndexStageConfig config, ModifiableSolrParams params) throws Exception {

    SolrClient solrClient = solrClientFactory.getSolrServer(collection);
    SolrInputDocument newDoc = constructPartialUpdateSolrDocument(collection, message, context, config, solrClient);
    boolean okToGo = false;

    // Only fields carrying a modifier map count as an atomic update. Plain values, such as those
    // added by updateAllDocFields or the custom route field, never trigger a send on their own.
    // The check skips the literal "id", whatever the schema unique key is.
    for (String fieldName : newDoc.getFieldNames()) {
      // search through newDoc to detect if there are atomic updates to do
      if (!fieldName.equals("id")
          && !fieldName.equals("_version_")
          && newDoc.getField(fieldName)!=null
          && newDoc.getField(fieldName).getValue() instanceof Map) {
        okToGo = true;
        break;
      }
    }

    if (okToGo) {
      int commitWithin = solrClientFactory.getCommitWithin(collection);
      try {
        // Without params the plain add is enough; otherwise the params travel on an UpdateRequest.
        if (params==null || params.getParameterNames().isEmpty()) {
          solrClient.add(newDoc, commitWithin);
        } else {
          UpdateRequest req = new UpdateRequest();
          req.setParams(params);
          req.add(newDoc);
          req.setCommitWithin(commitWithin);
          solrClient.request(req);

        }
        LOG.info("Partial update processed OK for pipeline doc id {}", message.getId());
        return true;

      } catch (SolrException se) {
        // A 409 with concurrency control means a version conflict. It is turned into
        // ConcurrentModificationException so process() retries with a fresh version. Without
        // concurrency control, a 409 comes from the "1" version when the document is missing, and
        // retrying would not help.
        if (se.code() == 409) {
          if (config.isConcurrencyControlEnabled()) {
            LOG.warn("Partial update for pipeline doc {} is not processed because of version conflict: {}", message.getId(), se.getMessage());
            throw new ConcurrentModificationException(se.getCause());
          } else {
            LOG.warn("Partial update for pipeline doc {} is not processed because Solr doc is not in the index: {}", message.getId(), se.getMessage());
            throw se;
          }
        } else {
          LOG.warn("Partial update for pipeline doc {} is not processed because of Solr exception: {}", message.getId(), se.getMessage());
          throw se;
        }
      }
    } else {
      LOG.error("Partial update: no atomic updates to process, most likely no fields to process in the config. Skipping processing for pipeline doc id {}", message.getId());
      return false;
    }
  }

  /**
   * Update configured atomic fields, deleted fields, positional updates and positional removals.
   * @param message - input PipelineDocument
   * @param config - SolrPartialUpdateIndexStageConfig that configure the stage and govern the processing
   * @param newDoc - new partial update SolrInputDocument to update
   * @param oldDoc - old Solr doc from Solr Index
   * @param positionalUpdatesRequested  - if positional updates are requested
   * @param positionalRemovalsRequested  - if positional removal are requested
   */
  void processFields(PipelineDocument message, Context context, SolrPartialUpdateIndexStageConfig config, SolrInputDocument newDoc, SolrDocument oldDoc, boolean positionalUpdatesRequested, boolean positionalRemovalsRequested) {
    // cascade and fill newDoc values according to all updates specified in the config for each update type
    // e.g. do Atomic Updates field processing
    processFieldUpdates(message, context, config, newDoc);

    // field removals
    processFieldDeletions(message, context, config, newDoc);

    // positional updates
    if (positionalUpdatesRequested) {
      processPositonalFieldUpdates(message, context, config, newDoc, oldDoc);
    }
    // positional removals
    if (positionalRemovalsRequested) {
      processPositonalFieldRemovals(message, context, config, newDoc, oldDoc);
    }

    // if updateAllDocFields is true add all pipeline document fields into Solr doc
    if (config.getUpdateAllDocFields()) {
      for (String fieldName : message.getFieldNames()) {
        // Fields already set by the configured updates keep their modifiers; only the remaining
        // pipeline fields are copied as plain values.
        if (!newDoc.containsKey(fieldName)) { // Solr doc does not contain updated field - set those
          List<Object> values = message.getFieldValues(fieldName);
          for (Object value : values) {
            newDoc.addField(fieldName, value);
          }
        }
      }
    }

    // When a field is specified as custom route field, send that field value in the partial document
    // so that doc identifies the correct Solr shard for update
    String customRoutingFieldName =  config.getCustomRouteFieldName();
    if (StringUtils.isNotBlank(customRoutingFieldName)) {
      if (message.hasField(customRoutingFieldName)) {
        // Runs last, so it replaces anything set earlier for this field. Only the first value is
        // sent.
        newDoc.setField(customRoutingFieldName, message.getFirstFieldValue(customRoutingFieldName));
      } else {
        LOG.warn("The Field {} that is configured as custom routing field name in Partial Update stage config is not present in pipeline document, so cannot be set for the partial update.", customRoutingFieldName);
      }
    }

  }

  private void commit(String collection, ModifiableSolrParams params) throws Exception {
    UpdateRequest req = new UpdateRequest();
    // Copies the params so that setting the commit action does not alter the caller's params.
    req.setParams(new ModifiableSolrParams(params));
    // Waits for flush and for a new searcher, so the commit is visible when this returns.
    req.setAction(AbstractUpdateRequest.ACTION.COMMIT, true, true);
    solrClientFactory.getSolrServer(collection).request(req);
  }

  private Optional<Integer> parseAndCheckInteger(String s, int minValid, int maxValid) {
    try {
      Integer it = Integer.parseInt(s);
      // Both bounds are inclusive. When maxValid is below minValid, as with an empty list, every
      // value is rejected.
      if (it < minValid || it > maxValid) {
        return Optional.absent();
      }
      return Optional.of(it);

    } catch (NumberFormatException e) {
      return Optional.absent();
    }
  }
}
