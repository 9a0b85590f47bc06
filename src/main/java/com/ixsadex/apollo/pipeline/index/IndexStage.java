/*
 * Base for index stages that work on pipeline documents. It offers template rendering for one
 * string or a list, with keys passed through escapeKey. It also supplies the condition-script
 * plumbing: a function wrapper whose placeholder takes the condition snippet, and an argument
 * array that matches the wrapper's two parameters.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractProcessor;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.util.IndexStageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class IndexStage<C extends StageConfig> extends AbstractProcessor<PipelineDocument, C> {

  protected IndexStage(StageAssistFactoryParams params) {
    super(params);
  }

  protected String renderTemplate(String templateStr, PipelineDocument pipelineDocument, Context context) {
    return IndexStageUtil.renderTemplate(templateStr, pipelineDocument, context, key -> escapeKey(key));
  }

  /**
   * Null or empty input returns the shared immutable empty list. Otherwise the result is a new
   * list, in input order, with one rendered string per template; for example, two templates give
   * two results.
   */
  protected List<String> renderTemplate(List<String> templateStrs, PipelineDocument pipelineDocument, Context context) {
    List<String> results = Collections.emptyList();
    if (templateStrs != null && !templateStrs.isEmpty()) {
      results = new ArrayList<>(templateStrs.size());
      for (String str : templateStrs) {
        results.add(renderTemplate(str, pipelineDocument, context));
      }
    }
    return results;
  }

  @Override
  public Class<PipelineDocument> getMessageClass() {
    return PipelineDocument.class;
  }

  /**
   * The %s slot follows return, so the inserted condition snippet must be a single expression
   * whose value becomes the result.
   */
  private static final String SCRIPT_FUNC_WRAPPER_TEMPLATE = "function(doc, ctx) { "
      + " var params = ctx; // back-compat name\n"
      + " var _context = ctx; // back-compat name\n"
      + " // wrapped snippet starts here:\n"
      + " return %s\n"
      + "}";

  @Override
  protected String getConditionScriptFuncWrapper() {
    return SCRIPT_FUNC_WRAPPER_TEMPLATE;
  }

  @Override
  protected Object[] getConditionScriptFuncArguments(PipelineDocument message, Context context) {
    // Order must match the wrapper's parameters: the document binds to doc and the context to ctx.
    return new Object[]{message, context};
  }

}
