package com.ixsadex.apollo.agent;

import com.google.common.base.Splitter;
import com.ixsadex.apollo.launcher.Exceptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.configuration.Configuration;

/**
 * Service names in the configuration. A service is a section with a "type" ("solr.type = solr");
 * a group lists names ("group.default = zookeeper, solr"), and "all" is the group "all" when it is
 * defined, else every service.
 */
public class ServiceUtil {

  public static final String GROUP_PREFIX = "group";
  public static final String ALL = "all";
  public static final String AGENT = "agent";

  /**
   * Expands groups (and groups within them) into services, in the order given, each once; no name
   * gives the group "default". An unknown name throws ServiceNotFoundException.
   */
  public static List<String> getServices(List<String> names, Configuration configuration) {
    Set<String> services = new LinkedHashSet<>();
    if (names == null || names.isEmpty()) names = Collections.singletonList("default");
    for (String name : names) {
      expand(name, configuration, services, new LinkedHashSet<>());
    }
    return new ArrayList<>(services);
  }

  private static void expand(String name, Configuration configuration, Set<String> services, Set<String> groupsSeen) {
    String group = configuration.getString(GROUP_PREFIX + "." + name);
    if (group != null && groupsSeen.add(name)) {
      for (String member : Splitter.on(',').trimResults().omitEmptyStrings().split(group)) {
        expand(member, configuration, services, groupsSeen);
      }
    } else if (ALL.equals(name)) {
      services.addAll(getAllServiceNames(configuration));
    } else if (isService(name, configuration)) {
      services.add(name);
    } else if (group == null) {
      throw new Exceptions.ServiceNotFoundException(name);
    }
  }

  private static boolean isService(String name, Configuration configuration) {
    return !"default".equals(name) && !GROUP_PREFIX.equals(name) && configuration.containsKey(name + ".type");
  }

  /**
   * Every service section but the agent's (the agent runs the others), in the order of the group
   * "all" where it names them.
   */
  public static List<String> getAllServiceNames(Configuration configuration) {
    Set<String> names = new LinkedHashSet<>();
    String all = configuration.getString(GROUP_PREFIX + "." + ALL);
    if (all != null) {
      for (String name : Splitter.on(',').trimResults().omitEmptyStrings().split(all)) {
        if (!AGENT.equals(name) && isService(name, configuration)) {
          names.add(name);
        }
      }
    }
    for (Iterator<String> keys = configuration.getKeys(); keys.hasNext(); ) {
      String key = keys.next();
      String name = key.substring(0, Math.max(0, key.length() - 5));
      if (key.endsWith(".type") && name.indexOf('.') < 0 && !AGENT.equals(name) && isService(name, configuration)) {
        names.add(name);
      }
    }
    return new ArrayList<>(names);
  }
}
