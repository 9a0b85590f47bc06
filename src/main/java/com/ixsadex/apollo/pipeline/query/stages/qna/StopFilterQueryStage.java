/*
 * Removes configured stop words from one request parameter, case-insensitively and only as whole
 * words, then collapses the whitespace left behind. init builds the word regex from the
 * comma-separated config, and the constructor calls it so the pattern exists before process runs.
 */
package com.ixsadex.apollo.pipeline.query.stages.qna;

import com.google.common.base.Preconditions;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.qna.StopFilterQueryStageConfig;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type="stop-filter-query-stage")
public class StopFilterQueryStage extends QueryStage<StopFilterQueryStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(StopFilterQueryStage.class);

  private Pattern stopPattern;
  private Pattern normalizePattern;

  @Inject
  public StopFilterQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
    // Matches runs of two or more whitespace characters, which appear where words were removed.
    normalizePattern = Pattern.compile("\\s{2,}");
    init();
  }

  @Override
  public void init() {
    String stopWords = getConfiguration().getStopWords();
    // A blank stop-word list fails with IllegalArgumentException.
    Preconditions.checkArgument(StringUtils.isNotBlank(stopWords));

    // convert a csv into a pipe delimited of word characters
    String pipeDelimited =
        Arrays.asList(stopWords.split(",")).stream().
            map(word -> word.trim()).
            collect(Collectors.joining("|"));

    // Example: "the, a" gives \b(the|a)\b, so the a inside "cat" is kept because of the word
    // boundaries.
    String regex = "\\b("+pipeDelimited+")\\b";
    stopPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    String paramName = getConfiguration().getInputParam();
    String value = message.request.getFirstParam(paramName);

    // Blank or absent values are left as they are.
    if (StringUtils.isNotBlank(value))
      message.request.putSingleParam(paramName, filter(value));

    return message;
  }

  private String filter(String text) {
    // Example: with the,and,a as stop words, "The cat and a dog" becomes " cat   dog", then " cat
    // dog", and is trimmed to "cat dog".
    text = stopPattern.matcher(text).replaceAll("");
    text = normalizePattern.matcher(text).replaceAll(" ");
    return text.trim();
  }
}
