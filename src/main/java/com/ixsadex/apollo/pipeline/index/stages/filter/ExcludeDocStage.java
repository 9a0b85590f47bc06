/*
 * Drops a whole document when every configured match rule has at least one value in its field that
 * fully matches the rule's pattern. If no rules are configured, documents pass through unchanged.
 */
package com.ixsadex.apollo.pipeline.index.stages.filter;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.MatchRule;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.SimpleIndexStage;
import com.ixsadex.apollo.pipeline.index.config.filter.ExcludeDocConfig;

import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;

@AutoDiscover(type= "exclude-doc")
public class ExcludeDocStage extends SimpleIndexStage<ExcludeDocConfig> {

    @Inject
    public ExcludeDocStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    public PipelineDocument process(PipelineDocument doc, Context context) throws Exception {
        List<MatchRule> rules = getConfiguration().getMatchRules();
        if (rules == null || rules.isEmpty()) return doc;
        // The rules are ANDed. The first rule whose field has no fully matching value keeps the
        // document, so with rules on fields a and b, a document matching only a is kept.
        for(MatchRule matchRule: getConfiguration().getMatchRules()) {
            String fieldName = matchRule.getField();
            Pattern pattern = matchRule.getPattern();
            List<Object> values = doc.getFieldValues(fieldName);
            boolean matched = false;
            for (Object value : values) {
                // matches() needs the whole value to match, so the pattern "foo" does not match
                // "foobar".
                if (pattern.matcher(value.toString()).matches()) {
                    matched = true;
                    break;
                }
            }
            if (!matched) return doc;
        }
        // Drop the document.
        return null;
    }
}
