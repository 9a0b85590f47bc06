/*
 * Applies a compiled regular expression to string inputs, either splitting each value into pieces
 * or replacing matches, and appends the results to targetField. The constructor validates the
 * regex and, for replace, the replacement. On failure it sets spec.type to noop, so the switches
 * in map and merge match no case and return their input unchanged. combine concatenates the target
 * values of two accumulators.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;

import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexFunction extends AggregationFunctionBase {

  public static final String F_REPLACE = "replace";
  public static final String F_SPLIT = "split";

  private String regex = null;
  private Pattern regexPattern = null;
  private String replace = null;
  private boolean splitLowercase = false;

  public static final String SP_REGEX = "regex";
  public static final String SP_SPLIT_LOWER = "lower";
  public static final String SP_REPLACE = "replace";

  public RegexFunction(FunctionSpec functionSpec, AggregationType aggregationType) {
    super(functionSpec, aggregationType);
    regex = getStringParam(SP_REGEX);
    if (regex == null || regex.length() == 0) {
      LOG.warn("Empty regex in " + spec + ", disabling");
      // Changing spec.type disables the function for map and merge instead of failing
      // construction.
      spec.type = "noop";
    } else {
      try {
        regexPattern = Pattern.compile(regex);
      } catch (PatternSyntaxException pe) {
        LOG.warn("Invalid regex in " + spec + ", disabling");
        spec.type = "noop";
      }
    }
    splitLowercase = getBooleanParam(SP_SPLIT_LOWER, false);
    replace = getStringParam(SP_REPLACE);
    // Checked after the regex, so a spec already turned into noop skips this test.
    if (F_REPLACE.equals(spec.type)) {
      if (replace == null) {
        LOG.warn("Missing replace pattern in " + spec + ", disabling");
        spec.type = "noop";
      }
    }
  }

  public Aggregatable map(Aggregatable event) {
    switch (spec.type) {
      case F_REPLACE:
        event = replace(null, event);
        break;
      case F_SPLIT:
        event = split(null, event);
        break;
    }
    return event;
  }

  @Override
  public Aggregatable merge(Aggregatable result, Aggregatable event) {
    switch (spec.type) {
      case F_REPLACE:
        result = replace(result, event);
        break;
      case F_SPLIT:
        result = split(result, event);
        break;
    }
    return result;
  }

  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
    List<Object> values = accumulator2.getFieldValues(targetField);
    // Values are appended, so duplicates across accumulators are kept.
    accumulator1.addFields(targetField, values);
    return accumulator1;
  }

  public Aggregatable split(Aggregatable result, Aggregatable event) {
    List<String> values = getStringValues(result, event, inputFromEvent);
    if (values.isEmpty()) {
      return (spec.mapper) ? event : result;
    }
    for (String s : values) {
      // Pattern.split drops trailing empty strings but keeps inner ones. With regex ',' and lower
      // set, 'A,B,,C' yields a, b, an empty string and c.
      String[] split = regexPattern.split(s);
      for (String sp : split) {
        if (splitLowercase) {
          // A fixed locale keeps the case mapping independent of the JVM default locale.
          sp = sp.toLowerCase(Locale.US);
        }
        addField(result, event, targetField, sp, outputToEvent);
      }
    }
    return (spec.mapper) ? event : result;
  }

  public Aggregatable replace(Aggregatable result, Aggregatable event) {
    List<String> values = getStringValues(result, event, inputFromEvent);
    if (values.isEmpty()) {
      return (spec.mapper) ? event : result;
    }
    for (String s : values) {
      // replaceAll treats $ and backslash in the replacement as group references and escapes. For
      // example, regex '\s+' with replace '_' turns 'a  b' into 'a_b'.
      String replaced = regexPattern.matcher(s).replaceAll(replace);
      addField(result, event, targetField, replaced, outputToEvent);
    }
    return (spec.mapper) ? event : result;
  }
}
