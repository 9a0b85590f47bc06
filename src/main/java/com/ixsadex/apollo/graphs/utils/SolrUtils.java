package com.ixsadex.apollo.graphs.utils;

import com.ixsadex.apollo.common.util.QueryUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.graphs.FieldUtils;
import com.ixsadex.apollo.graphs.SolrElement;
import com.ixsadex.apollo.results.Merger;
import com.tinkerpop.blueprints.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for API-specific Solr functionality
 */

public class SolrUtils {
    private static final Logger LOG = LoggerFactory.getLogger(SolrUtils.class);

    public static final String OR_OPERATOR = "OR";
    /**
     * The leading space matters: generateIDQuery joins elements with it and strips a trailing one
     * by its length, 3.
     */
    public final static String OR_OPERATOR_SUFFIX = " " + OR_OPERATOR;

    /**
     * Private constructor - not allowed instantiation
     */
    private SolrUtils() {
    }

    /**
     * Returns the modifiable Solr parameters as a list
     *
     * @param solrParams Solr parameters
     * @return Modifiable Solr parameters
     */
    public static Map<String, List<String>> convertSolrParamsToMultiMapList(ModifiableSolrParams solrParams) {
            Map<String, List<String>> solrParamsList = new HashMap<>();
            for (String paramName : solrParams.getParameterNames()) {
                // Every parameter keeps all its values. Arrays.asList gives a fixed-size list, so
                // callers cannot add to it.
                solrParamsList.put(paramName, Arrays.asList(solrParams.getParams(paramName)));
            }
            return solrParamsList;
        }

    /**
     * Returns an ID query string for one or more elements specified in a list of query elements (e.g. "(user_id:2 OR user_id:3)")
     *
     * @param queryElements List of query elements
     * @param elementType   Type of element in query
     * @param idType        Query ID type (e.g. user_id)
     * @return An ID query string for one or more elements specified in a list of query elements (e.g. "(user_id:2 OR user_id:3)")
     */
    public static String generateIDQuery(List<String> queryElements, String elementType, String idType) {
        // ["2", "3"] with idType "user_id" gives "(user_id:2 OR user_id:3)". One element gives
        // "user_id:2" without parentheses, and an empty list gives "".
        String idPrefix = idType + ":";
        String generatedQuery = "";
        StringBuffer buffer = new StringBuffer();

        int numElements = queryElements.size();
        if (numElements > 1) {
            buffer.append("(");
            for (int i = 0; i < numElements; i++) {
                String element = queryElements.get(i);
                // Only the "query" element type is turned into a UUID; every other element is used
                // as given.
                if (elementType.equals("query")) {
                    //Convert query to UUID
                    element = QueryUtils.getQueryUUID(element);
                }
                // Escaping puts a backslash before Solr special characters, so "a b" becomes "a\
                // b".
                buffer.append(idPrefix + ClientUtils.escapeQueryChars(element) + OR_OPERATOR_SUFFIX + " ");
            }
            // For two elements the buffer holds "(user_id:2 OR user_id:3 OR ", and trim drops the
            // final space.
            generatedQuery = buffer.toString().trim();

            //If the last element is an OR operator, strip it off
            if (generatedQuery.endsWith(OR_OPERATOR_SUFFIX)) {
                // Every element is followed by " OR", so this always holds here; it drops the last
                // " OR" and closes the parenthesis.
                generatedQuery = generatedQuery.substring(0, generatedQuery.length() - OR_OPERATOR_SUFFIX.length()) + ")";
            }
        } else {
            if (numElements == 1) {
                String element = queryElements.get(0);
                if (elementType.equals("query")) {
                    element = QueryUtils.getQueryUUID(element);
                }
                generatedQuery = idPrefix + ClientUtils.escapeQueryChars(element);
            }
        }
        return generatedQuery;
    }

    /**
     * Returns a list of query elements from the input query string (e.g. input: "(user_id:2 OR user_id:3)", output: "2", "3")
     *
     * @param query  Input query string
     * @param idType Query ID type (e.g. user_id)
     * @return List of query elements from the input query string
     */
    public static List<String> getElementsFromQuery(String query, String idType) {
        List<String> queryElements = new ArrayList<>();
        String idPrefix = idType + ":";
        // Null or empty input gives an empty list.
        if ((null != query) && (!query.equals(""))) {
            // Reverses generateIDQuery: "(user_id:2 OR user_id:3)" gives "2" and "3". Escaping
            // backslashes and query UUIDs are kept as they are.
            if (query.startsWith("(") && query.endsWith(")")) {
                //The query is a generated ID query
                query = query.substring(1, query.length() - 1);
                // The split is on "OR" without spaces, so each piece is trimmed next.
                String[] elements = query.split(SolrUtils.OR_OPERATOR);
                for (String element : elements) {
                    element = element.trim();
                    if (element.startsWith(idPrefix)) {
                        element = element.substring(idPrefix.length());
                    }
                    queryElements.add(element);
                }
            } else {
                //The query only contains one ID
                if (query.startsWith(idPrefix)) {
                    query = query.substring(idPrefix.length());
                    queryElements.add(query);
                } else {
                    queryElements.add(query);
                }
            }
        }
        return queryElements;
    }

