/*
 * Backslash-escapes Lucene query-syntax characters in one configured request parameter, so the
 * text is read as literal terms rather than as operators. Blank values and the match-all query are
 * left untouched.
 */
package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.qna.QueryEscapingQueryStageConfig;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParserBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple stage for escaping input text according to Lucene's query parser.
 */
@AutoDiscover(type="query-escaping-query-stage")
public class QueryEscapingQueryStage extends QueryStage<QueryEscapingQueryStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(QueryEscapingQueryStage.class);

  @Inject
  public QueryEscapingQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Escape the given parameter
   */
  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    // Only the first value of the parameter is read, and putSingleParam below replaces all of its
    // values with the single escaped one.
    String paramName = getConfiguration().getInputParam();
    String value = message.request.getFirstParam(paramName);
    // The trimmed comparison keeps a padded match-all query such as " *:* " working. Escaping it
    // would turn it into the literal text \*\:\* instead.
    if (StringUtils.isNotBlank(value) && !value.trim().equals("*:*")) {
      // escape the value
      String escaped = QueryParserBase.escape(value);
      message.request.putSingleParam(paramName, escaped);
    }
    return message;
  }
}
