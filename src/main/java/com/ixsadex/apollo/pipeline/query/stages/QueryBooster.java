/*
 * Adds Solr boost clauses for a list of weighted document ids to a query request, either as
 * repeated boost or bq parameters or as chained local-parameter prefixes on q. addBoostsToRequest
 * can rescale the weights into a target range, then for each id calls the weighted or unweighted
 * addBoostToRequest to build the clause and buildQuery to accumulate a prefix referencing it.
 * Generated parameter names combine the instance's random prefix with the value's list index, and
 * the finished prefix goes in front of the original q.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.common.recommendation.CompareDocumentResult;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.pipeline.query.Request;
import com.ixsadex.apollo.pipeline.query.config.AdvancedBoostStageConfig;
import com.ixsadex.apollo.solr.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryBooster {

    private static final Logger log = LoggerFactory.getLogger(QueryBooster.class);
    /**
     * Chosen once per instance, so every call on the same instance reuses it; it keeps generated
     * parameter names apart from ordinary request parameters.
     */
    private final String randomPrefix = "bp_" + Integer.toHexString(ThreadLocalRandom.current().nextInt()) + "_";

    public void addBoostsToRequest(Request request, String boostMethod, String boostParam, String fieldName, AdvancedBoostStageConfig.ScaleRange scaleRange, List<DocumentResult> boostValues, boolean variableInterpolation) {
        if (boostValues == null || boostValues.isEmpty()) {
            log.debug("Nothing to boost, returning");
            return;
        }

        StringBuilder query = new StringBuilder();

        Double min = null, max = null;

        // Sorting a copy leaves the caller's list in its order; without a scale range min and max
        // are never used, so no sort is needed.
        if (scaleRange != null) {
            boostValues = new ArrayList<>(boostValues);
            boostValues.sort(new CompareDocumentResult());
        }

        // The first and last weights serve as max and min; a null at either end leaves that bound
        // unset, which turns scaling off for every value.
        if (boostValues.get(0).getWeight() != null) {
            max = boostValues.get(0).getWeight();
        }

        if (boostValues.get(boostValues.size() - 1).getWeight() != null) {
            min = boostValues.get(boostValues.size() - 1).getWeight();
        }

        for (DocumentResult docResult : boostValues) {
            // The position pairs each value's generated parameter with its reference in q.
            int index = boostValues.indexOf(docResult);

            if (docResult.getDocId() == null) {
                log.warn("null boostValue");
                continue;
            }

            Double docWeight = docResult.getWeight();
            if (docWeight == null || Double.isInfinite(docWeight) || Double.isNaN(docWeight)) {
                addBoostToRequest(request, docResult.getDocId(), boostMethod, fieldName, boostParam, index, randomPrefix, variableInterpolation);
            } else {
                double weight = docWeight;
                if(min != null && max != null && scaleRange != null) {
                    weight = scaleWeight(weight, min, max, scaleRange);
                }
                // Scaling can itself produce NaN or infinity, which falls back to the unweighted
                // clause just like a missing weight.
                if(Double.isInfinite(weight) || Double.isNaN(weight)){
                    addBoostToRequest(request, docResult.getDocId(), boostMethod, fieldName, boostParam, index, randomPrefix, variableInterpolation);
                } else {
                    addBoostToRequest(request, docResult.getDocId(), weight, boostMethod, fieldName, boostParam, index, randomPrefix, variableInterpolation);
                }
            }
            query = buildQuery(query, boostMethod, boostParam, index, randomPrefix);

        }

        // Only query-parser mode has appended references in front of q; in other modes the builder
        // is empty, q is re-put unchanged, and the boosts travel as boost or bq params that need
        // edismax when no defType was given.
        if (boostMethod.equals("query-parser")) {
            query.append(request.getFirstParam("q"));
            request.putSingleParam("q", query.toString());
        } else {

            if (!request.hasParam("defType") ) {
                if ( boostParam.equals("boost") ) {
                    request.putSingleParam("defType", "edismax");
                } else if ( boostParam.equals("bq") ) {
                    request.putSingleParam("defType", "edismax");
                }
            }
            query.append(request.getFirstParam("q"));
            request.putSingleParam("q", query.toString());
        }

    }

    /**
     * In query-parser mode appends one local-params prefix pointing at the value's generated
     * parameter; two boost values give {!boost b=$<prefix>bbq0}{!boost b=$<prefix>bbq1} ahead of
     * q, each prefix taking the rest of the string as its query.
     */
    public StringBuilder buildQuery(StringBuilder query, String qParser, String boostParam, int index, String randomPrefix) {
        if (qParser.equals("query-parser")) {
            if (boostParam.equals("bq")) {
                query.append(String.format("{!edismax bq=$%s}", randomPrefix + "bqq" + index));
            } else if (boostParam.equals("boost")) {
                query.append(String.format("{!boost b=$%s}", randomPrefix + "bbq" + index));
            }
        }
        return query;
    }

    /**
     * qParam picks the mode, query-param or query-parser; any other mode or boostParam adds
     * nothing. With variable interpolation the id goes into its own parameter and is referenced as
     * $name, otherwise it is escaped and inlined. Rounding turns 0.123456 into 0.1235.
     */
    private static void addBoostToRequest(Request request, String boostValue, double boostWeight, String qParam, String fieldName, String boostParam, int index, String randomPrefix, boolean variableInterpolation) {
        // normalize the boost weight to 4 decimals
        boostWeight = new BigDecimal(boostWeight).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue();

        if (boostParam.equals("boost")) {
            String boostQValue;
            if(variableInterpolation) {
                // map yields 1 where the field query scores 0 and the weight elsewhere, so
                // non-matching documents are unchanged and matching ones are multiplied by the
                // weight.
                boostQValue = String.format("map(query({!field f='%s' v=$%s}), 0, 0, 1, %s)", fieldName, randomPrefix + index, boostWeight);
                request.addParam(randomPrefix + index, boostValue);
            } else {
                boostValue = Utils.escapeLocalParamChars(boostValue);
                boostQValue = String.format("map(query({!field f='%s' v='%s'}), 0, 0, 1, %s)", fieldName, boostValue, boostWeight);
            }
            if ( qParam.equals("query-param") ) {
                request.addParam(boostParam, boostQValue);
            } else if ( qParam.equals("query-parser") ) {
                request.addParam(randomPrefix + "bbq" + index, boostQValue);
            }
        } else if (boostParam.equals("bq")) {
            String boostQValue;
            if(variableInterpolation) {
                // ^= gives matching documents the weight as a constant score; uf is added on each
                // weighted bq call, so it repeats once per value.
                boostQValue = String.format("({!field f='%s' v=$%s})^=%s", fieldName, randomPrefix + index, boostWeight);
                request.addParam("uf", "_query_ *");
                request.addParam(randomPrefix + index, boostValue);
            } else {
                boostValue = Utils.escapeLocalParamChars(boostValue);
                boostQValue = String.format("({!field f='%s' v='%s'})^=%s", fieldName , boostValue, boostWeight);
                request.addParam("uf", "_query_ *");
            }
            if ( qParam.equals("query-param") ) {
                request.addParam(boostParam, boostQValue);
            } else if ( qParam.equals("query-parser") ) {
                request.addParam(randomPrefix + "bqq" + index, boostQValue);
            }
        }
    }

    /**
     * map without a default keeps the query score for matching documents and gives 1 otherwise. In
     * query-parser mode the named parameter is replaced rather than appended.
     */
    private static void addBoostToRequest(Request request, String boostValue, String qParam, String fieldName, String boostParam, int index, String randomParamName, boolean variableInterpolation) {
        if (boostParam.equals("boost")) {
            String boostQValue;
            if(variableInterpolation) {
                boostQValue = String.format("map(query({!field f='%s' v=$%s}), 0, 0, 1)", fieldName, randomParamName + index);
                request.addParam(randomParamName + index, boostValue);
            } else {
                boostValue = Utils.escapeLocalParamChars(boostValue);
                boostQValue = String.format("map(query({!field f='%s' v='%s'}), 0, 0, 1)", fieldName, boostValue);
            }
            if (qParam.equals("query-param")) {
                request.addParam(boostParam, boostQValue);
            } else if (qParam.equals("query-parser")) {
                request.putSingleParam(randomParamName + "bbq" + index, boostQValue);
            }
        } else if (boostParam.equals("bq")) {
            // Without a weight, bq is a plain field query clause and variable interpolation is
            // not used.
            boostValue = Utils.escapeLocalParamChars(boostValue);
            String boostQValue = String.format("{!field f='%s' v='%s'}", fieldName, boostValue);
            if (qParam.equals("query-param")) {
                request.addParam(boostParam, boostQValue);
            } else if (qParam.equals("query-parser")) {
                request.putSingleParam(randomParamName + "bqq" + index, boostQValue);
            }
        }
    }

    /**
     * Linear map of min..max onto scaleMin..scaleMax: with min 2, max 10, range 0 to 1 and value 6
     * the result is 1 × 4 / 8 + 0 = 0.5. Equal bounds return scaleMin instead of dividing by zero.
     */
    public static double scaleWeight(double value, double min, double max, AdvancedBoostStageConfig.ScaleRange scaleRange) {
        if(max == min) {
            return scaleRange.getScaleMin();
        }
        return (scaleRange.getScaleMax() - scaleRange.getScaleMin()) * (value - min) / (max - min) + scaleRange.getScaleMin();
    }
}
