/*
 * Applies the configured field-mapping rules to one document in place and returns the same
 * document. mappingProcess runs the rules in order. Each match goes to modify, which sets, adds,
 * copies, moves or deletes fields. A shared set of mapped names collects every touched name. The
 * optional unmapped rule then handles the starting names left out of that set, and every name in
 * the set is finalized with hints.
 */
package com.ixsadex.apollo.pipeline.index.stages.util;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.common.pipeline.PipelineHints;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.index.config.transform.CompiledFieldMappingRule;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.util.function.TriFunction;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FieldMappingStageProcessor {

  private static final Logger LOG = LoggerFactory.getLogger(FieldMappingStageProcessor.class);

  public PipelineDocument mappingProcess(PipelineDocument document, Context context, FieldMappingConfig fieldMappingConfig, TriFunction<String, PipelineDocument, Context, String> templateRenderer) {
    Set<String> mappedFields = new HashSet<>();
    // Snapshot of names taken before any rule runs, so the unmapped rule later sees the starting
    // fields even if rules renamed or removed them; names with reserved prefixes are left out
    // unless reserved mapping is allowed.
    Set<String> originalFieldNames = fieldMappingConfig.isReservedFieldsMappingAllowed() ? document.getAllFieldNames():document.getFilteredFieldNames(PipelineDocument.ALL_RESERVED_PREFIXES);
    String[] originalNames = originalFieldNames.toArray(new String[originalFieldNames.size()]);
    // Sorting fixes the order in which the unmapped rule visits names.
    Arrays.sort(originalNames);
    for(FieldMappingRule mappingRule : fieldMappingConfig.getMappings()) {
      CompiledFieldMappingRule rule = mappingRule.getCompiled();
      if (rule == null) {
        continue;
      }
      // literal source names are handled directly, without scanning the document's fields
      if (!rule.regexSource) {
        // Only KEEP, SET and ADD continue the outer loop here; a literal COPY, MOVE or DELETE
        // leaves the switch and reaches the name scan below, where rule.matches decides.
        switch (rule.op) {
          case KEEP:
            // KEEP changes nothing; recording the name only shields it from the unmapped rule.
            mappedFields.add(rule.source);
            continue;
          case SET:
            document.setField(rule.source, templateRenderer.apply(rule.target,document,context), "creator", "field-mapping");
            mappedFields.add(rule.source);
            continue;
          case ADD:
            document.addFieldIfDifferent(rule.source, templateRenderer.apply(rule.target,document,context), "creator", "field-mapping");
            mappedFields.add(rule.source);
            continue;
        }
      }
      // Names are re-read for each rule, so a rule sees fields created or removed by earlier
      // rules.
      Set<String> fieldNames = new HashSet<>(fieldMappingConfig.isReservedFieldsMappingAllowed()?document.getAllFieldNames():document.getFieldNames());
      if (fieldMappingConfig.isReservedFieldsMappingAllowed()) {
        fieldNames.add("id");
      }
      String[] names = fieldNames.toArray(new String[fieldNames.size()]);
      Arrays.sort(names);
      for(String name : names) {
        if (rule.matches(name)) {
          // The name is recorded before modify runs, so even a deleted field counts as mapped and
          // the unmapped rule skips it.
          mappedFields.add(name);
          modify(name, rule, document, context, mappedFields, templateRenderer);
        }
      }
    }
    if (fieldMappingConfig.getUnmapped() != null && fieldMappingConfig.getUnmapped().getCompiled() != null) {
      CompiledFieldMappingRule rule = fieldMappingConfig.getUnmapped().getCompiled();
      for(String name : originalNames) {
        if (!mappedFields.contains(name)) {
          modify(name, rule, document, context, mappedFields, templateRenderer);
        }
      }
    }
    
    // Every recorded name, including targets of COPY and MOVE, gets any hints derived from its
    // values plus name_finalized.
    for(String fieldName : mappedFields) {
      List<Object> values = document.getFieldValues(fieldName);
      Set<String> hints = PipelineHints.getHints(values);
      if (!hints.isEmpty()) {
        document.setHints(fieldName, hints);
      }
      document.addHint(fieldName, "name_finalized");
    }
    return document;
  }

  private void modify(String source, CompiledFieldMappingRule rule, PipelineDocument doc, Context context, Set<String> mappedFields, TriFunction<String, PipelineDocument, Context, String> templateRenderer) {
    // The resolved target is used only by COPY and MOVE; SET and ADD instead render rule.target as
    // a template against the document, and KEEP has no case here, so it leaves the field as it is.
    String target = rule.getResolvedTarget(source);
    switch(rule.op) {
      case SET:
        doc.setField(source, templateRenderer.apply(rule.target,doc,context), "creator", "field-mapping");
        break;
      case ADD:
        doc.addFieldIfDifferent(source, templateRenderer.apply(rule.target,doc,context), "creator", "field-mapping");
        break;
      case COPY:
        // Copying or moving a field onto its own name is skipped, so the source is not duplicated
        // or removed.
        if (!source.equals(target)) {
          for (PipelineField field : doc.getFields(source)) {
            doc.addFieldIfDifferent(new PipelineField(target, field.getValue(), field.getMetadata(), field.getAnnotations()));
          }
          mappedFields.add(target);
        }
        break;
      case MOVE:
        if (!source.equals(target)) {
          for(PipelineField field : doc.getFields(source)) {
            // Each field object is renamed and re-added under the target, keeping its value,
            // metadata and annotations; only then are the source fields removed.
            field.setName(target);
            doc.addFieldIfDifferent(field);
            mappedFields.add(target);
          }
          doc.removeFields(source);
        }
        break;
      case DELETE:
        doc.removeFields(source);
        break;
    }
  }
}
