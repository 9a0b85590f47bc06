/*
 * Adds a computed number to every result document by evaluating a configured JEXL expression once
 * per document. The expression is compiled once in the constructor. process first gathers the
 * numeric field values of all documents and turns each field into max_, min_, avg_ and sum_
 * variables plus a document count. It then evaluates the expression with the document's own
 * numeric fields and those summary values as variables. The result is stored under the configured
 * result field name, and the document list is written back into the response while the request is
 * left unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.qna.MathExpressionQueryStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.Collections;
import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type="response-math-expression")
public class ResponseMathExpressionQueryStage extends QueryStage<MathExpressionQueryStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(ResponseMathExpressionQueryStage.class);
  /**
   * Shared by all instances. strict(false) lets undefined variables evaluate without error, and
   * silent mode is switched off only when debug logging is enabled. The math namespace exposes the
   * static methods of java.lang.Math, e.g. math:sqrt(x).
   */
  private static final JexlEngine JEXL_ENGINE =
      new JexlBuilder().cache(10).
      namespaces(Collections.singletonMap("math", Math.class)).
      strict(false).
      silent(!LOG.isDebugEnabled()).
      create();

  private final JexlExpression expression;
  private final LicenseManager licenseManager;

  @Inject
  public ResponseMathExpressionQueryStage(@Assisted StageAssistFactoryParams params,
                                              LicenseManager licenseManager) {
    super(params);
    this.licenseManager = licenseManager;

    // Compiled once per stage instance and reused for every document of every request.
    expression = JEXL_ENGINE.createExpression(getConfiguration().getExpression());
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    // Checked on every request, before the response is touched.
    if (!licenseManager.isCapable("fusion.ai.qa")) {
      throw new UnsupportedOperationException("Required licensed capability not found: fusion.ai.qa");
    }

    // With no response present, the message passes through unchanged.
    if (message.response.isPresent()) {
      AbstractResponse rsp = message.response.get().getInnerResponse();
      List<ResponseDocument> docs = rsp.getDocuments();

      // collect numeric fields
      Map<String,List<Number>> numericFields = Maps.newHashMap();
      for (ResponseDocument doc : docs) {
        Map<String,Object> fieldsAsMap = doc.getFieldsAsMap();
        fieldsAsMap.forEach((k,v) -> {
          // Only Number values count. A field holding text in some documents contributes just its
          // numeric occurrences.
          if (v instanceof Number) {
            // Values are collected per field name in document order, e.g. price 2 and 4 in two
            // documents gives price -> [2, 4].
            List<Number> list = numericFields.getOrDefault(k, Lists.newArrayList());
            list.add((Number)v);
            numericFields.put(k, list);
          }
        });
      }

      Map<String,Double> summaryVariables = Maps.newHashMap();
      // if the result set contains numeric fields, calculate some summary stats for use in the expression
      if (!numericFields.isEmpty()) {
        // calculate summary stats for each numeric field
        numericFields.forEach((fieldName, numbersList) -> {
          // Worked example: price [2, 4] yields max_price 4.0, min_price 2.0, avg_price 3.0 and
          // sum_price 6.0.
          DoubleSummaryStatistics stats = numbersList.stream().mapToDouble(Number::doubleValue).summaryStatistics();
          summaryVariables.put("max_"+fieldName, stats.getMax());
          summaryVariables.put("min_"+fieldName, stats.getMin());
          summaryVariables.put("avg_"+fieldName, stats.getAverage());
          summaryVariables.put("sum_"+fieldName, stats.getSum());
        });
      }
      // count is the number of documents in the response, including those with no numeric field,
      // and it is set even when no numeric fields exist.
      summaryVariables.put("count", (double)docs.size());

      for (ResponseDocument doc : docs) {
        // A fresh context per document keeps one document's values from leaking into the next. The
        // summary variables are added after the fields, so a document field named count or max_x
        // is shadowed by the summary value.
        Map<String,Object> mathContext = Maps.newHashMap();

        // add all numeric fields to the context, default to 0 if not present in the doc
        for (String fieldName : numericFields.keySet()) {
          // Every field seen as numeric in any document becomes a variable, so the expression can
          // refer to it for every document.
          mathContext.put(fieldName, getFieldValueAsNumber(doc, fieldName));
        }

        // put all the summary fields in the math context
        mathContext.putAll(summaryVariables);

        // formulate the context for the expression evaluation
        Object result = expression.evaluate(new MapContext(mathContext));

        // push result back to the doc
        doc.putField(getConfiguration().getResultFieldName(), ((Number) result).doubleValue());
      }

      // update the response
      rsp.updateDocuments(docs);
    }

    // always returning the input message for this stage because it does not modify the request
    return message;
  }

  /**
   * A missing field yields the 0.0 default. A present value that is not a Number fails the cast
   * and also yields 0.0.
   */
  private Number getFieldValueAsNumber(ResponseDocument doc, String fieldName) {
    try {
      return (Number) doc.getFieldOrDefault(fieldName, 0.0);
    } catch (Exception e) {
      return 0.0;
    }
  }
}
