/*
 * Implements the shell command "config get", which prints properties from the aggregated
 * configuration supplied by the injected component. doExecute chooses which keys to show from the
 * optional key argument: every key when it is absent, a regular expression when it starts with
 * "/", a prefix when it contains "*", and otherwise the single key exactly as typed. The two
 * nested predicate classes filter the configuration's key iterator for the regex and prefix cases.
 * Each chosen key is rendered as "name = value", optionally followed by its source and every
 * location that defines it, and the combined text is printed to the session console.
 */
package com.ixsadex.apollo.command;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.models.PropertyLocation;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.config.PropertyFinder;
import com.netflix.config.AggregatedConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.felix.gogo.commands.Argument;
import org.apache.felix.gogo.commands.Command;
import org.apache.felix.gogo.commands.CompleterValues;
import org.apache.felix.gogo.commands.Option;
import org.apache.karaf.shell.console.AbstractAction;

@Command(scope = "config",
         name = "get",
         description = "get a configuration property")
public class GetConfigurationAction extends AbstractAction {

  private final ConfigurationComponent configurationComponent;

  @SuppressWarnings("unused")
  @Argument(required = false, name = "key", description = "the key to look up. If blank, get all keys. Input surrounded with / will be treated as a regular expression. Input ending with * will match all keys that start with the given string.")
  protected String propertyName;

  @SuppressWarnings("unused")
  @Option(name = "-s", aliases = "--source", description = "list the source where properties are defined")
  protected boolean listSource = false;

  @SuppressWarnings("unused")
  @Option(name = "-a", aliases = "--all", description = "list all values for this property in any source")
  protected boolean listAlternatives = false;

  @Inject
  public GetConfigurationAction(final ConfigurationComponent configurationComponent) {
    this.configurationComponent = configurationComponent;
  }

  @Override
  protected Object doExecute() throws Exception {
    StringBuilder result = new StringBuilder();
    AggregatedConfiguration configuration = configurationComponent.getConfiguration();
    // With no key argument, the always-true predicate keeps every key from the configuration.
    if (propertyName == null) {
      List<String> keys = lookupPropertiesByPattern(Predicates.<String>alwaysTrue(), configuration);
      buildResultString(keys, configuration, result);
    } else if (propertyName.startsWith("/")) {
      List<String> keys = lookupPropertiesByPattern(new PatternMatcher(stripSlashes(propertyName)), configuration);
      buildResultString(keys, configuration, result);
    } else if (propertyName.contains("*")) {
      List<String> keys = lookupPropertiesByPattern(new PrefixMatcher(propertyName.replace("*","")), configuration);
      buildResultString(keys, configuration, result);
    } else {
      // A plain key is printed even when it is not defined; the missing value is appended as null.
      buildResultString(Arrays.asList(propertyName), configuration, result);
    }

    // Each entry is prefixed with a newline, so the output starts with an empty line and prints
    // only that line when no key matches.
    session.getConsole().println(result.toString());
    return null;
  }

  /**
   * Both checks look at the original string, so a trailing slash is removed only after the leading
   * one has been handled.
   */
  private String stripSlashes(String propertyName) {
    String newString = propertyName;
    if (propertyName.startsWith("/")) {
      newString = newString.substring(1);
    }
    if (propertyName.endsWith("/")) {
      newString = newString.substring(0, newString.length() - 1);
    }
    return newString;
  }

  /**
   * A null predicate lets every key through; results keep the order in which getKeys returns them.
   */
  private List<String> lookupPropertiesByPattern(Predicate<String> pattern, AggregatedConfiguration configuration) {
    List<String> results = new ArrayList<>();
    Iterator<String> propertyNames = configuration.getKeys();
    while(propertyNames.hasNext()) {
      String propertyName = propertyNames.next();
      if (pattern != null) {
        if (!pattern.apply(propertyName)) {
          continue;
        }
      }
      results.add(propertyName);
    }
    return results;
  }

  private void buildResultString(List<String> keyList, AggregatedConfiguration configuration, StringBuilder result) {
    for (String s : keyList) {
      result.append("\n").append(getPropertyOutputForProperty(s, configuration));
    }
  }

  /**
   * With -s, the source from PropertyFinder is appended, or a not-found note when it returns null;
   * with -a, each location is listed on its own line.
   */
  private StringBuilder getPropertyOutputForProperty(String propertyName, AggregatedConfiguration configuration) {
    Object value = configuration.getProperty(propertyName);
    StringBuilder sb = new StringBuilder();
    sb.append(propertyName).append(" = ").append(value);
    if (propertyName != null) {
      if (listSource) {
        String source = PropertyFinder.getSourceForProperty(propertyName, configuration);

        if (source == null) {
          sb.append(" - source was not found(!)");
        } else {
          sb.append(" found in ").append(source);
        }
      }

      if (listAlternatives) {
        List<PropertyLocation> alternatives = PropertyFinder.getPropertyLocations(propertyName, configuration);
        if (alternatives != null) {
          if (alternatives.size() > 0) {
            // A single location is reported as "found only in"; with several, the first is "found
            // in" and the rest add their own values.
            if (alternatives.size() == 1) {
              sb.append("\n - found only in ").append(alternatives.get(0).getLocation());
            } else {
              boolean first = true;
              for (PropertyLocation alternative : alternatives) {
                if (first) {
                  sb.append("\n - found in ").append(alternatives.get(0).getLocation());
                  first = false;
                } else {
                  sb.append("\n - also appears in ").append(alternative.getLocation()).append(" with value ").append(alternative.getValue());
                }
              }
            }
          }
        }
      }
    }
    return sb;
  }

  /**
   * Supplies every current key as completion candidates for the key argument.
   */
  @CompleterValues
  public String[] getPropertyNames() {
    return Iterators.toArray(configurationComponent.getConfiguration().getKeys(), String.class);
  }

  /**
   * Uses matches(), not find(), so the regex must cover the whole key; a null key never matches.
   */
  static class PatternMatcher implements Predicate<String> {
    final Pattern pattern;

    private PatternMatcher(String regex) {
      this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean apply(@Nullable String input) {
      return input != null && pattern.matcher(input).matches();
    }
  }

  /**
   * Plain startsWith test; a null key never matches.
   */
  private static class PrefixMatcher implements Predicate<String> {
    final String prefix;

    public PrefixMatcher(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public boolean apply(@Nullable String input) {
      return input != null && input.startsWith(prefix);
    }
  }
}