    /**
     * Makes note of the seed IDs used for the personalization traversal operation
     *
     * @param seedID     Seed ID
     * @param seedResult Solr result of the seed used
     * @param seedType   Seed type (e.g. user_id)
     * @return Set of Entity IDs that have been seen
     */
    public static Set<String> getSeenEntityIDs(String seedID, Element seedResult, String seedType) {
        Set<String> seenEntityIDs = new HashSet<String>();
        // The seed ID is always in the set. For a user seed, its clicked and queried entity IDs
        // are added as well, and duplicates collapse.
        seenEntityIDs.add(seedID);

        //If it's a user ID, ensure you make note of the user's clicked doc IDs - no duplication will occur
        if (seedType.equals("user_id")) {
            //Add all clicked items
            seenEntityIDs = SolrElement.addFieldValuesToSet(seenEntityIDs, seedResult, FieldUtils.OUT_CLICKS_FIELD_NAME);

            //Add all queried items too
            seenEntityIDs = SolrElement.addFieldValuesToSet(seenEntityIDs, seedResult, FieldUtils.OUT_QUERIES_FIELD_NAME);
        }
        return seenEntityIDs;
    }

    /**
     * Get Solr collection URL
     *
     * @param searchClusterComponent Search Cluster Component
     * @param collection             Collection
     * @return Solr collection URL
     */
    public static String getSolrCollectionURL(SearchClusterComponent searchClusterComponent, String collection) {
        // Gives "<base URI>/<collection>/".
        return searchClusterComponent.getSolrClientForCollection(collection).getBaseUri() + "/" + collection + "/";
    }

    /**
     * Get Solr collection query URL
     *
     * @param searchClusterComponent Search Cluster Component
     * @param collection             Collection
     * @return Solr collection query URL
     */
    public static String getSolrQueryURL(SearchClusterComponent searchClusterComponent, String collection) {
        // The caller appends the query text after "q=", already URL-encoded.
        return SolrUtils.getSolrCollectionURL(searchClusterComponent, collection) + "query?q=";
    }

    /**
     * Generates title from a URL
     *
     * Starts from the latter part of the string
     *
     * @param url URL
     * @return Title
     */
    public static String generateTitleFromURL(String url) {
        // Every "http" match is removed wherever it occurs, not only a leading scheme, and then
        // every digit is removed.
        String title = url;

        //Strip patterns from http/https from the url
        title = title.replaceAll("https?", "");
        //Strip digits
        title = title.replaceAll("\\d", "");

        //If title length is too long, cut off the formed title
        if (title.length() > GraphUtils.MAX_TITLE_LENGTH) {
            // Keeps the last 50 characters, so an 80-character title loses its first 30.
            title = title.substring(title.length() - GraphUtils.MAX_TITLE_LENGTH);
        }
        title = QueryUtils.cleanup(title, false, true);
        return title;
    }

    /**
     * Returns boolean response status after fetching a SolrQueryResponse response status - if 0, it represents a success
     *
     * @param queryResponse SolrQuery response
     * @return  Boolean response Status
     */
    public static boolean parseSolrResponseStatus(QueryResponse queryResponse){
        // Status 0 means success. The Integer is unboxed, so a missing status throws
        // NullPointerException.
        return ((Integer) (queryResponse.getResponseHeader().get("status")) == 0);
    }

    /**
     * Sorts results by the requested IDs order.
     *
     * @param collection      Collection
     * @param apolloResults   Apollo results
     * @param requestedIDs    List of requested Element IDs in original request order
     * @param idField         ID field in result to use for sorting
     * @return                Sorted results
     */
    @Deprecated
    public static List<Element> sortResultsByID(String collection, List<Element> apolloResults, List<String> requestedIDs, String idField) {
        // Each result goes to the slot of its ID in requestedIDs. IDs with no result leave a gap
        // that is dropped, so the output may be shorter than requestedIDs.
        List<Element> sortedResults = new ArrayList<>();
        Element[] sortedResultArray = new Element[requestedIDs.size()];
        LinkedHashMap<String, Integer> requestedIDMap = new LinkedHashMap<>();
        // Null or empty results give an empty list.
        if (null != apolloResults && apolloResults.size() > 0) {
            for (int i = 0; i < requestedIDs.size(); i++) {
                // A repeated requested ID keeps only its last position.
                requestedIDMap.put(requestedIDs.get(i), i);
            }

            //Merge result elements sharing the same ID field
            if (collection.endsWith("_signals_aggr")) {
                // Merging first leaves one element per ID for these collections; elsewhere a later
                // result with the same ID overwrites the earlier one in its slot.
                apolloResults = Merger.mergeResults(apolloResults, "entity_id_s");
            }
            else if (collection.endsWith("_stored_parameters")) {
                apolloResults = Merger.mergeResults(apolloResults, "id");
            }
            for (Element result : apolloResults) {
                String id = (String) result.getProperty(idField);
                // Results without an ID are dropped silently; IDs that were not requested are
                // dropped with a warning.
                if ((null != id) && (!id.equals(""))) {
                    if (requestedIDMap.containsKey(id)) {
                        int originalPosition = requestedIDMap.get(id);
                        sortedResultArray[originalPosition] = result;
                    } else {
                        LOG.warn("Unknown ID when sorting results: " + id);
                    }
                }
            }
            for (int i = 0; i < sortedResultArray.length; i++) {
                Element element = sortedResultArray[i];
                if (element != null) {
                    sortedResults.add(element);
                }
            }
        }
        return sortedResults;
    }
}
