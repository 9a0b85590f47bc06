package com.ixsadex.apollo.agent.config;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.apollo.config.ApolloConfigurationFactory;
import com.ixsadex.apollo.config.ReloadableCompositeConfiguration;
import com.ixsadex.apollo.launcher.model.FusionDirectories;
import com.ixsadex.apollo.launcher.model.LaunchConfig;
import com.netflix.config.ConcurrentCompositeConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.SystemUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {
  private final static Logger log = LoggerFactory.getLogger(ConfigUtil.class);
  public static String FUSION_HOME = "FUSION_HOME";

  /**
   * Load default configuration for Fusion with all standard overrides: system properties, then the
   * environment when useEnvironment is set, then the named files. With requireFusionHome, a home
   * that cannot be found is an error.
   */
  public static ReloadableCompositeConfiguration loadBaseConfiguration(boolean useEnvironment, boolean requireFusionHome, String ... baseConfigNames) {
    Optional<String> fusionHome = getFusionHome();
    ReloadableCompositeConfiguration config;
    try {
      if (fusionHome.isPresent()) {
        System.setProperty(FUSION_HOME, fusionHome.get());
      } else if (requireFusionHome) {
        throw new IllegalStateException("no Fusion home");
      }
      if ( baseConfigNames != null && baseConfigNames.length > 0) {
        config = new ApolloConfigurationFactory().createConfiguration("META-INF/conf", baseConfigNames);
      } else {
        config = new ApolloConfigurationFactory().createConfiguration();
      }
      if (useEnvironment) {
        config.addConfigurationAtIndex(new EnvironmentConfiguration(), "environment", 1);
      }

      // A FUSION_HOME from the config file only applies when no system property exists, so a home
      // found by getFusionHome always wins.
      if (config.containsKey(FUSION_HOME) && System.getProperty(FUSION_HOME) == null) {
        System.setProperty(FUSION_HOME, config.getString(FUSION_HOME));
      }

      // Copies the home under the default prefix, e.g. "default.FUSION_HOME" and
      // "default.fusionHome"; the value is null if no home was found anywhere.
      config.setProperty(defaultKey + '.' + FUSION_HOME, System.getProperty(FUSION_HOME));
      config.setProperty(defaultKey + '.' + "fusionHome", System.getProperty(FUSION_HOME));

      return config;
    } catch (Exception e) {
      // Any load failure without a known home becomes a hint about setting FUSION_HOME; with a
      // home, the original exception propagates.
      if (!fusionHome.isPresent()) {
        String varname;
        if (SystemUtils.IS_OS_WINDOWS) {
          varname = "%" + FUSION_HOME + "%";
        } else {
          varname ="$" + FUSION_HOME;
        }
        throw new IllegalStateException(varname+" is not defined. "+
          "Please set a "+varname+" environment variable, or pass in -DFUSION_HOME=<your home> on the command line, or"
          + " run this command from an existing " + varname + " directory.");
      }
      throw e;
    }
  }

  public static ReloadableCompositeConfiguration loadBaseConfiguration() {
    // An empty name list selects the factory's default configuration.
    return loadBaseConfiguration(false, false);
  }

  /**
   * Reads one service's section as clazz: the "default." keys, then the service's own keys over
   * them, with the prefix taken off and dotted keys nested (so "solr.zk.connect" fills the zk
   * object). The service name is the config's name, and a launch config's per-service directories
   * default to a folder of the base var dir: varDir = baseVarDir/name, pidFile = varDir/name.pid.
   */
  public static <T> T getServiceConfiguration(ObjectMapper mapper, Configuration config, String serviceName, Class<T> clazz) throws IOException {
    ObjectNode tree = mapper.createObjectNode();
    for (String prefix : new String[]{defaultKey, serviceName}) {
      Iterator<String> keys = config.getKeys(prefix);
      while (keys.hasNext()) {
        String key = keys.next();
        String[] path = key.substring(prefix.length() + 1).split("\\.");
        ObjectNode node = tree;
        for (int i = 0; i < path.length - 1; i++) {
          node = node.get(path[i]) instanceof ObjectNode ? (ObjectNode) node.get(path[i]) : node.putObject(path[i]);
        }
        node.put(path[path.length - 1], config.getString(key));
      }
    }
    tree.put("name", serviceName);
    T result = mapper.treeToValue(tree, clazz);
    if (result instanceof LaunchConfig) {
      FusionDirectories dirs = ((LaunchConfig) result).getFusionDirectories();
      if (dirs.getVarDir() == null && dirs.getBaseVarDir() != null) {
        dirs.setVarDir(Paths.get(dirs.getBaseVarDir(), serviceName).toString());
      }
      if (dirs.getPidFile() == null && dirs.getVarDir() != null) {
        dirs.setPidFile(Paths.get(dirs.getVarDir(), serviceName + ".pid").toString());
      }
    }
    return result;
  }


  public static String defaultKey = "default";

  /**
   * Get the (hopefully) correct FUSION_HOME.
   *
   * Checks for:
   *   * ``fusion.home`` and ``FUSION_HOME`` in the system properties
   *   * ``FUSION_HOME`` in the environment
   *   * In the current working directory or its parent.
   */
  public static Optional<String> getFusionHome() {
    Optional<String> optional = findFusionHome();
    if (optional.isPresent()) {
      // Normalizes separators, e.g. "C:\fusion" becomes "C:/fusion".
      return Optional.of(FilenameUtils.separatorsToUnix(optional.get()));
    } else {
      return optional;
    }
  }

  /**
   * Lookup order: FUSION_HOME property, "fusion.home" property, FUSION_HOME environment variable,
   * then the working directory and its parent.
   */
  private static Optional<String> findFusionHome() {
    String areYouMyHome = System.getProperty(FUSION_HOME);
    if (areYouMyHome != null) {
      log.debug("Found FUSION_HOME in system properties: {}", areYouMyHome);
      return Optional.of(areYouMyHome);
    }
    areYouMyHome = System.getProperty("fusion.home");
    if (areYouMyHome != null) {
      log.debug("Found FUSION_HOME in 'fusion.home' system property: {}", areYouMyHome);
      return Optional.of(areYouMyHome);
    }
    areYouMyHome = System.getenv(FUSION_HOME);
    if (areYouMyHome != null) {
      log.debug("Found FUSION_HOME in env variables: {}", areYouMyHome);
      return Optional.of(areYouMyHome);
    }

    // Now try to guess: the current directory or its parent counts as Fusion home
    // if it contains the conf, bin and apps folders.
    Path cwd = Paths.get("").toAbsolutePath();
    areYouMyHome = isAFusionHome(cwd);
    if (areYouMyHome != null) {
      log.debug("Found FUSION_HOME in CWD: {}", areYouMyHome);
      return Optional.of(areYouMyHome);
    }
    areYouMyHome = cwd.getParent() == null ? null : isAFusionHome(cwd.getParent());
    if (areYouMyHome != null) {
      log.debug("Found FUSION_HOME in 'CWD/..': {}", areYouMyHome);
      return Optional.of(areYouMyHome);
    }

    return Optional.absent();
  }

  protected static String isAFusionHome(Path cwd) {
    // All three names must exist; exists() also accepts plain files, not only directories.
    if ((cwd.resolve("conf").toFile().exists() &&
      cwd.resolve("bin").toFile().exists() &&
      cwd.resolve("apps").toFile().exists())) {
      return cwd.toString();
    } else {
      return null;
    }
  }

  protected static int getZKConfigIndex(ConcurrentCompositeConfiguration config) {
    Configuration c = config.getConfiguration("zk.placeholder");
    return config.getIndexOfConfiguration((AbstractConfiguration) c);
  }

  /**
   * Only URI syntax is checked; null counts as valid.
   */
  public static boolean validConnect(String connect) {
    if ( connect != null ) {
      try {
        new URI(connect);
      } catch ( URISyntaxException e ) {
        log.error("argument to '--connect' should be a URI");
        return false;
      }
    }
    return true;
  }


  public static Configuration getConfiguration(Configuration config, String connect) throws MalformedURLException {
    // A null or empty connect string returns the config unchanged.
    if (connect != null && !connect.isEmpty()) {

      Configuration externalConfiguration = getExternalConfiguration(connect);

      if (externalConfiguration != null &&
        config instanceof ConcurrentCompositeConfiguration) {
        // The external configuration is inserted at the placeholder's position in the composite,
        // so it sits ahead of the placeholder and everything after it.
        int zkConfigIndex = getZKConfigIndex((ConcurrentCompositeConfiguration) config);
        ((ConcurrentCompositeConfiguration) config).addConfigurationAtIndex((AbstractConfiguration) externalConfiguration, connect, zkConfigIndex);
        // override default behavior here too ..
        config.setProperty("explicitZKConnect", "true");
      }
    }
    return config;
  }

  private static final URLStreamHandler ZK_HANDLER = new URLStreamHandler() {
    @Override
    protected URLConnection openConnection(URL u) throws IOException {
      throw new IOException("no connection handler for " + u);
    }
  };

  protected static  Configuration getExternalConfiguration(String connect) throws MalformedURLException {
    URL connectURL = connect.regionMatches(true, 0, "zk:", 0, 3) ? new URL(null, connect, ZK_HANDLER) : new URL(connect);

    Configuration baseConfiguration;
    if (connectURL.getProtocol().equals("zk")) {
      baseConfiguration = loadConfigurationFromZookeeper(connectURL);
    } else {
      baseConfiguration = loadConfigurationFromService(connectURL);
    }
    return baseConfiguration;
  }

  protected static Configuration loadConfigurationFromService(URL serviceURL) {
    // TODO: implement
    return null;
  }

  protected static Configuration loadConfigurationFromZookeeper(URL zkConnectURL) {
    // TODO: implement
    return null;
  }

  /**
   * Given a key, value pair, this method decides how to parse it into a map.
   * It can be represented either as JSON or as a set of key value pairs in the form key1=value1,key2=value2.
   *
   * Example outputs:
   * * ``getAsMap("{\"foo\":\"1\", \"goo\":\"2\"}") -> { foo=1, goo=2 }``
   * * ``getAsMap("foo=1,goo=2") -> { foo=1, goo=2 }``
   * * ``getAsMap("foo") -> { foo=null }``
   *
   * @param mapper the JSON mapper
   * @param name name of parameter we are reading
   * @param value the value of the parameter
   * @return a map of the pair.
   */
  public static Map<String, String> getAsMap(ObjectMapper mapper, String name, String value) {
    if (value == null) return Collections.emptyMap();
    // Leading whitespace is ignored when detecting JSON.
    if (value.trim().startsWith("{")) {
      try {
        return mapper.readValue(value, new TypeReference<Map<String, String>>(){});
      } catch (IOException e) {
        throw new IllegalArgumentException("Value of '" + name + "' looks like a JSON map value, but could not be parsed as valid JSON: '" + value + "' (" + e.getMessage() + ")");
      }
    } else if (value.contains("=")) {
      // Guava throws IllegalArgumentException for an entry without '=' (as in "a=1,b") or a
      // repeated key; keys and values are not trimmed.
      return Splitter.on(',').withKeyValueSeparator('=').split(value);
    } else {
      // Without '=', the whole value becomes a single key mapped to null.
      return Collections.singletonMap(value, null);
    }
  }

  /**
   * Given a key, value pair, this method decides how to parse it into a list.
   * It can be represented either as a JSON list or as a single value.
   *
   * Example outputs:
   * * ``getAsList("[\"foo\", \"goo\"]") -> [ foo, goo ]``
   * * ``getAsList("foo") -> [ foo ]``
   *
   * @param mapper the JSON mapper
   * @param name name of parameter we are reading
   * @param value the value of the parameter
   * @return a list of the values.
   */
  public static List<String> getAsList(ObjectMapper mapper, String name, String value) throws IOException {
    if (value == null) return Collections.emptyList();
    // Only values starting with '[' after trimming are parsed as JSON; anything else is one
    // element.
    if (value.trim().startsWith("[")) {
      try {
        return mapper.readValue(value, new TypeReference<List<String>>(){});
      } catch (IOException e) {
        throw new IllegalArgumentException("Value of '" + name + "' looks like a JSON list value, but could not be parsed as valid JSON: '" + value + "'");
      }
    } else {
      return Collections.singletonList(value);
    }
  }
}
