/*
 * Restricts a query to what the caller may see by fetching a security filter from the connectors
 * service and adding it to the Solr request. doProcessing resolves the collections the query names
 * and the user identity, fetches the filter, and wraps filter and subject in a
 * SecurityTrimmingAsynResult; mergeResults turns that filter into fq and nested-clause parameters
 * on the request. When processing fails, handleError adds a filter matching nothing, so an error
 * narrows results rather than widening them. getSubject takes the identity from a configured
 * header or query parameter, or from the authorization context with a username parameter fallback.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.AbstractAsyncQueryStage;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.SecurityTrimmingConfig;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "security-trimming")
public class SecurityTrimmingStage
  extends AbstractAsyncQueryStage<SecurityTrimmingConfig, SecurityTrimmingStage.SecurityTrimmingAsynResult> {

  private static Logger LOG = LoggerFactory.getLogger(SecurityTrimmingStage.class);

  /**
   * Source of the connectors client; it is looked up on every doProcessing call rather than kept.
   */
  private ClientComponent clientComponent;
  private final SolrAuthorizationComponent solrAuthzComponent;
  /**
   * Used to find the primary collection's search cluster when widening the collection set.
   */
  private CollectionComponent collectionComponent;
  /**
   * Only serializes the final request parameters for debug logging.
   */
  private ObjectMapper objectMapper;

  @Inject
  public SecurityTrimmingStage(
    @Assisted StageAssistFactoryParams params,
    ClientComponent clientComponent,
    SolrAuthorizationComponent solrAuthzComponent,
    CollectionComponent collectionComponent,
    ObjectMapper objectMapper,
    ExecutorComponent executorComponent) {

    super(params, executorComponent);
    this.clientComponent = clientComponent;
    this.solrAuthzComponent = solrAuthzComponent;
    this.collectionComponent = collectionComponent;
    this.objectMapper = objectMapper;
  }

  /**
   * Fails with an unchecked exception when the connectors client is absent or the context has no
   * collection property, before any remote call is made.
   */
  @Override
  public SecurityTrimmingAsynResult doProcessing(QueryRequestAndResponse message, Context context)
    throws AsyncStageRuntimeException {

    Optional<ConnectorsClientResource> connectorsClientOpt = clientComponent.getResourceClient(ConnectorsClientResource.class);
    if (!connectorsClientOpt.isPresent()) {
      throw new IllegalStateException("Connectors service is not available, unable to complete security trimming");
    }

    String primaryCollectionId = context.getProperty("collection", String.class);
    if (primaryCollectionId == null) {
      throw new IllegalArgumentException("Missing required 'collection' property");
    }

    // The set holds the pipeline's collection plus whatever the request's collection and shards
    // parameters resolve to, so the filter is requested for every collection those parameters
    // name.
    Set<String> allCollectionIds =
      resolveCollectionIds(
        primaryCollectionId,
        message.request.getFirstParam("collection"),
        message.request.getFirstParam("shards"),
        context.getProperty("authorizationContext", AuthorizationContext.class));

    AuthorizationContext authContext = context.getProperty("authorizationContext", AuthorizationContext.class);
    Subject subject = getSubject(authContext, message.request, getConfiguration());

    ConnectorsClientResource connectorsClient = connectorsClientOpt.get();

    // The configured datasources are copied into a set, so duplicates collapse.
    Set<String> datasourceIds = Sets.newHashSet(getConfiguration().getDatasources());

    return new SecurityTrimmingAsynResult(
      buildSecurityFilter(subject, allCollectionIds, datasourceIds, connectorsClient),
      subject);
  }

  @Override
  public void mergeResults(SecurityTrimmingAsynResult asyncResult, QueryRequestAndResponse message, Context context)
    throws Exception {

    // transform the filter object to Solr params and apply them to the request
    applySecurityFilterToRequestParams(asyncResult.getFilter(), message.request);
    // The subject travels in the result only for this log line.
    LOG.debug("Final Solr params for user: {} -> {}", asyncResult.getSubject().getUserId(), objectMapper.writeValueAsString(message.request.getParams()));
  }

  @Override
  public void handleError(Throwable throwable, QueryRequestAndResponse pipelineMessage, Context pipelineContext)
    throws Exception {
    LOG.warn("Error while processing security trimming", throwable);
    // in case of an error, add a fq with a filter that matches no documents
    applySecurityFilterToRequestParams(new SecurityFilter("-*:*"), pipelineMessage.request);
    // Only IOExceptions are rethrown; any other throwable ends here, so the query continues with
    // the match-nothing filter in place.
    Throwables.propagateIfInstanceOf(throwable, IOException.class);
  }


  /**
   * Every value of every key is added, not put, so fq joins any filter queries already on the
   * request instead of replacing them.
   */
  private void applySecurityFilterToRequestParams(SecurityFilter securityFilter, Request request) {
    securityFilterToSolrParams(securityFilter).forEach((k,v) -> {
        v.forEach(val -> {request.addParam(k,val);});
    });
  }

  /**
   * Collect all potential collection Ids from the user query.
   *
   * @param primaryCollectionId logical collection id, as per pipeline config or as indicated in 'collection' property set to pipeline scope
   * @param solrCollectionParam comma delimited list of collection names/aliases
   * @return the list of collection ids
   */
  private Set<String> resolveCollectionIds(
    String primaryCollectionId, String solrCollectionParam, String solrShardsParam, AuthorizationContext authorizationContext) {
    try {
      // The primary id is always in the set, even when no collection record exists for it; in that
      // case nothing else is added.
      Set<String> collectionIds = Sets.newHashSet(primaryCollectionId);

      Optional<Collection> collectionEntry = collectionComponent.getCollection(primaryCollectionId);
      if (!collectionEntry.isPresent()) {
        return collectionIds;
      }

      Collection collection = collectionEntry.get();

      // The extra ids come from checking the request's collection and shards parameters against
      // the primary collection's search cluster under the caller's authorization context.
      collectionIds.addAll(
        solrAuthzComponent.checkSolrCollectionAndShardsParams(
          collection.searchClusterId, solrCollectionParam, solrShardsParam, authorizationContext));
      return collectionIds;

    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private SecurityFilter buildSecurityFilter(
    Subject subject, Set<String> collectionNames, Set<String> dataSourceIds, ConnectorsClientResource connectorsClient) {
    try {
      SecurityFilter filter = connectorsClient.getSecurityFilter(subject, collectionNames, dataSourceIds);
      LOG.debug("Security filter for user {} and collections {}: {}", subject.getPrincipal(), collectionNames, filter);
      return filter;
    } catch (RESTError e) {
      throw new RuntimeException("Could not retrieve security filter from connectors component", e);
    }
  }

  @NotNull
  private MultivaluedMap<String, String> securityFilterToSolrParams(SecurityFilter filter) {
    MultivaluedMap<String, String> filterParams = new MultivaluedHashMap<>();
    // The main filter becomes one fq value and each nested clause becomes its own parameter named
    // by the clause key, e.g. a filter F with clause k=v yields fq=F and k=v.
    filterParams.add("fq", filter.getFilter());
    for (Map.Entry<String, String> entry : filter.getNestedClauses().entrySet()) {
      filterParams.add(entry.getKey(), entry.getValue());
    }
    return filterParams;
  }

  /**
   * With identity override on, the source enum's string form is compared with the header and
   * query-parameter forms; the key then names the header or parameter to read, and a missing or
   * empty value throws IllegalArgumentException.
   */
  static Subject getSubject(AuthorizationContext authContext, Request request, SecurityTrimmingConfig config) {
    if (config.shouldOverrideUserIdentityHandling()) {
      String header = SecurityTrimmingConfig.UserIdentitySource.HEADER.toString();
      String parameter = SecurityTrimmingConfig.UserIdentitySource.QUERY_PARAM.toString();
      String src = config.getUserIdentitySource().toString(); // source: param/header
      String key = config.getUserIdentityKey(); //key: name of query param/header
      String val;
      if (src.equals(header)) {
        val = request.getHeaders().getFirst(key);
      } else if (src.equals(parameter)) {
        val = request.getFirstParam(key);
      } else {
        throw new RuntimeException(String.format("Invalid %s source/key override.", config.getType()));
      }

      if (Strings.isNullOrEmpty(val)) {
        throw new IllegalArgumentException(String.format("Missing required '%s' %s", key, src));
      }
      return Subject.createSimpleSubject(val);
    }
    // Default user identity behavior
    Subject subject = authContext.getSubject();
    if (Subject.DEFAULT == subject) {
      if (request.getFirstParam("username") != null) {
        return Subject.createSimpleSubject(request.getFirstParam("username"));
      } else {
        throw new IllegalArgumentException("Missing required 'fusion-user-name' header or 'username' parameter");
      }
    } else {
      return subject;
    }
  }

  /**
   * Carries the filter from doProcessing to mergeResults with the subject it was built for; as a
   * non-static inner class each instance also holds a reference to its stage.
   */
  public class SecurityTrimmingAsynResult {
    private SecurityFilter filter;
    private Subject subject;

    public SecurityTrimmingAsynResult(SecurityFilter filter, Subject subject) {
      this.filter = filter;
      this.subject = subject;
    }

    public SecurityFilter getFilter() {
      return filter;
    }

    public Subject getSubject() {
      return subject;
    }
  }
}
