/*
 * Offers tab completion for service arguments by merging the service names from ServiceUtil with
 * the keys under the configuration's "group" subset. A StringsCompleter matches the merged names
 * against the command line, and the resulting candidates are then sorted.
 */
package com.ixsadex.apollo.shell.commands;

import com.ixsadex.apollo.agent.ServiceUtil;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;

public class ServiceNamesCompleter implements Completer {

  private final Configuration configuration;
  public ServiceNamesCompleter(AbstractConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public int complete(Session session, CommandLine commandLine, List<String> candidates) {
    Iterator<String> keys = configuration.subset("group").getKeys();
    // The group keys are added to this same list, and nothing here removes a name that appears
    // both as a service and as a group.
    List<String> services = ServiceUtil.getAllServiceNames(configuration);
    while (keys.hasNext()) services.add(keys.next());
    int res = new StringsCompleter(services).complete(session, commandLine, candidates);
    // Sorting happens after completion, so candidates come back in natural String order, and the
    // StringsCompleter's return value is passed through unchanged.
    Collections.sort(candidates);
    return res;
  }

}
