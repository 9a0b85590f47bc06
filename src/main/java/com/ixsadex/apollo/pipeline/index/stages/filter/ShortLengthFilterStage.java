/*
 * Builds a new document without the field values that are shorter than the minimum length set for
 * their field name. Each value is checked against every rule whose source field equals the name,
 * ignoring case. Kept fields are added to an empty document in the order of the names and then of
 * the fields under each name.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.ShortLengthFilterConfig;

import java.util.ArrayList;

import javax.inject.Inject;

@AutoDiscover(type = "short-filter")
public class ShortLengthFilterStage extends SimpleIndexStage<ShortLengthFilterConfig> {

    @Inject
    public ShortLengthFilterStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    /**
     * Removes fields whose values are shorter than the length configured for the field name
     *
     * @param document that will be transformed based on the configuration
     * @return transformed document fields
     */
    @Override
    public PipelineDocument process(PipelineDocument document, Context context) {

        // The copy starts with no fields but keeps the id, metadata, commands and hints, so only
        // fields that pass the rules are carried over.
        PipelineDocument tempDocument = new PipelineDocument(document.getId(), new ArrayList<>(), document.getMetadata(), document.getCommands(), document.getHints());
        for (String name : document.getAllFieldNames()) {
            for (PipelineField field : document.getFields(name)) {

                boolean removeField = false;
                for (ShortLengthFilterConfig.ShortLengthFilterRule rule : getConfiguration().getFilters()) {
                    if (!rule.getSourceField().equalsIgnoreCase(name)) {
                        continue;
                    }

                    // Null values skip the check and are kept.
                    if (field.getValue() == null) {
                        continue;
                    }
                    // The value is cast to String, so this rule expects string values. The check
                    // is strict: with length 3, "ab" is removed and "abc" is kept.
                    if (((String) field.getValue()).length() < rule.getLength()) {
                        removeField = true;
                        // One rule that is too short for the value is enough, so the remaining
                        // rules are not checked.
                        break;
                    }

                }
                // Add the field to the transformed document
                if (removeField) {
                    // A removed field is not copied; removeAllHints is called for its name
                    // instead.
                    tempDocument.removeAllHints(name);
                } else {
                    tempDocument.addField(field);
                }

            }
        }
        return tempDocument;
    }

}
