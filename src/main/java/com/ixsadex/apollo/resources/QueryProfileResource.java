/*
 * Runs queries and accepts signals for stored query profiles, which are looked up by id in
 * QueryProfileCache. The four query endpoints (GET and form POST, each with a trailing-slash
 * variant) all call doQueryWithPost. That method loads the profile and lets getEffectiveProfile
 * choose the pipeline, collection, handler and parameters, applying any experiment. It then
 * forwards the request to a QueryPipelineResource obtained from the JAX-RS ResourceContext. The
 * two signal endpoints take JSON events or pipeline documents, group them by target collection,
 * and hand each group to SignalRedirector. The target collection depends on the profile's
 * experiment reference, on whether the signal names a variant of that experiment, and on the
 * experiment manager's decision for the signal's userId.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.experiment.DefaultVariant;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentVariant;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.experiment.ExperimentManager;
import com.ixsadex.apollo.experiment.SignalRedirector;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.query.QueryProfileCache;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.response.WriteableResponse;
import com.ixsadex.apollo.store.ItemReadStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ResourceContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Query endpoint for executing queries based on a previously created Query Profile.
 */
@ServiceName("query-profiles")
@Path("/query")
public class QueryProfileResource implements QueryProfileClientResource {

  private static final Logger log = LoggerFactory.getLogger(QueryProfileResource.class);

  /**
   * Consulted at the start of every query and signal request; an id it does not hold produces a
   * 404 with UnknownProfile.
   */
  private final QueryProfileCache queryProfileCache;
  private final ExperimentManager experimentManager;
  private final SignalRedirector signalRedirector;

  /**
   * Per-request context used to obtain QueryPipelineResource, so the pipeline resource is created
   * with the container's injection and is not constructed by hand.
   */
  @Context
  private ResourceContext rc;

  @Inject
  public QueryProfileResource(QueryProfileCache queryProfileCache,
                              ExperimentManager experimentManager,
                              SignalRedirector signalRedirector)
  {
    this.queryProfileCache = queryProfileCache;
    this.experimentManager = experimentManager;
    this.signalRedirector = signalRedirector;
  }

  @GET
  @Path("{id:.*}")
  public WriteableResponse query(@PathParam("id") String id,
                                 @Context RequestParams params,
                                 @Context HttpHeaders headers,
                                 @Context AuthorizationContext context)
      throws RESTError
  {
    return doQueryWithPost(id, headers, context, (MultivaluedMap) params, "query");
  }

  /**
   * This template matches only ids that end in a slash, which lets such requests reach the same
   * profile as the plain id.
   */
  @GET
  @Path("{id:.*[/]}")
  public WriteableResponse querySolrj(@PathParam("id") String id,
                                      @Context RequestParams params,
                                      @Context HttpHeaders headers,
                                      @Context AuthorizationContext context)
      throws RESTError
  {
    // Removes exactly one trailing slash: "sales/" becomes "sales", and "sales//" becomes
    // "sales/".
    if (id.endsWith("/")) id = id.substring(0, id.length()-1);
    return doQueryWithPost(id, headers, context, (MultivaluedMap) params, "query");
  }

  /**
   * Same flow as the GET query, except that the parameters come from the form-encoded body rather
   * than the query string.
   */
  @POST
  @Consumes("application/x-www-form-urlencoded")
  @Path("{id:.*}")
  public WriteableResponse queryWithPost(@PathParam("id") String id,
                                         @Context HttpHeaders headers,
                                         @Context AuthorizationContext context,
                                         MultivaluedMap<String, String> params)
      throws RESTError
  {
    return doQueryWithPost(id, headers, context, params, "queryWithPost");
  }

  @POST
  @Consumes("application/x-www-form-urlencoded")
  @Path("{id:.*[/]}")
  public WriteableResponse queryWithPostSolrj(@PathParam("id") String id,
                                              @Context HttpHeaders headers,
                                              @Context AuthorizationContext context,
                                              MultivaluedMap<String, String> params)
      throws RESTError
  {
    if (id.endsWith("/")) id = id.substring(0, id.length()-1);
    return doQueryWithPost(id, headers, context, params, "queryWithPost");
  }

