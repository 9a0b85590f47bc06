package com.ixsadex.apollo.metrics.jmx;

import com.sun.tools.attach.VirtualMachine;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;
import javax.management.remote.JMXServiceURL;

/**
 * JMX helpers for reading another local JVM's MBeans.
 */
public class JmxUtils {

  /**
   * Attaches to the local JVM with the pid and returns the address of its management agent,
   * starting the agent there when it is not running yet.
   */
  public static JMXServiceURL extractJMXServiceURLFromPid(Integer pid) throws IOException {
    try {
      VirtualMachine vm = VirtualMachine.attach(String.valueOf(pid));
      try {
        return new JMXServiceURL(vm.startLocalManagementAgent());
      } finally {
        vm.detach();
      }
    } catch (com.sun.tools.attach.AttachNotSupportedException e) {
      throw new IOException("Cannot attach to process " + pid + ": " + e.getMessage(), e);
    }
  }

  /**
   * Turns open-MBean values into plain maps and lists, so that XPath-like selectors can walk them:
   * composite data becomes a map of its items, tabular data a list of its rows, arrays lists.
   */
  public static Object convertMbeanAttributeValue(Object value) {
    if (value instanceof CompositeData) {
      CompositeData data = (CompositeData) value;
      Map<String, Object> map = new HashMap<>();
      for (String key : data.getCompositeType().keySet()) {
        map.put(key, convertMbeanAttributeValue(data.get(key)));
      }
      return map;
    }
    if (value instanceof TabularData) {
      List<Object> rows = new ArrayList<>();
      for (Object row : ((TabularData) value).values()) {
        rows.add(convertMbeanAttributeValue(row));
      }
      return rows;
    }
    if (value != null && value.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < Array.getLength(value); i++) {
        list.add(convertMbeanAttributeValue(Array.get(value, i)));
      }
      return list;
    }
    return value;
  }
}
