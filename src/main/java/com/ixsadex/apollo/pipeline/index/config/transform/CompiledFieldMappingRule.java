package com.ixsadex.apollo.pipeline.index.config.transform;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * A field mapping rule ready to apply. A source containing regex syntax matches field names as a
 * whole-name regular expression, and the target may then refer to its groups ($1, ...);
 * otherwise the source is a literal field name.
 */
public class CompiledFieldMappingRule {
  private static final Pattern REGEX_CHARS = Pattern.compile("[*?+\\[\\](){}|^$\\\\]");

  public final String source;
  public final String target;
  public final FieldMappingRule.Operation op;
  public final boolean regexSource;
  private final Pattern sourcePattern;

  private CompiledFieldMappingRule(String source, String target, FieldMappingRule.Operation op, Pattern sourcePattern) {
    this.source = source;
    this.target = target;
    this.op = op;
    this.sourcePattern = sourcePattern;
    this.regexSource = sourcePattern != null;
  }

  /**
   * The compiled rule, or null when the rule has no source. A missing operation means COPY.
   */
  public static CompiledFieldMappingRule compile(FieldMappingRule rule) {
    String source = rule.getSource();
    if (source == null || source.trim().isEmpty()) {
      return null;
    }
    source = source.trim();
    FieldMappingRule.Operation op = rule.getOperation() == null ? FieldMappingRule.Operation.COPY : rule.getOperation();
    Pattern pattern = null;
    if (REGEX_CHARS.matcher(source).find()) {
      try {
        pattern = Pattern.compile(source);
      } catch (PatternSyntaxException e) {
        throw new IllegalArgumentException("Invalid source field pattern '" + source + "'", e);
      }
    }
    return new CompiledFieldMappingRule(source, rule.getTarget(), op, pattern);
  }

  public boolean matches(String fieldName) {
    if (fieldName == null) {
      return false;
    }
    return regexSource ? sourcePattern.matcher(fieldName).matches() : source.equals(fieldName);
  }

  /**
   * The target name for a matched field: the target with group references replaced for a regex
   * source, the field itself when there is no target.
   */
  public String getResolvedTarget(String fieldName) {
    if (target == null || target.isEmpty()) {
      return fieldName;
    }
    if (regexSource && sourcePattern.matcher(fieldName).matches()) {
      return sourcePattern.matcher(fieldName).replaceFirst(target);
    }
    return target;
  }

  @Override
  public String toString() {
    return op + "(" + source + " -> " + target + ")";
  }
}
