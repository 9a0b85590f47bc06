/*
 * Adds parameters stored for a category-like key to an incoming query. process takes the key name
 * from the stage config and collects that key's values from the request, either from the parameter
 * itself or from fq filters of the form key:value. harvestStoredParams resolves each value through
 * a per-collection Ignite cache. On a cache miss it reads a Solr-backed graph store, optionally
 * walking up to parent entries, then parses and caches the result. The merged parameters are
 * appended to the request, and faceting is switched on when any stored name contains "facet",
 * unless the request sets facet=false.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.graphs.SolrStore;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.StoredParametersStageConfig;
import com.tinkerpop.blueprints.Direction;
import com.tinkerpop.blueprints.Element;
import com.tinkerpop.blueprints.Vertex;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "stored-parameters")
public class StoredParametersQueryStage extends QueryStage<StoredParametersStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(StoredParametersQueryStage.class);
  /**
   * Strips an optional leading "(" and quote and an optional trailing quote and ")". For example,
   * (a OR b) gives "a OR b", and "shoes" gives shoes.
   */
  private static final Pattern matchFq = Pattern.compile("^\\(?\"?(.*?)\"?\\)?$");

  /**
   * Within one stored list, a later value for any of these names replaces the earlier one instead
   * of adding to it. Merging across several key values in harvestStoredParams can still leave more
   * than one value.
   */
  private static Set<String> overwriteOnlySolrParams = new HashSet<>();

  static {
    overwriteOnlySolrParams.addAll(Arrays.asList("q", "sort", "start", "rows", "wt", "fl", "defType", "debug", "timeAllowed", "cache"));
  }

  private final SolrStore solrStore;
  private final Ignite ignite;

  @Inject
  public StoredParametersQueryStage(@Assisted StageAssistFactoryParams params, SolrStore solrStore, Ignite ignite) {
    super(params);
    this.solrStore = solrStore;
    this.ignite = ignite;
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    String collection = context.getProperty("collection", String.class);
    if (null == collection || collection.isEmpty())
      throw new IllegalStateException("Missing required 'collection' property");

    String key = getConfiguration().getKey();

    if (null == key || key.isEmpty())
      throw new IllegalStateException("Stage configuration is missing required 'key' property");

    // With no key values, the request is returned unchanged and no cache or store lookup is made.
    Set<String> keyValues = getKeyValuesFromRequest(key, message.request);
    if (keyValues.isEmpty()) {
      log.debug("No values found in request for key {}", key);
      return message;
    }

    log.debug("Found {} for key {}", keyValues, key);

    Map<String,Set<String>> storedParams =
      harvestStoredParams(key, keyValues, collection, getConfiguration());

    if (storedParams.isEmpty()) {
      log.debug("No stored parameters found for {}, incoming request not changed", keyValues);
      return message;
    }

    boolean hasFacetParam = false;
    // Stored values are added with addParam, so they join any values the request already has.
    // Names such as facet.field or facet.query set hasFacetParam.
    for (Map.Entry<String,Set<String>> entry : storedParams.entrySet()) {
      String paramKey = entry.getKey();
      if (!hasFacetParam && paramKey.contains("facet")) {
        hasFacetParam = true;
      }

      for (String param : entry.getValue()) {
        message.request.addParam(paramKey, param);
      }
    }

    // facet is forced to true only when the request does not already say "false".
    boolean facetingDisabled = "false".equals(message.request.getFirstParam("facet"));
    if (!facetingDisabled && hasFacetParam) {
      message.request.putSingleParam("facet", "true");
    }

    return message;
  }

  protected Map<String, Set<String>> harvestStoredParams(String key, Set<String> keyValues, String collection, StoredParametersStageConfig config) {
    Map<String, Set<String>> storedParams = new HashMap<>();

    boolean inheritEnabled = config.getInheritParamsFromParent();

    for (String keyValue : keyValues) {
      // The inherit flag is part of the key, so inherited and direct lookups are cached apart. For
      // example, key "cat", value "42" and inheritance on give "cat-42-true".
      String cacheKey = String.format("%s-%s-%b", key, keyValue, inheritEnabled);

      Map<String, Set<String>> paramsForVal = getCachedParameters(collection, cacheKey);
      if (paramsForVal == null) {
        log.debug("No stored parameters found in cache for {}", cacheKey);
        try {
          // An empty result is cached as an empty map, so a missing entry is not looked up in Solr
          // again. A RESTError caches nothing, so the next request retries the lookup.
          List<String> params = lookupStoredParameters(collection, keyValue, inheritEnabled);
          paramsForVal = toParamMap(params, inheritEnabled);
          cacheStoredParams(collection, cacheKey, paramsForVal);
        } catch (RESTError error) {
          paramsForVal = null;
          log.error("Error looking up parameters from Solr for "+key+"="+keyValue+
            ". We will attempt the original query, but without any stored parameters added", error);
        }
        log.debug("Looked up {} stored parameters from Solr for {} with inherit? {}", paramsForVal, cacheKey, inheritEnabled);
      } else {
        log.debug("Found stored parameters {} in cache for {}", paramsForVal, cacheKey);
      }

      // lookup failed, nothing to add for this value
      if (paramsForVal == null)
        continue;

      // Parameters from all key values are unioned per name, with duplicate values collapsed by
      // the sets.
      for (Map.Entry<String,Set<String>> entry : paramsForVal.entrySet()) {
        String entryKey = entry.getKey();
        Set<String> existing = storedParams.get(entryKey);
        if (existing == null) {
          existing = new HashSet<>();
          storedParams.put(entryKey, existing);
        }
        existing.addAll(entry.getValue());
      }
    }
        
    return storedParams;
  }

  protected Set<String> getKeyValuesFromRequest(String key, Request request) {
    Set<String> keyValues = new HashSet<>();
    // When the key is a request parameter, fq filters are not parsed at all.
    if (request.hasParam(key)) {
      keyValues.addAll(request.getParam(key));
    } else {
      // have to parse the fq if it exists
      Collection<String> fqs = request.getParam("fq");
      if (fqs != null) {
        String pfx = key+":";
        for (String fq : fqs) {
          // For example, key "cat" with fq cat:(a OR b) gives values a and b. The split needs the
          // exact " OR " with single spaces.
          if (fq.startsWith(pfx)) {
            Matcher matcher = matchFq.matcher(fq.substring(pfx.length()));
            if (matcher.matches()) {
              String firstGroup = matcher.group(1);
              if (firstGroup.contains(" OR ")) {
                keyValues.addAll(Arrays.asList(firstGroup.split(" OR ")));
              } else {
                keyValues.add(firstGroup);
              }
            }
          }
        }
      }
    }

    return keyValues;
  }

  protected Map<String,Set<String>> toParamMap(List<String> parameters, boolean inheritEnabled) {
    // Entries without "=" are skipped. The split is at the first "=", and both sides are trimmed,
    // so "fq=x=1" gives name fq and value x=1.
    Map<String,Set<String>> paramMap = new HashMap<>(parameters.size()*2);
    for (String parameter : parameters) {
      int eqAt = parameter.indexOf("=");
      if (eqAt == -1)
        continue;

      String paramName = parameter.substring(0, eqAt).trim();
      String paramValue = parameter.substring(eqAt+1).trim();

      if (overwriteOnlySolrParams.contains(paramName)) {
        Set<String> paramSet = new HashSet<>();
        paramSet.add(paramValue);
        paramMap.put(paramName, paramSet);
      } else {
        Set<String> params = paramMap.get(paramName);
        if (params == null) {
          params = new HashSet<>();
          paramMap.put(paramName, params);
        }
        params.add(paramValue);
      }
    }
    return paramMap;
  }

  protected List<String> lookupStoredParameters(String collectionId, String categoryId, boolean inheritEnabled) throws RESTError {
    // Stored parameters live in a companion collection named after the collection plus
    // "_stored_parameters", looked up by category id as a "generic" item.
    String spCollectionId = collectionId + "_stored_parameters";
    Element elm = solrStore.getSingleItem(categoryId, "generic", spCollectionId);
    if (elm == null) {
      log.debug("Element for {} not found in taxonomy for {}", categoryId, collectionId);
      return Collections.EMPTY_LIST;
    }

    List<String> parameters = null;

    // Each vertex with parameters_ss adds its list in the order of the reversed list. That order
    // decides which value of an overwrite-only name wins, because toParamMap keeps the last one.
    if (inheritEnabled) {
      // walk up the ancestors
      List<Vertex> parents = solrStore.getGraph(spCollectionId, elm, Direction.IN);
      Collections.reverse(parents);

      for (Vertex vtx : parents) {
        List<String> paramsList = vtx.getProperty("parameters_ss");
        if (paramsList != null) {
          if (parameters == null)
            parameters = new LinkedList<>();

          log.debug("Added parameters {} from parent category {} of {}", paramsList, vtx.getProperty("id"), categoryId);
          parameters.addAll(paramsList);
        }
      }
    } else {
      // Without inheritance, only the element's own parameters_ss list is used.
      parameters = elm.getProperty("parameters_ss");
    }
    if (log.isDebugEnabled()) {
      log.debug("Found stored parameters {} for {} in collection {}", parameters, categoryId, collectionId);
    }
    // A null list from either branch becomes an empty list, so toParamMap always gets a list.
    return parameters != null ? parameters : Collections.EMPTY_LIST;
  }

  @SuppressWarnings("unchecked")
  protected Map<String,Set<String>> getCachedParameters(String collectionId, String cacheKey) {
    // Both cache reads and writes use one cache per collection, named "TaxonomyFor-" plus the
    // collection id, which is created on first use.
    IgniteCache<String,Map<String,Set<String>>> parametersCache = ignite.getOrCreateCache("TaxonomyFor-"+collectionId);
    return parametersCache.get(cacheKey);
  }

  protected void cacheStoredParams(String collectionId, String cacheKey, Map<String,Set<String>> cachedParams) {
    IgniteCache<String,Map<String,Set<String>>> parametersCache = ignite.getOrCreateCache("TaxonomyFor-"+collectionId);
    parametersCache.put(cacheKey, cachedParams);
  }

  @Override
  public Class<StoredParametersStageConfig> getStageConfigClass() {
    return StoredParametersStageConfig.class;
  }
}
