/*
 * Extends StrSubstitutor so that every variable lookup during substitution is recorded as resolved
 * or not resolved. Callers can then report unknown placeholders and unused variables. setVariables
 * installs the map lookup wrapped in a recording resolver. It must be called before substituting
 * and before asking for unused variables.
 */
package com.ixsadex.apollo.resources;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.text.StrLookup;
import org.apache.commons.lang3.text.StrSubstitutor;

public class ReportingStringSubstitutor extends StrSubstitutor {
  /**
   * Both sets keep growing across every substitution made on one instance and are never cleared.
   */
  private final Set<String> varaiablesNotResolved = new HashSet<>();
  private final Set<String> variablesResolved = new HashSet<>();
  private Map<String, String> variables;

  public void setVariables(Map<String, String> variables) {
    this.variables = variables == null ? Collections.emptyMap() : variables;
    final StrLookup<?> strLookup = StrLookup.mapLookup(variables);
    final ReportingStrLookup reportingStrLookup = new ReportingStrLookup(strLookup);
    setVariableResolver(reportingStrLookup);
  }

  public Set<String> getVariablesNotResolved() {
    return varaiablesNotResolved;
  }

  public Set<String> getVariablesResolved() {
    return variablesResolved;
  }

  /**
   * Gives a live Sets.difference view. For example, variables {a, b} with only ${a} substituted
   * give {b}.
   */
  public Set<String> getVariablesNotUsed() {
    return Sets.difference(variables.keySet(), getVariablesResolved());
  }

  private class ReportingStrLookup extends StrLookup<String> {

    private final StrLookup<?> variableResolver;

    public ReportingStrLookup(StrLookup<?> variableResolver) {
      this.variableResolver = variableResolver;
    }

    @Override
    public String lookup(final String key) {
      String value = variableResolver.lookup(key);
      // A key the map cannot supply counts as not resolved.
      if (value == null) {
        varaiablesNotResolved.add(key);
      } else {
        variablesResolved.add(key);
      }
      return value;
    }
  }
}
