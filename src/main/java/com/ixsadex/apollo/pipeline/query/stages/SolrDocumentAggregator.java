/*
 * Collapses Solr result documents into scored ids: each document's group-by field yields one or
 * more ids, each id gathers weights in a SummaryStatistics, and one chosen statistic becomes the
 * id's score. The public getDocumentResults runs that aggregation, optionally sorts with
 * CompareDocumentResult, then cuts the list to maxRows. Weights come from an optional JEXL
 * expression evaluated over the document's fields, falling back to a weight field.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;
import com.ixsadex.apollo.common.recommendation.CompareDocumentResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.solr.client.SearchAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.math3.stat.descriptive.SummaryStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrDocumentAggregator {
    private static final Logger log = LoggerFactory.getLogger(SolrDocumentAggregator.class);
    /**
     * Maps configuration names onto WeightFunction constants, e.g. sumOfLogs to SUM_OF_LOGS.
     */
    private static Converter<String, String> camelToUpperSnake = CaseFormat.LOWER_CAMEL.converterTo(CaseFormat.UPPER_UNDERSCORE);


    /**
     * Empty unless supplied through the second constructor; when present it is tried before the
     * weight field for each id.
     */
    private Optional<JexlExpression> maybeJexlExpression = Optional.empty();


    public SolrDocumentAggregator() {}

    public SolrDocumentAggregator(Optional<JexlExpression> jexlExpression) {
        this.maybeJexlExpression = jexlExpression;
    }


    /**
     * ENUM has no case in the aggregation switch, so it falls to the default and yields results
     * without a score.
     */
    public enum WeightFunction {
        ENUM, MEAN, GEO_MEAN, STDDEV, MAX, MIN, SUM, SUM_OF_LOGS, SUM_OF_SQUARES, VARIANCE
    }

    /**
     * With 5 documents and maxRows 3 the first 3 are returned as a subList view of the input; a
     * null maxRows or a shorter list returns the input itself.
     */
    protected List<DocumentResult> constrainDocumentListByMaxRows(List<DocumentResult> docs, @Nullable Integer maxRows) {
        final List<DocumentResult> trimmedDocs;
        if (maxRows != null && docs.size() >= maxRows) {
            trimmedDocs = docs.subList(0, maxRows);
        } else {
            trimmedDocs = docs;
        }
        return trimmedDocs;
    }

    /**
     * The name is converted from lower camel case before lookup, so geoMean resolves to GEO_MEAN;
     * a name with no matching constant makes valueOf throw IllegalArgumentException.
     */
    public static WeightFunction getWeightFunction(String weightFunctionString) {
         return WeightFunction.valueOf(camelToUpperSnake.convert(weightFunctionString));
    }

    /**
     * Sorting happens before trimming, so maxRows keeps the leading entries in the comparator's
     * order.
     */
    public List<DocumentResult> getDocumentResults(SearchAPI.SearchResponse searchResponse, String groupByField, String weightField, WeightFunction weightFunction, Set<String> docsToExclude, boolean sort, Integer maxRows) {
        List<DocumentResult> docs = getDocumentResults(searchResponse, groupByField, weightField, weightFunction, docsToExclude);
        if (sort) {
            docs.sort(new CompareDocumentResult());
        }
        return constrainDocumentListByMaxRows(docs, maxRows);
    }

    protected List<DocumentResult> getDocumentResults(SearchAPI.SearchResponse searchResponse, String groupByField, String weightField, WeightFunction weightFunction, Set<String> docsToExclude) {

        // A LinkedHashMap keeps ids in the order they were first seen, which is the output order
        // when no sort is requested.
        Map<String, SummaryStatistics> aggregateDocs = new LinkedHashMap<>();
        // A nonzero status or zero numFound only logs a warning, and the method then returns an
        // empty list.
        if (searchResponse.responseHeader.status != 0) {
            log.warn("Invalid status '" + searchResponse.responseHeader.status + "' found in Solr response.");
        } else {
            SearchAPI.SearchResponse.Response resp = searchResponse.response;
            if (resp.numFound < 1) {
                log.warn("Zero documents found in the Solr result");
            } else {
                List<Map<String, Object>> docs = resp.docs;
                for (Map<String, Object> doc : docs) {
                    if (groupByField != null && doc.containsKey(groupByField)) {
                        Object docIdObj = doc.get(groupByField);
                        int count = 0;
                        Collection<Object> docIds;
                        // A multi-valued group field contributes each element as an id; a single
                        // value is wrapped so both go through the same loop.
                        if (docIdObj instanceof Collection) {
                            docIds = (Collection) docIdObj;
                            count = docIds.size();
                        } else {
                            docIds = Collections.singleton(docIdObj);
                        }

                        // i is the id's position within this document's group-field values and
                        // picks the matching entry of a list-valued weight field.
                        int i = 0;
                        double listPositionWeight = 10;
                        for (Object o : docIds) {
                            String docId = String.valueOf(o);
                            // excluded docs are skipped, but still advance the list position
                            if (!docsToExclude.contains(docId)) {
                                Double weight = null;
                                // Weights are only looked up when weightField is set, even if an
                                // expression is present.
                                if (weightField != null) {
                                    if (maybeJexlExpression.isPresent()) {
                                        try {
                                            Object result = maybeJexlExpression.get().evaluate(new MapContext(doc));
                                            if (log.isTraceEnabled()) {
                                                log.trace("Expression [{}] returned {} for doc: {}", maybeJexlExpression.get().getParsedText(), result, doc);
                                            }

                                            // A null or non-numeric expression result, or an
                                            // exception during evaluation, leaves weight null so
                                            // the weight field is used instead.
                                            if (result != null && result instanceof Number) {
                                                weight = ((Number) result).doubleValue();
                                            }
                                            log.trace("New weight: {}", weight);
                                        } catch (Exception exc) {
                                            if (log.isTraceEnabled()) {
                                                log.trace("Evaluate expression " + maybeJexlExpression.get().getParsedText() + " failed for doc [" + doc + "] due to: " + exc);
                                            }
                                        }
                                    }

                                    if (weight == null) {
                                        if (doc.containsKey(weightField)) {
                                            Object w = doc.get(weightField);
                                            if (w instanceof Number) {
                                                weight = ((Number) w).doubleValue();
                                            } else if (w instanceof List) {
                                                if (((List) w).size() > i) {
                                                    weight = doubleOrNothing(((List) w).get(i));
                                                } else {
                                                    weight = doubleOrNothing(((List) w).get(((List) w).size() - 1));
                                                }
                                            }
                                        } else {
                                            log.debug("Weight field '" + weightField + "' is not present in the document");
                                        }
                                    }
                                } else {
                                    log.debug("Weight field is not configured in the stage");
                                }
                                i++;
                                // A repeated id, within one document or across documents, adds its
                                // weight to the same statistics; an id is recorded even when it
                                // got no weight.
                                if (aggregateDocs.containsKey(docId)) {
                                    if (weight != null) aggregateDocs.get(docId).addValue(weight);
                                } else {
                                    SummaryStatistics stats = new SummaryStatistics();
                                    if (weight != null) stats.addValue(weight);
                                    aggregateDocs.put(docId, stats);
                                }
                            } else {
                                i++;
                            }
                        }
                    } else {
                        log.debug("Ignoring the document since it does not contain the field '" + groupByField + "'");
                    }
                }
            }
        }

        // now build the doc list
        List<DocumentResult> docs = new ArrayList<>();
        for (String key : aggregateDocs.keySet()) {
            SummaryStatistics stat = aggregateDocs.get(key);
            // Ids that never received a weight get a DocumentResult without a score.
            if (stat.getN() == 0) {
                docs.add(new DocumentResult(key));
            } else {
                double val;
                // With weights 2 and 8, MEAN gives 5, GEO_MEAN 4, MAX 8, SUM 10 and SUM_OF_SQUARES
                // 68.
                switch (weightFunction) {

                    case MEAN:
                        val = stat.getMean();
                        break;
                    case GEO_MEAN:
                        val = stat.getGeometricMean();
                        break;
                    case STDDEV:
                        val = stat.getStandardDeviation();
                        break;
                    case MAX:
                        val = stat.getMax();
                        break;
                    case MIN:
                        val = stat.getMin();
                        break;
                    case SUM:
                        val = stat.getSum();
                        break;
                    case SUM_OF_LOGS:
                        val = stat.getSumOfLogs();
                        break;
                    case SUM_OF_SQUARES:
                        val = stat.getSumsq();
                        break;
                    case VARIANCE:
                        val = stat.getVariance();
                        break;
                    default:
                        val = Double.NaN;
                }
                // A NaN statistic, as from GEO_MEAN or SUM_OF_LOGS over a negative weight, or from
                // the default case, is reported as no score rather than NaN.
                if (!Double.isNaN(val)) {
                    docs.add(new DocumentResult(key, val));
                } else {
                    docs.add(new DocumentResult(key));
                }
            }
        }
        return docs;
    }

    /**
     * Returns null for anything that is not a Number, including null.
     */
    private Double doubleOrNothing(Object w) {
        if (w instanceof Number) {
            return ((Number) w).doubleValue();
        } else {
            return null;
        }
    }
}