  @POST
  @Path("{id}/signals")
  @Consumes("application/json")
  public void submitSignal(@PathParam("id") String id,
                           @Context HttpHeaders headers,
                           @Context AuthorizationContext context,
                           @Context RequestParams params,
                           @QueryParam("pipeline") String pipelineId,
                           @QueryParam("commit") boolean commit,
                           @QueryParam("async") @DefaultValue("false") Boolean async,
                           List<Event> signals)
      throws RESTError
  {
    // An unknown profile fails with 404 before any signal is grouped or sent.
    ItemReadStore.ItemAndVersion<QueryProfile> profile = queryProfileCache.getItem(id);

    if (!profile.isPresent()){
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownProfile);
    }

    QueryProfile queryProfile = profile.get();

    // Grouping gives each target collection a single createSignals call. Signals keep their
    // request order within a group, while the order of the groups follows the HashMap and is
    // unspecified.
    Map<String,List<Event>> signalsByCollection = new HashMap<>();
    for (Event signal : signals) {
      // Every signal is classified before anything is sent, so a missing experiment (NOT_FOUND
      // from getExperimentOrThrowRest) aborts the request with no signals written.
      String c = getCollectionForSignals(queryProfile, signal);
      if (!signalsByCollection.containsKey(c)) {
        signalsByCollection.put(c, new ArrayList<>());
      }
      signalsByCollection.get(c).add(signal);
    }

