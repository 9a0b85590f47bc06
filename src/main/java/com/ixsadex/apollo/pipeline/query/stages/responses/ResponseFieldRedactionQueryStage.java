package com.ixsadex.apollo.pipeline.query.stages.responses;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.RegexFilterRule;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.config.responses.ResponseFieldRedactionQueryStageConfig;
import com.ixsadex.apollo.solr.response.ResponseDocument;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.inject.Inject;

/**
 * Removes fields from result documents based on the specified filters
 */
@AutoDiscover(type="result-field-redaction")
public class ResponseFieldRedactionQueryStage extends AbstractResponsePerDocumentQueryStage<ResponseFieldRedactionQueryStageConfig> {

  /**
   * Holds a list with one map per processed document, in visiting order, so entries line up with
   * the documents.
   */
  public static final String CONTEXT_KEY_FIELDS_REMOVED = "fields_removed";

  @Inject
  public ResponseFieldRedactionQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  protected void processDocument(ResponseDocument doc, QueryRequestAndResponse message, Context context) {
    List<RegexFilterRule> filters = getConfiguration().getFilters();
    if (filters == null || filters.isEmpty()) {
      // With no filters nothing is appended to the context list for this document.
      return; // not an error, there might not be anything to redact
    }

    Map<String, String> fieldsRemoved = Maps.newHashMap();

    for (RegexFilterRule filter : filters) {
      // the field config may be a template, so render it before using it
      String fieldName = renderTemplate(filter.getSourceField(), message, context);
      // A missing field means the filter is skipped, not treated as a non-match.
      Object field = doc.getField(fieldName);
      if (field != null) {
        if (field instanceof Collection) {
          // multi-valued field
          for (Object val : ((Iterable<?>) field)) {
            if (checkMatch(doc, filter, val)) {
              doc.removeField(fieldName);
              // Keyed by pattern text, so two filters with the same pattern keep only the last
              // removed field name.
              fieldsRemoved.put(filter.getPattern().pattern(), fieldName);
              // if we've found one match in a multi-valued field then we can bail on that field
              break;
            }
          }
        } else {
          if (checkMatch(doc, filter, field)) {
            doc.removeField(fieldName);
            fieldsRemoved.put(filter.getPattern().pattern(), fieldName);
          }
        }
      }
    }

    List<Map<String, String>> matches = (List<Map<String, String>>) context.get(CONTEXT_KEY_FIELDS_REMOVED);
    if (matches == null) {
      matches = Lists.newArrayList();
      context.set(CONTEXT_KEY_FIELDS_REMOVED, matches);
    }
    if (!fieldsRemoved.isEmpty()) {
      matches.add(fieldsRemoved);
    } else {
      // An empty map is still appended so the list keeps one entry per document.
      matches.add(Collections.emptyMap());
    }
  }

  /**
   * True means the field should be removed. Exclusive filters remove on a match, and non-exclusive
   * filters remove when the value does not match.
   */
  private boolean checkMatch(ResponseDocument doc, RegexFilterRule filter, Object val) {
    Matcher matcher = filter.getPattern().matcher(String.valueOf(val));
    // Test to see if the value matches the pattern
    if (matcher.matches()) {
      // match, if it is exclusive then remove it
      if (filter.isExclusive()) {
        return true;
      }
    } else {
      // no match
      if (!filter.isExclusive()) {
        // not exclusive and no match, remove it
        return true;
      }
    }
    return false;
  }

  public Class<ResponseFieldRedactionQueryStageConfig> getStageConfigClass() {
    return ResponseFieldRedactionQueryStageConfig.class;
  }

}
