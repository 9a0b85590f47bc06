/*
 * Base class for the regex extraction stages. It splits a field's value into strings, runs each
 * rule's pattern over them, and hands every string with at least one match to the subclass's
 * getMatches. Strings with no match fall back to the rule's no-match policy. Results from all
 * strings are joined into one list.
 */
package com.ixsadex.apollo.pipeline.index.stages.extract;

import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexConfig;
import com.ixsadex.apollo.pipeline.index.config.extract.RegexRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

public abstract class RegexStage<T extends RegexRule, SC  extends RegexConfig<T>> extends ExtractionStage<T, SC>{

    public RegexStage(StageAssistFactoryParams params) {
        super(params);
    }

    @Override
    protected List<String> processForEachField(ExtractionContext context, T rule) {
        // A null field value yields an empty list. An Iterable value is matched element by element
        // using toString, and the results are concatenated in iteration order.
        List<String> res = new ArrayList<>();
        Object value = context.field.getValue();
        if (value != null) {
            if (value instanceof Iterable) {
                Iterable<Object> valList = (Iterable<Object>)value;
                for (Object o : valList) {
                    res.addAll(doMatch(o.toString(), rule, context));
                }
            } else {
                res.addAll(doMatch(value.toString(), rule, context));
            }
        }
        return res;
    }

    protected abstract List<String> getMatches(T rule, String value, Matcher matcher, ExtractionContext context);

    protected List<String> doMatch(String value, T rule, ExtractionContext context) {
        Matcher matcher = rule.getPattern().matcher(value);
        // getMatches is only reached after a successful find, so subclasses may read the current
        // match at once.
        if (matcher.find()) {
            return getMatches(rule, value, matcher, context);
        }
        // With no match, INPUT_STRING returns the value unchanged, VALUE returns the configured
        // literal, and any other setting returns nothing.
        if (rule.getReturnIfNoMatch() == RegexRule.ReturnIfNoMatch.INPUT_STRING) {
            return Collections.singletonList(value);
        }
        if (rule.getReturnIfNoMatch() == RegexRule.ReturnIfNoMatch.VALUE) {
            return Collections.singletonList(rule.getNoMatchLiteral());
        }
        return Collections.emptyList();
    }

}
