/*
 * Loads the default properties the build ships, points FUSION_HOME at a temporary folder and asks
 * the agent's configuration utility to build the connectors-classic service's launch configuration
 * from them. The asserts then check that the resolved type, port, Jetty base, status path and
 * system properties all follow from that home. Last, the test checks that the webapp's descriptor
 * exists in the source tree.
 */
package com.ixsadex.connectors.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.agent.jackson.AgentObjectMapperFactory;
import com.ixsadex.apollo.launcher.model.ConnectorsClassicLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The shell's connectors-classic service, as fusion-default.properties defines it: the
 * connectors-classic launcher's Jetty base is apps/connectors-classic (whose webapp has the
 * connectors' listener), and the classic connectors' folders are under var/connectors-classic.
 */
public class ConnectorsClassicLaunchTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void serviceRunsTheConnectorsClassicJettyBase() throws Exception {
    File home = tmp.getRoot();
    PropertiesConfiguration config = new PropertiesConfiguration();
    // Keeps values that contain commas as single strings instead of splitting them into lists.
    config.setDelimiterParsingDisabled(true);
    config.load(new File("src/main/fusion-home/conf/fusion-default.properties"));
    // This is set after load so it overrides any FUSION_HOME the file defines, and every path
    // asserted below then starts with the temporary folder.
    config.setProperty("FUSION_HOME", home.getPath());

    LaunchConfig launch = ConfigUtil.getServiceConfiguration(new AgentObjectMapperFactory().getObjectMapper(), config,
        "connectors-classic", LaunchConfig.class);
    assertTrue(launch instanceof ConnectorsClassicLaunchConfig);
    assertEquals(8984, launch.getPort());
    ConnectorsClassicLaunchConfig classic = (ConnectorsClassicLaunchConfig) launch;
    // For a home of /tmp/junit1, the expected base is /tmp/junit1/apps/connectors-classic.
    assertEquals(home.getPath() + "/apps/connectors-classic", classic.getJettyBase());
    assertEquals("/connectors/v1/connectors-classic/service/status", classic.getStatusUrl());
    assertTrue(classic.getSystemProperties(),
        classic.getSystemProperties().contains("apollo.connectors.app=" + home.getPath() + "/var/connectors-classic"));
    // The path is relative to the working directory, so the test must run from the module root.
    assertTrue(new File("src/main/fusion-home/apps/connectors-classic/connectors-webapp/WEB-INF/web.xml").isFile());
  }
}
