/*
 * Reads JMX values from a process by pid, keyed by the configs' output names.
 */
package com.ixsadex.apollo.metrics.jmx;

import com.ixsadex.apollo.metrics.jmx.model.MBeanConfig;

import java.util.List;
import java.util.Map;

public interface JMXCollector {
  Map<String, Object> collect(Integer pid, List<MBeanConfig> configs) throws Exception;
}
