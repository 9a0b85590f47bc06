/*
 * Reports metrics for one launched service process. The constructor loads MBean definitions from
 * classpath JSON files named in the launch config, and reportMetrics reads those MBeans from a
 * process id over JMX while the process is live. Each call writes a ServiceInstanceMetric carrying
 * the service id, nodeId property, address, pid and status through an SLF4J-backed writer.
 * Failures while loading definitions abort construction, while failures during reporting are only
 * logged.
 */
package com.ixsadex.apollo.metrics;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.agent.Agent;
import com.ixsadex.apollo.launcher.AbstractLauncher;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.ixsadex.apollo.metrics.jmx.JMXCollector;
import com.ixsadex.apollo.metrics.jmx.SimpleJMXCollector;
import com.ixsadex.apollo.metrics.jmx.model.MBeanConfig;
import com.ixsadex.apollo.metrics.model.ServiceInstanceMetric;
import com.ixsadex.apollo.metrics.writer.MetricWriter;
import com.ixsadex.apollo.metrics.writer.Slf4jMetricWriter;
import com.ixsadex.apollo.supervisor.FusionProcess;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmxServiceInstanceMetricReporter implements ServiceInstanceMetricReporter {
  private static final Logger log = LoggerFactory.getLogger(JmxServiceInstanceMetricReporter.class);

  private final ObjectMapper objectMapper = new ObjectMapper();
  private final MetricWriter metricWriter = new Slf4jMetricWriter(objectMapper);
  private final List<MBeanConfig> metricMBeans;
  private final JMXCollector jmxCollector = new SimpleJMXCollector();
  private final String address;
  private final String service;

  public JmxServiceInstanceMetricReporter(LaunchConfig config) {
    String jmxConfigsStr = config.getJmxConfigs();
    List<String> jmxConfigs = new ArrayList<String>();
    if (jmxConfigsStr != null) {
      // The split allows whitespace after each comma, so "a.json, b.json" gives two names; a null
      // setting means no MBeans are collected.
      jmxConfigs = Arrays.asList(jmxConfigsStr.split(",\\s*"));
    }

    List<MBeanConfig> metrics = new ArrayList<>();

    try {
      for (String confFile: jmxConfigs) {
        // Each name is looked up as a resource under the jmx/ prefix of this class's class loader.
        String resource =  "jmx/" + confFile;
        String json;
        try (InputStream is = JmxServiceInstanceMetricReporter.class.getClassLoader().getResourceAsStream(resource)) {
          json = IOUtils.toString(is, StandardCharsets.UTF_8);
        }
        List<MBeanConfig> mbeans = objectMapper.readValue(json, new TypeReference<List<MBeanConfig>>(){});
        metrics.addAll(mbeans);
      }
    } catch (Exception e) {
      // Guava rethrows unchecked exceptions as they are and wraps checked ones, so an unreadable
      // or malformed file fails the constructor.
      Throwables.propagate(e);
    }
    metricMBeans = Collections.unmodifiableList(metrics);

    address = config.getAddress();
    service = config.getId();
  }


  @Override
  public void reportMetrics(int pid, FusionProcess.State state) {
    try {
      Stopwatch timer = Stopwatch.createStarted();
      // The empty map is the default, so terminal or restarting processes still report a status,
      // just with no JMX values.
      Map<String, Object> map = Collections.EMPTY_MAP;
      Agent.State agentState = AbstractLauncher.translateState(state);
      // JMX is tried only when the translated state is not terminal and the process is not
      // restarting, since there may be no live JVM to attach to.
      if (!agentState.isTerminal() && state != FusionProcess.State.RESTARTING) {
        map = jmxCollector.collect(pid, metricMBeans);
      }
      String status = agentState.toString();
      // RESTARTING is reported under its own name instead of the translated agent state.
      if( state == FusionProcess.State.RESTARTING) status = FusionProcess.State.RESTARTING.toString();
      long elapsed = timer.elapsed(TimeUnit.MILLISECONDS);
      if( elapsed > 500L) {
        log.info("Collecting JMX metrics from {} took {}ms", service, elapsed);
      } else {
        log.debug("Collecting JMX metrics from {} took {}ms", service, elapsed);
      }

      ServiceInstanceMetric metric = new ServiceInstanceMetric.Builder(service)
              .withNodeId(System.getProperty("nodeId"))
              .withAddress(address)
              .withPid(pid)
              .withStatus(status)
              .build(map);
      metricWriter.write(metric);
    } catch(Throwable e) {
      // Throwable is caught so a failed attach or write for one pid never reaches the caller.
      log.warn("Could not retrieve JMX metrics from process " + pid, e);
    }
  }

}
