/*
 * Stops services from the shell by passing the given names to the inherited stopServices, or the
 * single name "default" when none are given.
 */
package com.ixsadex.apollo.shell.commands;

import java.util.Collections;

import org.apache.karaf.shell.api.action.Command;

@Command(scope = "service", name = "stop", description = "Stops a running service.")
public class StopCommand extends AbstractStartStopCommand {

  @Override
  public Object doExecute() throws Exception {

    if (serviceNames != null && !serviceNames.isEmpty()) stopServices(serviceNames);
    else stopServices(Collections.singletonList("default"));

    return null;
  }
}
