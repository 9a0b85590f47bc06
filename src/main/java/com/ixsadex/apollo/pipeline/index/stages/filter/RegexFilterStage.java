/*
 * Builds a new document that keeps only the fields that pass the configured regex rules. Fields
 * are processed name by name, and each field value is tested against the rules whose source field
 * matches that name, ignoring case. Unless filtering of reserved fields is allowed, reserved
 * fields are copied first without any test and are then left out of the loop.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.RegexFilterRule;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.RegexFilterConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

import javax.inject.Inject;

/**
 * A Stage that filters document fields based on regex pattern match/not match
 *
 */
@AutoDiscover(type = "regex-filter")
public class RegexFilterStage extends SimpleIndexStage<RegexFilterConfig> {

    @Inject
    public RegexFilterStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    /**
     * Removes fields whose values match an exclusive rule or fail to match a non-exclusive rule for the field name
     *
     * @param document that will be transformed based on the configuration
     * @return transformed document fields
     */
    @Override
    public PipelineDocument process(PipelineDocument document, Context context) {

        // The size of the reserved field list is only a capacity hint. The list stays empty when
        // reserved fields may be filtered.
        List<PipelineField> initialFields = new ArrayList<>(document.getReservedFieldNames().size());
        if (!getConfiguration().isReservedFieldsFilteringAllowed()) {
            for (String fieldName : document.getReservedFieldNames()) {
                initialFields.addAll(document.getFields(fieldName));
            }
        }

        PipelineDocument tempDocument = new PipelineDocument(document.getId(), initialFields,
                document.getMetadata(), document.getCommands(), document.getHints());

        // When reserved fields may be filtered, every name goes through the rules. Otherwise only
        // names without a reserved prefix are tested, which keeps the reserved fields copied above
        // from being added twice.
        Set<String> fieldNames = getConfiguration().isReservedFieldsFilteringAllowed() ?
                document.getAllFieldNames() : document.getFilteredFieldNames(PipelineDocument.ALL_RESERVED_PREFIXES);
        for (String name : fieldNames) {
            for (PipelineField field : document.getFields(name)) {

                boolean removeField = false;
                for (RegexFilterRule rule : getConfiguration().getFilters()) {
                    if (!rule.getSourceField().equalsIgnoreCase(name)) {
                        continue;
                    }

                    // Null values are never tested and therefore are always kept.
                    if (field.getValue() == null) {
                        continue;
                    }
                    // The value is tested with String.valueOf and a full match, so non-string
                    // values are compared by their text.
                    Matcher matcher = rule.getPattern().matcher(String.valueOf(field.getValue()));
                    boolean matches = matcher.matches();
                    // An exclusive rule removes the field when the value fully matches, and a
                    // non-exclusive rule removes it when the value fails to match. A rule that
                    // keeps the field moves on to the next rule. For example, an exclusive "\d+"
                    // removes "123", and a non-exclusive "\d+" removes "12a".
                    if (matches) {
                        if (!rule.isExclusive()) continue;
                        removeField = true;
                    } else {
                        if (rule.isExclusive()) continue;
                        removeField = true;
                    }

                    // Only a rule that removes the field reaches this point, so one failing rule
                    // is enough to remove it, whatever later rules say.
                    break;
                }
                // Add the field to the transformed document
                if (removeField) {
                    // A removed field is not copied to the new document; removeAllHints is called
                    // for its name instead.
                    tempDocument.removeAllHints(name);
                } else {
                    tempDocument.addField(field);
                }

            }
        }
        return tempDocument;
    }

}
