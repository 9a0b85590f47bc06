/*
 * Loads the shipped default properties from the source tree. The path is relative to the working
 * directory, so the test runs from the module root. Each Spark service's launch configuration is
 * then resolved through the agent's ConfigUtil and object mapper, which is how the agent reads
 * them.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.agent.config.ConfigUtil;
import com.ixsadex.apollo.agent.jackson.AgentObjectMapperFactory;
import com.ixsadex.apollo.launcher.model.JavaLaunchConfig;
import com.ixsadex.apollo.launcher.model.LaunchConfig;

import java.io.File;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.Test;

/**
 * The spark-master, spark-worker and sql services of FUSION_HOME's configuration are java launches
 * of the Spark mains on their ports.
 */
public class SparkServicesConfigurationTest {

  @Test
  public void sparkServicesLaunchTheirMains() throws Exception {
    PropertiesConfiguration config = new PropertiesConfiguration();
    // Keeps values containing commas as one string. Commons Configuration would otherwise split
    // them into lists, which would break the JSON service definitions.
    config.setDelimiterParsingDisabled(true);
    config.load(new File("src/main/fusion-home/conf/fusion-default.properties"));

    // Each row holds the service name, its expected main class and its expected port.
    String[][] services = {{"spark-master", SparkMaster.class.getName(), "8766"},
        {"spark-worker", SparkWorker.class.getName(), "8769"}, {"sql", SparkThriftserver.class.getName(), "8768"}};
    for (String[] service : services) {
      LaunchConfig launch = ConfigUtil.getServiceConfiguration(new AgentObjectMapperFactory().getObjectMapper(), config,
          service[0], LaunchConfig.class);
      assertTrue(service[0], launch instanceof JavaLaunchConfig);
      assertEquals(service[1], ((JavaLaunchConfig) launch).getMainClass());
      assertEquals(Integer.parseInt(service[2]), launch.getPort());
    }
    JavaLaunchConfig master = (JavaLaunchConfig) ConfigUtil.getServiceConfiguration(
        new AgentObjectMapperFactory().getObjectMapper(), config, "spark-master", LaunchConfig.class);
    // Checks for the exact entry in the master's system-properties string; the failure message
    // prints the whole string.
    assertTrue(master.getSystemProperties(), master.getSystemProperties().contains("spark.deploy.recoveryMode=CUSTOM"));
  }
}
