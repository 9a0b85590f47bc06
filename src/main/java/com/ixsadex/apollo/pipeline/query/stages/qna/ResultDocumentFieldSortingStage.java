package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.qna.ResultDocumentFieldSortingStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sort response documents by a named numeric field.
 *
 * Supports sorting by a single field value in a specified ASC | DESC direction
 * OR
 * Supports sorting a weighted linear combination of numeric fields.
 * Must specify in the sort field a list of field_name:weight,field_name2:weight2,...
 *
 */
@AutoDiscover(type="result-doc-field-sorting")
public class ResultDocumentFieldSortingStage extends QueryStage<ResultDocumentFieldSortingStageConfig> {

  private static final Logger log = LoggerFactory.getLogger(ResultDocumentFieldSortingStage.class);
  private LicenseManager licenseManager;
  private Comparator<ResponseDocument> docComparator;
  protected String sortField;
  protected String sortOrder;
  protected Boolean failOnError;

  @Inject
  public ResultDocumentFieldSortingStage(@Assisted StageAssistFactoryParams params, LicenseManager licenseManager) {
    super(params);
    this.licenseManager = licenseManager;
  }

  @Override
  public void init() {
    // these never change
    sortField = getConfiguration().getSortField();
    sortOrder = getConfiguration().getSortOrder();
    failOnError = Boolean.TRUE.equals(getConfiguration().getFailOnError());

    // if sort field contains one or more weighted numeric fields
    if (sortField.contains(":")) {

      // weighted linear combination of multiple numeric fields
      Map<String,Double> linearModel = new HashMap<>();
      for (String keyAndValue : sortField.split(",")) {
        String[] kvparts = keyAndValue.split(":");
        linearModel.put(kvparts[0], Double.valueOf(kvparts[1]));
      }

      // computes dot product of request doc by the given model
      Function<ResponseDocument,Double> scorer = (m) -> {
        double score = 0.0;
        for (String key : linearModel.keySet())
          score += linearModel.get(key) * ((Number)m.getFieldOrDefault(key, 0.0)).doubleValue();

        m.putField("final_score", score);

        return score;
      };

      docComparator = (a,b) -> {
        double aScore = scorer.apply(a);
        double bScore = scorer.apply(b);
        if (aScore == bScore)
          return 0;
        else
          return (aScore > bScore) ? 1 : -1;
      };

    } else {
      docComparator = Comparator.comparing(m -> ((Number)m.getFieldOrDefault(sortField, 0.0)).doubleValue());
    }

    if (sortOrder.equalsIgnoreCase("desc"))
      docComparator = docComparator.reversed();
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    if (!licenseManager.isCapable("fusion.ai.qa")) {
      throw new UnsupportedOperationException("Required licensed capability not found: fusion.ai.qa");
    }

    try {
      if (message.response.isPresent()) {
        AbstractResponse rsp = message.response.get().getInnerResponse();
        List<ResponseDocument> docs = rsp.getDocuments();
        if (!docs.isEmpty())
          docs.sort(docComparator);

        rsp.updateDocuments(docs);
      }
    } catch (Exception exc) {
      log.error("Failed to sort results for query {} due to: {}", message.request.getParams(), String.valueOf(exc));
      if (failOnError)
        throw exc;
    }

    // always returning the input message for this stage because it does not modify the request
    return message;
  }
}
