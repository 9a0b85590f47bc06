/*
 * Base for index stages that pull strings out of field values by rule and write them back into a
 * copy of the document. process matches each rule's source patterns against every field name plus
 * "id", passes each matching value to the subclass's processForEachField, and collects the results
 * as Extracted entries keyed by target field. If anything was extracted, it first emits an
 * "extracted" DocumentsEvent that holds only the new values under the document id. It then returns
 * the copy with those values added, clearing the target first where a rule's write mode is
 * OVERWRITE.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.DocumentsEvent;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionRule;
import com.ixsadex.apollo.pipeline.index.config.extract.ExtractionStageConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class ExtractionStage<R extends ExtractionRule, SC extends ExtractionStageConfig<R>> extends SimpleIndexStage<SC> {

  protected ExtractionStage(final StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Bundles the field being processed with its document and pipeline context for
   * processForEachField.
   */
  protected static class ExtractionContext {
    final PipelineField field;
    final PipelineDocument doc;
    final Context context;

    ExtractionContext(PipelineField field, PipelineDocument doc, Context context) {
      this.field = field;
      this.doc = doc;
      this.context = context;
    }
  }

  /**
   * One rule's output for one field: the target name, how to write it, and the extracted strings.
   */
  private static class Extracted {
    public final String target;
    public final ExtractionRule.WriteMode operation;
    public final List<String> values;

    public Extracted(String target, ExtractionRule.WriteMode operation, List<String> values) {
      this.target = target;
      this.operation = operation;
      this.values = values;
    }

    @Override
    public String toString() {
      return "Extracted [target=" + target + ", operation=" + operation + ", values=" + values + "]";
    }
  }

  /**
   * Returns the strings extracted from one field value under one rule.
   */
  protected abstract List<String> processForEachField(final ExtractionContext context, R rule);

  @Override
  public PipelineDocument process(final PipelineDocument document, final Context context) {
    List<Extracted> extracted = new ArrayList<>();
    Map<String, List<String>> processedTargetFieldCache = new HashMap<>();

    Set<String> fieldNames = new HashSet<>(document.getAllFieldNames());
    // Added so that rules whose source pattern matches "id" are tried against it as well.
    fieldNames.add("id");

    for (String name : fieldNames) {
      for (R rule : getConfiguration().getRules()) {
        for (Pattern src : rule.getSource()) {
          // matches() requires the pattern to cover the whole field name, so a source pattern
          // "body" does not match a field named "bodyText".
          if (src.matcher(name).matches()) {
            String targetFieldName = rule.getTarget();
            if (targetFieldName == null || targetFieldName.isEmpty()) {
              targetFieldName = name;
            }
            // The cache is keyed by target name. If an earlier rule already wrote to this
            // field's name, that output list is processed instead, one value at a time, and the
            // results make one output, so rules chain.
            if (processedTargetFieldCache.containsKey(name)) {
              List<String> processedList = new ArrayList<>();
              for (String value : processedTargetFieldCache.get(name)) {
                processedList.addAll(processForEachField(new ExtractionContext(new PipelineField(name, value), document, context), rule));
              }
              processedTargetFieldCache.put(targetFieldName, processedList);
              extracted.add(new Extracted(targetFieldName, rule.getWriteMode(), processedList));
              continue;
            }
            // Each value of the field produces its own Extracted entry, and each put replaces the
            // cached list, so for a field with two values the cache keeps only the second value's
            // results for later chaining.
            for (PipelineField field : document.getFields(name)) {
              List<String> processedList = processForEachField(new ExtractionContext(field, document, context), rule);
              processedTargetFieldCache.put(targetFieldName, processedList);
              extracted.add(new Extracted(targetFieldName, rule.getWriteMode(), processedList));
            }
          }
        }
      }
    }

    if (!extracted.isEmpty()) {
      PipelineDocument extractedDoc = new PipelineDocument(document.getId());

      for (Extracted item : extracted) {
        extractedDoc.addFields(item.target, item.values);
      }

      DocumentsEvent de = new DocumentsEvent(this, context, "extracted");
      de.write(extractedDoc);
      context.getStageCallback().onStageEvent(de);
    }

    PipelineDocument res = new PipelineDocument(document);
    // Entries apply in the order they were collected, so with OVERWRITE a later entry for a target
    // removes what earlier entries added there.
    for (Extracted item : extracted) {
      if (item.operation == ExtractionRule.WriteMode.OVERWRITE) {
        res.removeFields(item.target);
      }
      res.addFields(item.target, item.values);
      res.setHints(item.target, PipelineHints.getHints(item.values));
    }

    return res;
  }
}
