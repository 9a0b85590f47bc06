/*
 * Collects every match of a rule's capture group from a field value, continuing from the match
 * that RegexStage already found, and can record each match's position as an annotation on the
 * field.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.common.pipeline.Annotation;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexExtractionRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.inject.Inject;

@AutoDiscover(type= "regex-extractor")
public class RegexExtractorStage extends RegexStage<RegexExtractionRule, RegexExtractionConfig>{

    @Inject
    public RegexExtractorStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    protected List<String> getMatches(RegexExtractionRule rule, String value, Matcher matcher, ExtractionContext context) {
        List<String> res = new ArrayList<>();
        // The do-while reads the current match before advancing, because doMatch has already found
        // the first one. For example, pattern "(\d+)" with group 1 on "a1 b22" gives ["1", "22"],
        // with annotation offsets 1-2 and 4-6 if annotateAs is set.
        do {
            if (rule.getAnnotateAs() != null) {
                context.field.addAnnotation(new Annotation(rule.getAnnotateAs(), matcher.start(rule.getGroup()), matcher.end(rule.getGroup()), null));
            }
            res.add(matcher.group(rule.getGroup()));
        } while (matcher.find());
        return res;
    }

}
