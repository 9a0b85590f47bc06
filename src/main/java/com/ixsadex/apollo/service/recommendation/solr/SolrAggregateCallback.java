/*
 * Collects documents streamed from a Solr query and rolls them up by the value of a chosen field,
 * so many signal documents for one item become a single weighted result. Each document's weight
 * comes from an optional JEXL expression over its fields, or failing that from its weight field
 * plus one. Documents lacking a rollup value or a usable weight are dropped. Weights for the same
 * rollup value are summed or reduced to their maximum, depending on the strategy, and results keep
 * the order in which each value was first streamed.
 */
package com.ixsadex.apollo.service.recommendation.solr;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.recommendation.DocumentResult;
import com.ixsadex.apollo.common.recommendation.RecommenderQueryParams;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrAggregateCallback extends StreamingResponseCallback {
  private static final Logger LOG = LoggerFactory.getLogger(SolrAggregateCallback.class);

  /**
   * Keyed by the rollup field value converted to a string; insertion order is the order in which
   * each key was first seen.
   */
  private Map<Object, DocumentResult> aggregateDocs = new LinkedHashMap<>();
  private final String rollupField;
  private final String rollupWeightField;
  private final RecommenderQueryParams.RollupWeightStrategy rollupWeightStrategy;
  private final Optional<JexlExpression> maybeJexlExpression;

  /**
   * Uses the sum strategy and no expression, so weights always come from the weight field.
   */
  public SolrAggregateCallback (String rollupField, String rollupWeightField) {
    this(rollupField, rollupWeightField, null, Optional.<JexlExpression>absent());
  }

  public SolrAggregateCallback (String rollupField,
                                String rollupWeightField,
                                RecommenderQueryParams.RollupWeightStrategy rollupWeightStrategy,
                                Optional<JexlExpression> maybeJexlExpression) {
    this.rollupField = rollupField;
    this.rollupWeightField = rollupWeightField;
    this.rollupWeightStrategy = (rollupWeightStrategy != null) ? rollupWeightStrategy : RecommenderQueryParams.RollupWeightStrategy.sum;
    this.maybeJexlExpression = maybeJexlExpression;
  }

  @Override
  public void streamSolrDocument(SolrDocument doc) {
    Double weight = null;
    // The expression sees the document's field names as variables. A null or non-numeric result,
    // or any exception, leaves weight null so the weight field is used instead, and an expression
    // result is taken as is, without the increment.
    if (maybeJexlExpression.isPresent()) {
      try {
        Object result = maybeJexlExpression.get().evaluate(new MapContext(doc.getFieldValueMap()));
        if (LOG.isTraceEnabled()) {
          LOG.trace("Expression [{}] returned {} for doc: {}", maybeJexlExpression.get().getParsedText(), result, doc);
        }
        if (result != null && result instanceof Number) {
          weight = ((Number) result).doubleValue();
        }
        LOG.trace("New weight: {}",weight);
      } catch (Exception exc) {
        if (LOG.isTraceEnabled()) {
          LOG.trace("Evaluate expression "+maybeJexlExpression.get().getParsedText()+" failed for doc ["+doc+"] due to: "+exc);
        }
      }
    }

    // For example, a weight field of 2.5 or the string "2.5" gives 3.5, while a missing or
    // unparseable value leaves weight null and the document is skipped below.
    if (weight == null) {
      // no expression or evaluate failed ... fall back to the weight field and increment
      Object w = doc.getFieldValue(rollupWeightField);
      if (w != null) {
        if (w instanceof Number) {
          weight = ((Number) w).doubleValue();
        } else {
          try {
            weight = Double.parseDouble(String.valueOf(w));
          } catch (Exception e) {
            LOG.warn("-invalid weight "+w);
          };
        }
      }
      if (weight != null) {
        weight++; // increment by 1
      }
    }

    String docId = null;
    if (doc.containsKey(rollupField)) {
      docId = String.valueOf(doc.getFieldValue(rollupField));
    }

    if (docId != null && weight != null) {
      if (!aggregateDocs.containsKey(docId)) {
        DocumentResult docResult = new DocumentResult(docId,weight);
        aggregateDocs.put(docId, docResult);
      } else {
        DocumentResult value = aggregateDocs.get(docId);
        // With an existing weight of 3.0 and a new weight of 5.0, max keeps 5.0 while sum stores
        // 8.0.
        if (rollupWeightStrategy == RecommenderQueryParams.RollupWeightStrategy.max) {
          // use the max of the two weights
          Double currWeight = value.getWeight();
          if (weight > currWeight) {
            value.setWeight(weight);
          }
        } else {
          // summing the weight
          value.setWeight(weight + value.getWeight());
        }
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Could not find the fields '"+rollupWeightField+"' or '"+rollupField+"' in " +
            "the Solr document for 'itemsForQuery' recommendation: "+doc);
      }
    }

  }

  @Override
  public void streamDocListInfo(long numFound, long start, Float maxScore) {
    // no-op
  }

  /**
   * Returns the live map, not a copy, so it reflects every document streamed so far.
   */
  public Map<Object, DocumentResult> getResults() {
    return aggregateDocs;
  }

  public String getRollupField() {
    return rollupField;
  }

  public String getRollupWeightField() {
    return rollupWeightField;
  }

  public RecommenderQueryParams.RollupWeightStrategy getRollupWeightStrategy() {
    return rollupWeightStrategy;
  }
}
