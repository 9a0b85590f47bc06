/*
 * Connects over JMX to a local process by its pid and turns a list of MBeanConfig entries into one
 * flat map of named metric values. For each config it queries the matching MBeans, reads the
 * wanted attributes and invokes the wanted no-argument operations. It gathers these into a map of
 * "attributes" and "operations" lists, then evaluates the config's JXPath selectors over that map
 * and stores each result under its key. Failures are logged and skipped per MBean or per config,
 * and the connection is closed when collect returns or throws.
 */
package com.ixsadex.apollo.metrics.jmx;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Stopwatch;
import com.ixsadex.apollo.metrics.jmx.model.MBeanConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleJMXCollector implements JMXCollector {
  private static final Logger log = LoggerFactory.getLogger(SimpleJMXCollector.class);

  /**
   * Put by safeXpathName in front of attribute names that don't start with a letter.
   */
  private static final String ALPHA_PREFIX = "attr";

  @Override
  public Map<String, Object> collect(Integer pid, List<MBeanConfig> configs) throws Exception {
    // The connect call sits outside the try, so a failed connect goes to the caller and there is
    // no connector to close.
    JMXConnector jmxc = JMXConnectorFactory.connect(JmxUtils.extractJMXServiceURLFromPid(pid), null);
    MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

    try {
      // All configs share this map, so a key written by a later config overwrites the value from
      // an earlier one.
      Map<String, Object> res = new HashMap<>();

      for (MBeanConfig config: configs) {
        try {
          // The selectors are evaluated against this root: "attributes" holds one name-to-value
          // map per MBean, and "operations" holds one map per MBean that had a matching operation.
          Map<String, List<Map<String, Object>>> jmxMap = new HashMap<>();
          List<Map<String, Object>> mbeans = new ArrayList<>();
          jmxMap.put("attributes", mbeans);
          List<Map<String, Object>> opMbeans = new ArrayList<>();
          jmxMap.put("operations", opMbeans);

          Set<ObjectName> names;
          // With a class name, the query also keeps only MBeans that are instances of that class;
          // otherwise the ObjectName pattern alone decides.
          if (config.getMBeanClass() != null) {
            names = mbsc.queryNames(new ObjectName(config.getMBeanPattern()), Query.isInstanceOf(Query.value(config.getMBeanClass())));
          } else {
            names = mbsc.queryNames(new ObjectName(config.getMBeanPattern()), null);
          }

          // Names of the attributes the selectors refer to, with unparseable selectors dropped;
          // "/attributes/HeapMemoryUsage/used" contributes "HeapMemoryUsage".
          Set<String> configAttrs = config.getAttributes().values().stream()
              .map(SimpleJMXCollector::attributeNameFromExpression)
              .filter(Objects::nonNull)
              .collect(Collectors.toSet());
          Set<String> configOperations = config.getOperations().values().stream()
              .map(SimpleJMXCollector::operationNameFromExpression)
              .filter(Objects::nonNull)
              .collect(Collectors.toSet());

          for (ObjectName name : names) {
            try {
              MBeanInfo info = mbsc.getMBeanInfo(name);

              Set<String> attrs = Arrays.stream(info.getAttributes())
                  .map(MBeanAttributeInfo::getName)
                  .collect(Collectors.toSet());

              // When no selector names an attribute, every attribute of the MBean is read.
              if (!configAttrs.isEmpty()) {
                attrs.retainAll(configAttrs);
              }

              AttributeList attributesValues = mbsc.getAttributes(name, attrs.toArray(new String[]{}));
              // Keys go through safeXpathName, so "99thPercentile" is stored as
              // "attr99thPercentile" to match the rewritten selector below.
              Map<String, Object> map = attributesValues.asList().stream()
                  .collect(Collectors.toMap(
                      attribute -> safeXpathName(attribute.getName()),
                      attribute -> JmxUtils.convertMbeanAttributeValue(attribute.getValue())
                  ));

              mbeans.add(map);

              // Operations are invoked only when some selector names one, and only those that take
              // no parameters, since they are called with empty argument and signature arrays.
              if (!configOperations.isEmpty()) {
                Set<String> operations = Arrays.stream(info.getOperations())
                    .filter(operation -> operation.getSignature().length == 0)
                    .map(MBeanOperationInfo::getName)
                    .collect(Collectors.toSet());

                operations.retainAll(configOperations);

                if (!operations.isEmpty()) {
                  Map<String, Object> opRes = new HashMap<>();
                  opMbeans.add(opRes);

                  for (String op : operations) {
                    Object val = mbsc.invoke(name, op, new Object[] {}, new String[] {});
                    // Null results are left out, so a selector for that operation finds nothing on
                    // this MBean.
                    if (val != null) {
                      opRes.put(op, val);
                    }
                  }
                }
              }
            } catch (InstanceNotFoundException e) {
              // Just ignore. Beans go away all the time.
              log.debug("Bean {} already expired", name);
            } catch (Exception e) {
              log.warn("Could not get JMX metrics for mbean " + name, e);
            }
          }

          // No MBean yielded data for this config, so its selectors are not evaluated and its keys
          // stay out of the result.
          if (mbeans.isEmpty() && opMbeans.isEmpty()) {
            continue;
          }

          JXPathContext jxPathContext = JXPathContext.newContext(jmxMap);

          config.getAttributes().forEach((key, selector) -> {
            String attr = attributeNameFromExpression(selector);
            // Example: the selector "/attributes/99thPercentile" gives the attr "99thPercentile",
            // and the selector becomes "/attributes/attr99thPercentile".
            if (attr != null && !attr.isEmpty() && !Character.isLetter(attr.charAt(0))) {
              // If the attr name is not alpha, we don't know how to treat it,
              // so convert to alpha
              selector = selector.replace(attr, safeXpathName(attr));
            }
            try {
              // Across several MBeans a plain path returns the first match, while a sum(...)
              // selector adds up the values of all of them.
              Object value = jxPathContext.getValue(selector);

              // Keys ending in _l or _i get numeric values as long, which drops any fraction: 3.7
              // becomes 3.
              if (value instanceof Number && (key.endsWith("_l") || key.endsWith("_i"))) {
                value = ((Number) value).longValue();
              }

              res.put(key, value);
            } catch (JXPathException e) {
              log.warn("Cound not get " + attr + " JMX metrics for mbean " + key, e);
            }
          });

          // Operation selectors are used as written, without the name rewriting that attribute
          // selectors get.
          config.getOperations().forEach((key, selector) -> {
            try {
              Object value = jxPathContext.getValue(selector);

              if (value instanceof Number && (key.endsWith("_l") || key.endsWith("_i"))) {
                value = ((Number) value).longValue();
              }

              res.put(key, value);
            } catch (JXPathException e) {
              log.warn("Cound not get " + selector + " JMX metrics for mbean " + key, e);
            }
          });

        } catch (Exception e) {
          // An error in one config, such as a malformed ObjectName pattern, is logged and the next
          // config is still processed.
          log.warn("Could not get JMX metrics for mbean " + config.getMBeanPattern() + " and process " + pid, e);
        }
      }

      // Keys whose selector evaluated to null are dropped from the returned map.
      Map<String, Object> filtered = res.entrySet().stream()
          .filter(entry -> entry.getValue() != null)
          .collect(Collectors.toMap(
              entry -> entry.getKey(),
              entry -> entry.getValue()
          ));
      return filtered;
    } finally {
      jmxc.close();
    }
  }

  /**
   * Blank names and names starting with a letter are returned unchanged; any other name gets
   * ALPHA_PREFIX, so "1m" becomes "attr1m".
   */
  private static String safeXpathName(String name) {
    if (StringUtils.isBlank(name)) {
      return name;
    }

    if (Character.isLetter(name.charAt(0))) {
      return name;
    } else {
      return ALPHA_PREFIX + name;
    }
  }

  /**
   * Gets the attribute name from "/attributes/Name[/...]" or "sum(/attributes/Name...)"; any other
   * form gives null. For example, "sum(/attributes/Usage/used)" gives "Usage" and
   * "sum(/attributes/Count)" gives "Count".
   */
  private static String attributeNameFromExpression(String expression) {
    String res = null;

    if (expression.startsWith("/attributes/")) {
      res = expression.substring("/attributes/".length());

      if (res.contains("/")) {
        res = res.substring(0, res.indexOf("/"));
      }
    } else if (expression.startsWith("sum(/attributes/")) {
      res = expression.substring("sum(/attributes/".length());

      if (res.contains("/")) {
        res = res.substring(0, res.indexOf("/"));
      } else if (res.contains(")")) {
        res = res.substring(0, res.indexOf(")"));
      }
    }

    return res;
  }

  /**
   * Gets the name from "/operations/Name[/...]" selectors; any other form, including sum(...),
   * gives null.
   */
  private static String operationNameFromExpression(String expression) {
    String res = null;

    if (expression.startsWith("/operations/")) {
      res = expression.substring("/operations/".length());

      if (res.contains("/")) {
        res = res.substring(0, res.indexOf("/"));
      }
    }

    return res;
  }

  /**
   * Loads a JSON array of MBeanConfig from a classpath resource, collects those metrics from the
   * pid, and prints the elapsed milliseconds and the result to standard error.
   */
  public static void processConfig(int pid, String resource) throws Exception {
    ObjectMapper objectMapper = new ObjectMapper();
    String json;
    try (InputStream is = SimpleJMXCollector.class.getClassLoader().getResourceAsStream(resource)) {
      json = IOUtils.toString(is, StandardCharsets.UTF_8);
    }

    List<MBeanConfig> configs = objectMapper.readValue(json, new TypeReference<List<MBeanConfig>>() {});

    Stopwatch timer = Stopwatch.createStarted();
    Map<String, Object> res = new SimpleJMXCollector().collect(pid, configs);
    System.err.println("Collecting " + resource + " JMX metrics took " + timer.elapsed(TimeUnit.MILLISECONDS) + " ms");

    System.err.println(res);
  }

  public static void main(String[] args) throws Exception {
    processConfig(27545, "jmx/api.json");
  }
}
