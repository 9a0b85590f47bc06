package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.google.common.collect.Lists;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.Response;
import com.ixsadex.apollo.pipeline.query.config.responses.ResponseShuffleQueryStageConfig;
import com.ixsadex.apollo.solr.response.AbstractResponse;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage to shuffle the first N documents, where N is a parameter.
 * The result includes all documents, it simply shuffles the first N winners.
 * Each shuffled document gets its original 1-based position in the
 * fusion_original_position field.
 */
@AutoDiscover(type="response-shuffle")
public class ResponseShuffleQueryStage extends QueryStage<ResponseShuffleQueryStageConfig> {

  private static Logger log = LoggerFactory.getLogger(ResponseShuffleQueryStage.class);

  /**
   * Holds each shuffled document's 1-based position from before the shuffle.
   */
  public static final String FUSION_ORIGINAL_POSITION = "fusion_original_position";

  private Random r = new Random();

  @Inject
  public ResponseShuffleQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public void init() {

  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

    String topN = renderTemplate(getConfiguration().getShuffleTopN(), message, context);

    if (message.response.isPresent()) {
      AbstractResponse innerResponse = message.response.get().getInnerResponse();

      // A topN that is not an integer throws NumberFormatException here.
      List<ResponseDocument> shuffledDocuments = shuffle(innerResponse.getDocuments(), Integer.parseInt(topN));

      innerResponse.updateDocuments(shuffledDocuments);
    }

    return message;
  }

  private List<ResponseDocument> shuffle(List<ResponseDocument> documents, int topN) {
    if (documents.isEmpty()) {
      return documents;
    }
    // The first document is not at absolute position 0, so this is a later page. Only the first
    // page gets shuffled.
    if (documents.get(0).getAbsolutePosition() != 0) {
      // This appears to be paging - so we cannot accurately select Top N documents since the absolute positions are not found in response.
      return documents;
    }

    // Caps the count at the list size. With topN 10 and 4 documents, all 4 are shuffled.
    int numToShuffle = Math.min(topN, documents.size());
    List<Integer> positions = IntStream.range(0, numToShuffle).boxed().collect(Collectors.toList());
    Collections.shuffle(positions, r);

    List<ResponseDocument> shuffledDocs = Lists.newArrayList();

    for (Integer position : positions) {
      ResponseDocument doc = documents.get(position);
      // position is a 0-based index. With 5 documents and topN 3, a shuffle of [2,0,1] puts
      // documents 2,0,1 first, tagged 3,1,2, followed by 3 and 4 unchanged.
      doc.putField(FUSION_ORIGINAL_POSITION, position + 1);
      shuffledDocs.add(doc);
    }
    // Starting at topN, not numToShuffle, adds nothing when topN is at least the list size.
    for (int i = topN; i < documents.size(); i++) {
      shuffledDocs.add(documents.get(i));
    }
    return shuffledDocs;
  }

  /**
   * Replacing the Random with a seeded one makes the shuffle order repeatable.
   */
  void setRandom(Random r) {
    this.r = r;
  }
}
