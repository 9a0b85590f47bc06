/*
 * Swaps two result documents identified by their 1-based absolute positions in the full result
 * set. process renders the configured position template and checks that it holds exactly two
 * positive integers. When a response is present, it passes the document list to swap and writes
 * the result back. swap finds the list indexes of the two positions, tags each moved document with
 * the position it came from, and exchanges them.
 */
package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.responses.ResponsePairwiseSwapQueryStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage to do pairwise swap of two given items on result documents. It uses 1-based positions,
 * given as two comma-separated integers.
 */
@AutoDiscover(type="response-pairwise-swap")
public class ResponsePairwiseSwapQueryStage extends QueryStage<ResponsePairwiseSwapQueryStageConfig> {

  private static Logger log = LoggerFactory.getLogger(ResponsePairwiseSwapQueryStage.class);

  /**
   * Field added to each swapped document, holding its 1-based position before the swap.
   */
  public static final String FUSION_ORIGINAL_POSITION = "fusion_original_position";

  @Inject
  public ResponsePairwiseSwapQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public void init() {

  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

    String positionsToSwap = renderTemplate(getConfiguration().getPositionsToSwap(), message, context);

    // Validation runs even when there is no response, on every request. A setting such as "3" or
    // "0,2" throws IllegalArgumentException, and a non-numeric part throws NumberFormatException.
    String[] split = positionsToSwap.split(",");
    String error = "positionToSwap must be two integers separated by comma";
    Preconditions.checkArgument(split.length == 2, error);
    int swapLeft = Integer.parseInt(split[0].trim());
    Preconditions.checkArgument(swapLeft > 0, error);
    int swapRight = Integer.parseInt(split[1].trim());
    Preconditions.checkArgument(swapRight > 0, error);

    if (message.response.isPresent()) {
      AbstractResponse innerResponse = message.response.get().getInnerResponse();

      List<ResponseDocument> swappedDocuments = swap(innerResponse.getDocuments(), swapLeft, swapRight);

      innerResponse.updateDocuments(swappedDocuments);

    }

    return message;
  }

  public List<ResponseDocument> swap(List<ResponseDocument> documents, int swapLeft, int swapRight) {
    int leftListIndex = -1;
    int rightListIndex = -1;
    for (int i = 0; i < documents.size(); i++) {
      ResponseDocument doc = documents.get(i);
      // Matching uses absolute positions rather than list indexes. On a page whose documents have
      // zero-based positions 10 and 11, the setting "11,12" refers to its first two documents.
      long pos = doc.getAbsolutePosition() + 1; // Pos is zero based, make it 1-based to match the given expectation

      // Because of the else-if, equal left and right positions never set rightListIndex, so the
      // list is returned unchanged.
      if (pos == swapLeft) {
        leftListIndex = i;
      } else if (pos == swapRight) {
        rightListIndex = i;
      }
    }

    // If either position is not on this page, nothing is swapped or tagged.
    if (leftListIndex == -1 || rightListIndex == -1) {
      return documents;
    }

    ResponseDocument left = documents.get(leftListIndex);
    ResponseDocument right = documents.get(rightListIndex);

    // For "2,5", the document from position 2 gets the original-position value 2 and moves to the
    // index that held position 5.
    left.putField(FUSION_ORIGINAL_POSITION, swapLeft);
    right.putField(FUSION_ORIGINAL_POSITION, swapRight);
    documents.set(leftListIndex, right);
    documents.set(rightListIndex, left);

    return documents;
  }

}
