/*
 * Keeps a document only when at least one configured match rule has a value in its field that
 * fully matches the rule's pattern. Otherwise the document is dropped by returning null. If no
 * rules are configured, every document is kept.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.IncludeDocConfig;

import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

@AutoDiscover(type= "include-doc")
public class IncludeDocStage extends SimpleIndexStage<IncludeDocConfig> {

    @Inject
    public IncludeDocStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public PipelineDocument process(PipelineDocument doc, Context context) throws Exception {
        List<MatchRule> rules = getConfiguration().getMatchRules();
        if (rules == null || rules.isEmpty()) return doc;
        // The rules are ORed. The first rule with a fully matching value returns the document, and
        // null is returned only after all rules fail.
        for(MatchRule matchRule: getConfiguration().getMatchRules()) {
            String fieldName = matchRule.getField();
            Pattern pattern = matchRule.getPattern();
            List<Object> values = doc.getFieldValues(fieldName);
            boolean matched = false;
            for (Object value : values) {
                if (pattern.matcher(value.toString()).matches()) {
                    matched = true;
                    break;
                }
            }
            if (matched) return doc;
        }
        return null;
    }

}
