package com.ixsadex.spark.sql;

import org.datanucleus.ClassLoaderResolver;
import org.datanucleus.plugin.ConfigurationElement;
import org.datanucleus.plugin.Extension;
import org.datanucleus.plugin.ExtensionPoint;
import org.datanucleus.plugin.NonManagedPluginRegistry;

/**
 * The DataNucleus plugin registry of the SQL engine's Hive metastore, named by the setting
 * datanucleus.plugin.pluginRegistryClassName. DataNucleus 3.2 (every 3.2.x release) keeps a
 * type mapping only when the running JRE is at least the mapping's "java-version" (1.3 when
 * absent), and reads the JRE version as "1.minor": on Java 9+ ("17.0.x") every mapping is dropped
 * and the metastore fails with "java.lang.Long cant be mapped". This registry loads the plugins
 * as the default one does, then gives each mapping that is not restricted to one Java 1.x release
 * the version 1.0, which every JRE meets.
 */
public class MetastorePluginRegistry extends NonManagedPluginRegistry {

  static final String JAVA_VERSION = "java-version";

  public MetastorePluginRegistry(ClassLoaderResolver clr) {
    // Hive's own default bundle check: duplicate plugin jars on the classpath are only logged.
    super(clr, "LOG", true);
  }

  @Override
  public void registerExtensions() {
    super.registerExtensions();
    for (ExtensionPoint point : getExtensionPoints()) {
      for (Extension extension : point.getExtensions()) {
        for (ConfigurationElement element : extension.getConfigurationElements()) {
          String version = element.getAttribute(JAVA_VERSION);
          if (!"true".equalsIgnoreCase(element.getAttribute("java-version-restricted"))
              && (version == null || version.startsWith("1."))) {
            element.putAttribute(JAVA_VERSION, "1.0");
          }
        }
      }
    }
  }
}