    for (Map.Entry<String, List<Event>> entry : signalsByCollection.entrySet()) {
      // pipelineId and commit are forwarded unchanged for every group; async defaults to false
      // when the query parameter is absent.
      signalRedirector.createSignals(entry.getKey(), pipelineId, commit, async, entry.getValue());
    }
  }

  /**
   * Returns the first "userId" field value as a string, or null when the field has no value; the
   * result feeds the experiment assignment in getCollectionForPipelineDocument.
   */
  public String getUserId(PipelineDocument doc) {
    Object o = doc.getFirstFieldValue("userId");
    if (o != null) {
      return o.toString();
    }
    return null;
  }
  
  // this is not great, pulling signal parameter userId, but needed by experiments
  public String getUserId(Event signal) {
    // A signal without params yields a null user id, and that null is passed on to
    // userInExperiment.
    if (signal.params == null) {
      return null;
    }
    Object o = signal.params.get("userId");
    if (o != null) {
      return o.toString();
    }

    return null;
  }

  @POST
  @Path("{id}/signals")
  @Consumes("application/vnd.ixsadex-document")
  public void submitSignalsAsPipelineDocuments(@PathParam("id") String id,
                                               @Context HttpHeaders headers,
                                               @Context AuthorizationContext context,
                                               @Context RequestParams params,
                                               @QueryParam("pipeline") String pipelineId,
                                               @QueryParam("commit") boolean commit,
                                               @QueryParam("async") @DefaultValue("false") Boolean async,
                                               Iterable<PipelineDocument> signals)
      throws RESTError
  {
    ItemReadStore.ItemAndVersion<QueryProfile> profile = queryProfileCache.getItem(id);

    if (!profile.isPresent()){
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownProfile);
    }

    QueryProfile queryProfile = profile.get();

    // Same grouping as the JSON signal path: documents keep their order inside each collection
    // group.
    Map<String,List<PipelineDocument>> signalsByCollection = new HashMap<>();
    for (PipelineDocument doc : signals) {
      String c = getCollectionForPipelineDocument(queryProfile, doc);
      if (!signalsByCollection.containsKey(c)) {
        signalsByCollection.put(c, new ArrayList<>());
      }
      signalsByCollection.get(c).add(doc);
    }

    for (Map.Entry<String, List<PipelineDocument>> entry : signalsByCollection.entrySet()) {
      signalRedirector.createSignalsFromPipelineDocuments(entry.getKey(), pipelineId, commit, async, entry.getValue());
    }
  }

  private WriteableResponse doQueryWithPost(String id,
                                            HttpHeaders headers,
                                            AuthorizationContext context,
                                            MultivaluedMap<String, String> params,
                                            String methodName)
      throws RESTError
  {
    ItemReadStore.ItemAndVersion<QueryProfile> profile = queryProfileCache.getItem(id);

    if (!profile.isPresent()){
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownProfile);
    }

    QueryProfile queryProfile = profile.get();

    // The experiment is resolved before the pipeline resource is fetched, so a missing experiment
    // ends the request with 404 and no query runs.
    ExperimentManager.QueryProfileInfo profileInfo = getEffectiveProfile(queryProfile, params);
    QueryPipelineClientResource pipelineResource = rc.getResource(QueryPipelineResource.class);
    try {
      // Uses the pipeline, collection and handler of the resolved profile rather than the stored
      // ones, and passes the request parameters through applyOverrides of the resolved info.
      return pipelineResource.queryWithPost(profileInfo.getPipeline(),
              profileInfo.getCollectionId(),
              profileInfo.getRequestHandler(),
              headers,
              context,
              profileInfo.applyOverrides(params));
    } catch (IOException e) {
      // An IOException from the pipeline query becomes a 503 with the ZooKeeper error code.
      throw new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.ZooKeeper, "IOException while reading data from ZooKeeper", e);
    }
  }

  /**
   * Checks run in a fixed order. If the profile's collection already equals the experiment's base
   * signals collection, that collection is used. Otherwise a signal naming a variant goes to the
   * base collection, a user in the experiment goes to the profile's collection, and anyone else
   * goes to the base collection. Example: with profile collection "shop" and base "shop_signals",
   * a signal whose fusionExperimentVariant matches the experiment goes to "shop_signals".
   */
  private String getCollectionForSignals(QueryProfile queryProfile, Event signal) throws RESTError {
    if (queryProfile.getExperimentReference() != null) {
      String experimentId = queryProfile.getExperimentReference().getExperimentId();
      Experiment experiment = getExperimentOrThrowRest(experimentId);

      if (queryProfile.getCollectionId().equals(experiment.getBaseSignalsCollection())) {
        // fast check
        return queryProfile.getCollectionId(); // no change
      }

      // spot the experiment variant ID in the supplied signals ...
      if (variantSetInSignal(signal, experimentId)) {
        return experiment.getBaseSignalsCollection(); // always save to base if a variant
      }

      // The percentage comes from the profile's experiment reference, not from the experiment
      // itself.
      if (experimentManager.userInExperiment(getUserId(signal), experiment, queryProfile.getExperimentReference().getPercentOfTrafficInExperiment())) {
        // assume the experiment picked the default collection
        return queryProfile.getCollectionId();
      } else {
        // not in experiment, all signals go to base table
        return experiment.getBaseSignalsCollection();
      }
    } // if no experiment, just direct signals to the collection for this query profile
    return queryProfile.getCollectionId();
  }

  /**
   * Follows the same order as getCollectionForSignals, but asks getVariant with a DefaultVariant
   * built from the profile's collection, pipeline and params. A DefaultVariant result keeps the
   * profile's collection, and any other variant sends the document to the base collection.
   */
  private String getCollectionForPipelineDocument(QueryProfile queryProfile, PipelineDocument doc) throws RESTError {
    if (queryProfile.getExperimentReference() != null) {
      String experimentId = queryProfile.getExperimentReference().getExperimentId();
      Experiment experiment = getExperimentOrThrowRest(experimentId);

      if (queryProfile.getCollectionId().equals(experiment.getBaseSignalsCollection())) {
        // fast check
        return queryProfile.getCollectionId(); // no change
      }

      // spot the experiment variant ID in the supplied signals ...
      if (variantSetInPipelineDocument(doc, experimentId)) {
        return experiment.getBaseSignalsCollection(); // always save to base if a variant
      }

      // need to use the experiment manager to figure out what variant they should be in ...
      DefaultVariant defaultVariant = new DefaultVariant(queryProfile.getCollectionId(), queryProfile.getPipelineId(), queryProfile.getParams());
      ExperimentVariant variant = experimentManager.getVariant(getUserId(doc), experiment, queryProfile.getExperimentReference().getPercentOfTrafficInExperiment(), defaultVariant);
      if (variant instanceof DefaultVariant) {
        // assume the experiment picked the default collection
        return queryProfile.getCollectionId();
      } else {
        // not in experiment, all signals go to base table
        return experiment.getBaseSignalsCollection();
      }
    } // if no experiment, just direct signals to the collection for this query profile
    return queryProfile.getCollectionId();
  }

  private boolean variantSetInPipelineDocument(PipelineDocument doc, String experimentId) {
    // Each value of the field is converted with toString, so values that are not strings can still
    // be matched against the variant ids.
    List<String> variants = toStringList(doc.getFieldValues("fusionExperimentVariant"));
    Optional<String> v = ExperimentManager.findVariantIdParam(experimentId, variants);
    return v.isPresent();
  }

  private List<String> toStringList(List<Object> fieldValues) {
    return fieldValues.stream().map(Object::toString).collect(Collectors.toList());
  }

  /**
   * The param may be a single String or a Collection; any other type counts as naming no variant.
   * Collection elements are cast to String without a check.
   */
  private boolean variantSetInSignal(Event signal, String experimentId) {
    // simple pattern, just do a couple of tricks to get the variant id
    if (signal.params != null) {
      Object o = signal.params.get("fusionExperimentVariant");  // use experiment variant field to route signals when a variant is selected
      if (o != null) {
        Collection<String> variants;
        if (o instanceof String) {
          variants = Collections.singleton((String)o);
        } else if (o instanceof Collection) {
          variants = (Collection<String>) o;
        } else {
          variants = Collections.emptyList();
        }
        Optional<String> v = ExperimentManager.findVariantIdParam(experimentId, variants);
        if (v.isPresent()) {
          return true;
        }
      }
    }
    return false;
  }

  private ExperimentManager.QueryProfileInfo getEffectiveProfile(QueryProfile queryProfile, MultivaluedMap<String, String> params) throws RESTError {
    if (queryProfile.getExperimentReference() != null) {

      // The profile id is placed in the logging MDC for the whole resolution, and the finally
      // block removes it even when ExperimentNotFoundException is thrown.
      MDC.put("exp.profile", queryProfile.getId());
      ExperimentManager.QueryProfileInfo queryProfileInfo = new ExperimentManager.QueryProfileInfo(queryProfile.getCollectionId(),
                                                                                                   queryProfile.getPipelineId(),
                                                                                                   queryProfile.getHandler(),
                                                                                                   queryProfile.getParams());

      try {
        ExperimentManager.QueryProfileInfo effectiveProfile =
            experimentManager.getEffectiveProfile(queryProfileInfo, queryProfile.getExperimentReference(), params);
        log.debug("Resolved effective profile to: " + effectiveProfile);
        return effectiveProfile;
      } catch (ExperimentManager.ExperimentNotFoundException e) {
        // A missing experiment on the query path is reported as 404 with the exception's message.
        throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, e.getMessage());
      } finally {
        MDC.remove("exp.profile");
      }
    } else {
      // Only the path without an experiment strips the handler's leading slash; the experiment
      // path passes the handler to ExperimentManager as stored.
      String requestHandler = queryProfile.getHandler();
      // Removes a single leading slash: "/select" becomes "select", and "//select" becomes
      // "/select".
      if (requestHandler.startsWith("/"))
        requestHandler = requestHandler.substring(1);

      return new ExperimentManager.QueryProfileInfo(
              queryProfile.getCollectionId(),
              queryProfile.getPipelineId(),
              requestHandler,
              queryProfile.getParams()
      );
    }
  }

  /**
   * Turns ExperimentNotFoundException into a 404 RESTError; both signal-routing methods call it.
   */
  public Experiment getExperimentOrThrowRest(String experimentId) throws RESTError {
    try {
      return experimentManager.getExperimentOrThrow(experimentId);
    } catch (ExperimentManager.ExperimentNotFoundException e) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, e.getMessage());
    }
  }
}
