/*
 * Indexes, deletes, lists and suggests autocomplete documents held in one Solr collection, with
 * every public call first checking the setup barrier. Writes turn each document into a Solr input
 * document and can commit at once, while reads build Solr params and page through all hits lazily
 * with cursor marks via streamSolrResults. getSuggestions chains streamResults, the authorization
 * and app-link filters, and collapseResults. That chain yields a map of groups in which each
 * canonical form/type pair appears once, in relevance order, capped in total and per group.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.google.common.collect.AbstractIterator;
import com.ixsadex.apollo.autocomplete.AutocompleteComponent;
import com.ixsadex.apollo.autocomplete.AutocompleteSetupBarrier;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.autocomplete.AutocompleteQuery;
import com.ixsadex.apollo.common.autocomplete.AutocompleteResult;
import com.ixsadex.apollo.common.error.AutocompleteErrors;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.common.util.AutocompleteDocumentUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAutocompleteComponent implements AutocompleteComponent {
  private static final Logger LOG = LoggerFactory.getLogger(DefaultAutocompleteComponent.class);

  /**
   * Rows per Solr request; streamSolrResults also treats a page shorter than this as the last
   * page.
   */
  static final int SOLR_PAGE_SIZE = 500;
  /**
   * Cap on results that get past both filters before grouping, so a suggestion request reads only
   * as many pages as it needs to reach 2000 items.
   */
  static final int PRE_GROUPING_RESULT_LIMIT = 2000;
  static final int TOTAL_RESULT_LIMIT = 100;
  static final int GROUP_RESULT_LIMIT = 100;
  private static final int SOLR_COMMIT_WITHIN_MS = 1;

  private final String collectionId;
  private final LinkManager linkManager;
  private final AutocompleteSetupBarrier barrier;
  private final SearchClusterComponent searchClusterComponent;
  private final AutocompleteEntityViewer autocompleteEntityViewer;

  public DefaultAutocompleteComponent(String collectionId, LinkManager linkManager, AutocompleteSetupBarrier barrier, SearchClusterComponent searchClusterComponent, AutocompleteEntityViewer autocompleteEntityViewer) {
    this.collectionId = collectionId;
    this.linkManager = linkManager;
    this.barrier = barrier;
    this.searchClusterComponent = searchClusterComponent;
    this.autocompleteEntityViewer = autocompleteEntityViewer;
  }

  @Override
  public void add(List<AutocompleteDocument> docs, boolean flush) throws ComponentError {
    // Passing true makes an unavailable index throw a 503 error here instead of silently skipping
    // the write.
    isAutocompleteAvailable(true);

    // Each field map from AutocompleteDocumentUtils becomes one SolrInputDocument, one field per
    // map entry.
    List<SolrInputDocument> solrDocs = docs.stream().map(AutocompleteDocumentUtils::toSolrFieldMap)
            .map((map) -> {
              SolrInputDocument doc = new SolrInputDocument();
              map.forEach((k, v) -> {
                doc.addField(k, v);
              });
              return doc;
            }).collect(Collectors.toList());

    SolrClient client = searchClusterComponent.getSolrServer(collectionId);
    try {
      client.add(solrDocs);
      // With flush, the commit waits for the flush and for a new searcher, so the added documents
      // are searchable when the method returns; without it, visibility is left to the server's own
      // commit settings.
      if (flush) client.commit(true,true);
      LOG.debug(String.format("Added the autocomplete document %s", docs));
    } catch (SolrServerException | IOException e) {
      // Client and I/O failures become a ComponentError carrying a 500 status.
      throw new ComponentError(AutocompleteErrors.IndexError, "Problem adding autocomplete document", e)
              .applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  @Override
  public void deleteByCanonicalForm(String canonicalForm, boolean flush) throws ComponentError {
    isAutocompleteAvailable(true);
    SolrClient client = searchClusterComponent.getSolrServer(collectionId);
    try {
      // The value is escaped so characters such as ':' or spaces in a canonical form match
      // literally instead of being parsed as query syntax.
      client.deleteByQuery(String.format("%s:%s", AutocompleteSolrFields.CANONICAL_FORM.getFieldName(), ClientUtils.escapeQueryChars(canonicalForm)));
      if (flush) client.commit(true,true);
    } catch (SolrServerException | IOException e) {
      throw new ComponentError(AutocompleteErrors.IndexError, "Problem removing autocomplete documents for " + canonicalForm, e)
              .applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  @Override
  public void deleteByCanonicalType(String canonicalType, boolean flush) throws ComponentError {
    isAutocompleteAvailable(true);
    SolrClient client = searchClusterComponent.getSolrServer(collectionId);
    try {
      client.deleteByQuery(String.format("%s:%s", AutocompleteSolrFields.CANONICAL_TYPE.getFieldName(), ClientUtils.escapeQueryChars(canonicalType)));
      if (flush) client.commit(true,true);
    } catch (SolrServerException | IOException e) {
      throw new ComponentError(AutocompleteErrors.IndexError, "Problem removing autocomplete documents for " + canonicalType, e)
              .applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  @Override
  public List<AutocompleteDocument> listByCanonicalForm(String canonicalForm) throws ComponentError {
    // Reads pass false, so an unavailable index gives an empty list instead of an error.
    if (!isAutocompleteAvailable(false)) {
      return Collections.emptyList();
    }
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    solrParams.add("q", String.format("%s:%s", AutocompleteSolrFields.CANONICAL_FORM.getFieldName(), ClientUtils.escapeQueryChars(canonicalForm)));
    solrParams.add("rows", Integer.toString(SOLR_PAGE_SIZE));
    solrParams.add("fl", "*");
    // Cursor-mark paging in streamSolrResults needs a sort that ends on the unique key, which is
    // why each query here sorts on id.
    solrParams.add("sort", "id desc");
    solrParams.add("wt", "json");

    // All pages are read, so every document with this canonical form is returned, not just the
    // first 500.
    return streamSolrResults(solrParams)
            .map(AutocompleteDocumentUtils::mapToDoc)
            .collect(Collectors.toList());
  }

  @Override
  public Integer sumSurfaceFormSizeByCanonicalType(String canonicalType) throws ComponentError {
    if (!isAutocompleteAvailable(false)) {
      // -1 marks the unavailable case, set apart from a real total of 0 for a type with no
      // documents.
      return -1;
    }
    ModifiableSolrParams solrParams = new ModifiableSolrParams();
    solrParams.add("q", String.format("%s:%s", AutocompleteSolrFields.CANONICAL_TYPE.getFieldName(), ClientUtils.escapeQueryChars(canonicalType)));
    solrParams.add("rows", Integer.toString(SOLR_PAGE_SIZE));
    // Only the surface form field is fetched, since only its length is summed; e.g. forms "abc"
    // and "de" give 5.
    solrParams.add("fl", AutocompleteSolrFields.SURFACE_FORM.getFieldName());
    solrParams.add("sort", "id desc");
    solrParams.add("wt", "json");

    return streamSolrResults(solrParams)
            .map(AutocompleteDocumentUtils::mapToDoc)
            .mapToInt(doc -> doc.getSurfaceForm().length())
            .sum();
  }

  /**
   * 1. Create a stream query over all Solr data filtered according to {@link AutocompleteQuery}.
   * 2. Execute several solr queries in order to obtain the full list of matching pages of data.</br>
   * 3. The data is gathered into a stream so that the results can be processed iteratively,
   *    using limits and filters without requiring the entirety of the result set to be accumulated as a list.</br>
   * 4. Remove entries with duplicate values of canonical form/canonical type to deduplicate suggestions.</br>
   * 5. Obtain a map of the first 100 suggestions, grouped by type
   *
   * @param query Autocomplete query object
   * @return A group of results sorted by some relevancy metric
   */
  @Override
  public Map<String, List<AutocompleteResult>> getSuggestions(AutocompleteQuery query) throws ComponentError {
    if (!isAutocompleteAvailable(false)) {
      return Collections.emptyMap();
    }

    // The stream is lazy, so the limit stops Solr paging once 2000 items have passed both filters;
    // items dropped by the filters do not count toward it.
    Stream<AutocompleteResult> items = streamResults(query)
            .filter(filterItemsByAuth(query))
            .filter(filterItemsForApp(query))
            .limit(PRE_GROUPING_RESULT_LIMIT);

    // Without a groupBy value, results are grouped by canonical type; the comparison ignores case.
    String groupByField = query.getGroupBy().orElse("canonicalType");
    Function<AutocompleteResult, String> groupByFunction;
    if (groupByField.equalsIgnoreCase("canonicalType")) {
      groupByFunction = AutocompleteResult::getCanonicalType;
    } else {
      // Any other key is looked up in the result's additional properties, and results without it
      // land in a "_missing_" group.
      groupByFunction = (result) -> result.getAdditionalProperties().getOrDefault(groupByField, "_missing_").toString();
    }

    // The query's own limits override the defaults of 100 results overall and 100 per group.
    Map<String, List<AutocompleteResult>> result = collapseResults(items,
            groupByFunction,
            query.getLimit().orElse(TOTAL_RESULT_LIMIT),
            query.getGroupLimit().orElse(GROUP_RESULT_LIMIT));
    return result;
  }

  /**
   * A set barrier means autocomplete is not ready: shouldThrow picks between a 503 error and
   * returning false, and an unset barrier returns true.
   */
  boolean isAutocompleteAvailable(boolean shouldThrow) throws ComponentError {
    try {
      if (!barrier.isSet()) {
        return true;
      } else if (shouldThrow) {
        throw new ComponentError(Errors.General, "System autocomplete not available")
                .applyRecommendedHttpStatus(Response.Status.SERVICE_UNAVAILABLE);
      } else {
        return false;
      }
    } catch (ComponentError e) {
      // Rethrown as is so the 503 built above is not rewrapped as a 500 by the generic handler
      // below.
      throw e;
    } catch (Exception e) {
      // Any other failure while reading the barrier becomes a 500 error.
      throw new ComponentError(Errors.ZooKeeper, "Failed checking on autocomplete barrier", e)
              .applyRecommendedHttpStatus(Response.Status.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * Create a stream of autocomplete results that correspond to the {@link AutocompleteQuery} provided
   *
   * @param query Fusion autocomplete query
   * @return Stream of results matching the query
   */
  Stream<AutocompleteResult> streamResults(AutocompleteQuery query) {
    /* Build query */
    ModifiableSolrParams params = new ModifiableSolrParams();
    // The optional type filter goes in fq, so it restricts matches without changing scores.
    query.getTypeFilter().ifPresent(filter -> params.add("fq", String.format("%s:%s", AutocompleteSolrFields.CANONICAL_TYPE.getFieldName(), ClientUtils.escapeQueryChars(filter))));
    params.add("rows", Integer.toString(SOLR_PAGE_SIZE));
    params.add("fl", "id,canonical_form_s,canonical_type_s,canonical_label_t,surface_form_s,surface_priority_l,autocomplete_title, user_*");
    // Manual priority ranks first, then relevance, with id as the final tie-break that cursor-mark
    // paging requires.
    params.add("sort", "surface_priority_l desc,score desc,id desc");
    if (!StringUtils.isEmpty(query.getPrefix())) {
      params.add("q", query.getPrefix());
      // Every term of the typed prefix must match, e.g. "query pip" needs both "query" and "pip".
      params.add("mm", "100%");
      params.add("defType", "edismax");
      params.add("qf", AutocompleteSolrFields.AUTOCOMPLETE.getFieldName());
      // The title field gets a 100x boost over the plain autocomplete field.
      params.add("qf", String.format("%s^%s", AutocompleteSolrFields.AUTOCOMPLETE_TITLE.getFieldName(), 100));

      // some default boosts
      params.add("bq", "user_fusionResourceType_s:app^80");
      params.add("bq", "user_fusionResourceType_s:appkit^70");
      params.add("bq", "user_fusionResourceType_s:index-profile^60");
      params.add("bq", "user_fusionResourceType_s:query-profile^60");
      params.add("bq", "user_fusionResourceType_s:datasource^50");
      params.add("bq", "user_fusionResourceType_s:collection^40");
      params.add("bq", "user_fusionResourceType_s:index-pipeline^10");
      params.add("bq", "user_fusionResourceType_s:query-pipeline^10");
      params.add("bq", "user_fusionResourceType_s:parser^10");
      // DATA collections get the largest boost, 100, above even apps at 80.
      params.add("bq", "user_collectionType_s:DATA^100");

    } else {
      // Without a prefix, every document matches and order comes from the sort alone.
      params.add("q", "*:*");
    }

    if (query.isIncludeContext()) {
      // highlighting
      params.add("hl", "true");
      params.add("hl.method", "unified");
      // Highlights only the autocomplete field; streamSolrResults reads back that same
      // "autocomplete" key to build snippets.
      params.add("hl.fl", "autocomplete");
      params.add("hl.snippets", "1");
      params.add("hl.offsetSource", "POSTINGS_WITH_TERM_VECTORS");
    }

    // add user filters
    query.getUserFilters().forEach((key, values) -> {
      // Each filter key maps to a user_<key>_s field, and its escaped values are joined by spaces
      // inside parentheses, e.g. key "color" with values red and blue gives user_color_s:(red
      // blue).
      String joinedEscapedValues = values.stream()
              .map(value -> value == null ? null : ClientUtils.escapeQueryChars(value))
              .collect(Collectors.joining(" "));
      params.add("fq", String.format("user_%s_s:(%s)", key, joinedEscapedValues));
    });

    return streamSolrResults(params).map(AutocompleteDocumentUtils::mapToResult);
  }

  /**
   * Filter out Fusion objects the current user is not authorized to see.
   */
  Predicate<AutocompleteResult> filterItemsByAuth(AutocompleteQuery query) {
    // Only results of type "fusion-object" are checked against the query's auth context, and all
    // other types always pass.
    return item -> {
      if (item.getCanonicalType().equals("fusion-object")) {
        FusionResource itemResource = FusionResource.fromString(item.getCanonicalForm());
        return query.getAuthContext().isAuthorized(itemResource);
      }
      return true;
    };
  }

  /**
   * Filter out Fusion objects that are not in links to the app specified in {@link AutocompleteQuery}
   */
  Predicate<AutocompleteResult> filterItemsForApp(AutocompleteQuery query) {
    if (query.getAppId().isPresent()) {
      // Gathers both ends of every link reachable, including transitively, from the app into one
      // set.
      Set<FusionResource> allLinkedResources = linkManager
              .newLinkStreamBuilder()
              .setSubjectValue(FusionResource.app(query.getAppId().get()))
              .setReturnTransitive(true)
              .setDirectionalLinks(true)
              .setBypassCache(query.isBypassCache())
              .build()
              .flatMap(link -> Stream.of(link.getObject(), link.getSubject()))
              .collect(Collectors.toSet());
      // The app is added itself, so its own entry passes even when no links reference it.
      allLinkedResources.add(FusionResource.app(query.getAppId().get()));
      // As with the auth filter, only "fusion-object" results are restricted, and they are kept
      // only when linked to the app.
      return item -> {
        if (item.getCanonicalType().equals("fusion-object")) {
          FusionResource itemResource = FusionResource.fromString(item.getCanonicalForm());
          return allLinkedResources.contains(itemResource);
        }
        return true;
      };
    } else {
      // Without an app id no link lookup is made and every item passes.
      return item -> true;
    }
  }

  /**
   * Paginate through all results, collecting and aggregating them into a stream
   * Logs and consumes any exceptions thrown by the solr client.
   * @param params Solr query filters to apply to the result set
   * @return Stream of paginated Solr results
   */
  Stream<Map<String, Object>> streamSolrResults(ModifiableSolrParams params) {
    SolrClient solrClient = searchClusterComponent.getSolrServer(collectionId);

    // Each call to computeNext fetches one page and returns it as a stream, and the outer flatMap
    // joins the pages into a single lazy stream, so a page is requested only when the consumer
    // needs more items.
    Iterator<Stream<Map<String, Object>>> iterator = new AbstractIterator<Stream<Map<String, Object>>>() {
      // "*" is Solr's starting cursor mark, which requests the first page.
      private String cursorMark = "*";
      private boolean hasMore = true;

      protected Stream<Map<String, Object>> computeNext() {
        if (!hasMore) {
          return endOfData();
        }
        // The caller's params object is changed on every page so each request carries the current
        // cursor mark.
        params.remove("cursorMark");
        params.set("cursorMark", cursorMark);

        QueryResponse resp;
        try {
          resp = solrClient.query(params);
        } catch (IOException | SolrServerException e) {
          LOG.error("Problem executing autocomplete query", e);
          // A failed request ends the stream quietly after logging, so callers get only the pages
          // read so far instead of an exception.
          return endOfData();
        }
        List<Map<String, Object>> docList = resp.getResults().stream()
                .map(solrDoc -> {
                  Map<String, Object> docOut = new HashMap<>();
                  solrDoc.getFieldNames().forEach(fieldName -> {
                    // Only the first value of a multi-valued field is kept, so every output field
                    // holds a single value.
                    docOut.put(fieldName, solrDoc.getFirstValue(fieldName));
                  });
                  return docOut;
                })
                .collect(Collectors.toList());

        // apply highlighting to results
        Map<String, Map<String, List<String>>> highlighting = resp.getHighlighting();
        if (highlighting != null) {
          // Maps each document id to its first autocomplete highlight snippet, or an empty string
          // when the snippet list is empty.
          Map<String, String> idToSnippet = highlighting.entrySet().stream()
                  .filter(entry -> entry.getValue().containsKey("autocomplete"))
                  .collect(Collectors.toMap(entry -> entry.getKey(), entry ->
                          entry.getValue().get("autocomplete").stream().findFirst()
                                  .orElse("")));
          docList.forEach(doc -> {
            String snippet = idToSnippet.get(doc.get("id"));
            // Empty snippets are skipped, and kept snippets are cut to at most 450 characters with
            // an ellipsis.
            if(!StringUtils.isEmpty(snippet)) doc.put("snippet", StringUtils.abbreviate(snippet, 450));
          });
        }

        String nextCursorMark = resp.getNextCursorMark();
        // Paging stops when Solr returns the same cursor mark, which signals the end, or when a
        // page holds fewer than 500 rows; e.g. a 320-row page is treated as the last one, saving
        // one extra request.
        if (cursorMark.equals(nextCursorMark) || docList.size() < SOLR_PAGE_SIZE) {
          hasMore = false;
        }
        cursorMark = nextCursorMark;

        return docList.stream();
      }
    };
    // The spliterator has unknown size and no characteristics, and it is sequential, so pages are
    // fetched strictly in order.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, 0), false).flatMap(Function.identity());
  }


  /**
   * Pick the first instance of canonical form/canonical type combinations,
   * then group the result set by the {@param groupByKey}.
   * Useful for partitioning the result set into "type" groups
   *
   * @param totalLimit Maximum number of total results
   * @param groupLimit Maximum number of results per group
   * @param stream Input stream of autocomplete results matching the query
   * @return Group of autocomplete results sorted by some relevancy metric
   */
  static Map<String, List<AutocompleteResult>> collapseResults(Stream<AutocompleteResult> stream,
                                                               Function<AutocompleteResult, String> groupByKey,
                                                               int totalLimit,
                                                               int groupLimit) {
    // Results are grouped by the (canonical form, canonical type) pair into a LinkedHashMap,
    // keeping first-seen order, and each group reduces to its first element; Optional::get never
    // sees an empty group, because a group exists only once it has a member.
    Stream<AutocompleteResult> topResults = stream.filter(Objects::nonNull)
            .collect(
                    Collectors.groupingBy(result -> Arrays.asList(result.getCanonicalForm(), result.getCanonicalType
                            ()),
                            LinkedHashMap::new,
                            Collectors.collectingAndThen(
                                    Collectors.reducing((first, second) -> first),
                                    Optional::get
                            )))
            .values()
            .stream()
            .limit(totalLimit);

    // Trimming each group to groupLimit happens after all topResults are collected; e.g. with
    // totalLimit 100 and groupLimit 3, a group of 10 deduplicated hits keeps only its first 3,
    // while the other 7 still counted toward the 100.
    Map<String, List<AutocompleteResult>> result = topResults.collect(
            Collectors.groupingBy(
                    groupByKey,
                    LinkedHashMap::new,
                    Collectors.collectingAndThen(
                            Collectors.toList(),
                            list -> list.subList(0, Math.min(list.size(), groupLimit))
                    )));
    return result;
  }


}
