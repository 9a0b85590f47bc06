/*
 * Launches Solr through the Jetty launcher base. Before both building the launch command and
 * launching, it runs two SolrLauncherUtils preparation steps, createSolrChrootIfNotExists and then
 * copySolrConfigIfNotExists, and it supplies no extra system properties of its own.
 */
package com.ixsadex.apollo.launcher;

import com.ixsadex.apollo.launcher.model.SolrLaunchConfig;
import com.ixsadex.apollo.supervisor.LocalFusionProcess;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Launcher for Solr service.
 *
 */
@LauncherType("solr")
public class SolrLauncher extends AbstractJettyLauncher<SolrLaunchConfig> {

  @Override
  public Class<SolrLaunchConfig> getConfigType() {
    return SolrLaunchConfig.class;
  }

  @Override
  public List<String> generateLaunchCommand(String serviceName, SolrLaunchConfig config) {
    // Preparing here means the returned command can be run directly without a separate launch
    // call.
    prelaunch(config);
    return super.generateLaunchCommand(serviceName, config);
  }

  @Override
  public LocalFusionProcess onLaunch(String serviceName, SolrLaunchConfig config, File configFileLocation) {
    prelaunch(config);
    return super.onLaunch(serviceName, config, configFileLocation);
  }

  protected void prelaunch(SolrLaunchConfig config) {
    // The chroot step runs before the config copy; both are called on every launch and every
    // command build.
    SolrLauncherUtils.createSolrChrootIfNotExists(config);
    SolrLauncherUtils.copySolrConfigIfNotExists(config);
  }

  // No dynamic system properties currently needed for solr at start up
  // but subclass might want to extend
  @Override
  protected Map<String, String> getFusionSystemProperties(SolrLaunchConfig config) {
    // The returned map is immutable, so a caller or subclass that wants to add entries must build
    // its own map.
    return Collections.emptyMap();
  }
}
