/*
 * Rewrites a field value by replacing the first match or every match of a rule's pattern, and
 * returns the result as a single value to RegexStage.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexReplacementConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexReplacementRule;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import javax.inject.Inject;

@AutoDiscover(type= "regex-replacement")
public class RegexReplacementStage extends RegexStage<RegexReplacementRule, RegexReplacementConfig>{

    @Inject
    public RegexReplacementStage(@Assisted StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    protected List<String> getMatches(RegexReplacementRule rule, String value, Matcher matcher, ExtractionContext context) {
        String result;
        // replaceFirst and replaceAll reset the matcher, so the find already done by doMatch does
        // not skip the first match. For example, pattern "\s+" with replacement "_" gives "a_b c"
        // from "a  b c" under FIRST, and "a_b_c" otherwise.
        if (rule.getReplaceWhich() == RegexReplacementRule.ReplaceWhich.FIRST) {
            result = matcher.replaceFirst(rule.getReplacement());
        } else {
            result = matcher.replaceAll(rule.getReplacement());
        }
        return Collections.singletonList(result);
    }

}
