package com.ixsadex.spark.client;

import com.google.common.collect.Sets;
import com.google.inject.Singleton;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.exec.InheritedClassPath;
import com.ixsadex.apollo.exec.ShadedClassPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guice keeps one instance per injector, so every launcher in it uses the same classpath settings.
 */
@Singleton
public class SparkClassPath {
  private static final Logger log = LoggerFactory.getLogger(SparkClassPath.class);

  /**
   * Config property to control which jars on our classpath get shipped over to Spark when running a job
   */
  public static final String FUSION_SPARK_DRIVER_EXCLUSION_PATTERNS = "fusion.spark.driver.jar.exclusions";

  /**
   * A list of classes from our classpath that conflict with the Spark distribution classpath and must be relocated in the uber job jar
   */
  public static final String FUSION_SPARK_CLASSPATH_RELOCATIONS = "fusion.spark.classpath.relocations";

  /**
   * A list of classes from our classpath that we want excluded from the uber job jar because Spark should provide them
   */
  public static final String FUSION_SPARK_CLASSPATH_EXCLUSIONS = "fusion.spark.classpath.exclusions";


  /**
   * A list of classes from our classpath that we do NOT want excluded from the uber job jar because there are collisions on this path
   * that need to be overriden
   */
  public static final String FUSION_SPARK_CLASSPATH_EXCLUSION_OVERRIDE = "fusion.spark.classpath.exclusion.override";

  /**
   * Prefix for the uber job jar we create
   */
  public static final String SPARK_JAR_PREFIX = "spark-shaded-";

  protected final ConfigurationComponent configurationComponent;

  @Inject
  public SparkClassPath(ConfigurationComponent configurationComponent) {
    this.configurationComponent = configurationComponent;
  }

  /**
   * Creates a ShadedClassPath, an uber jar built from our classpath for running Spark jobs
   */
  public ShadedClassPath createClassPath() {
    // These patterns filter which jars on our classpath go into the shaded jar.
    List<String> exclusionPatterns = ConfigurationComponent.split(configurationComponent.getConfiguration().getString(
        FUSION_SPARK_DRIVER_EXCLUSION_PATTERNS, ""));

    Map<String, String> relocations = new HashMap<>();
    List<String> relocationArray = ConfigurationComponent.split(configurationComponent.getConfiguration().getString(FUSION_SPARK_CLASSPATH_RELOCATIONS));
    // Each listed package is moved under "shaded.", so com.google.common becomes
    // shaded.com.google.common. A duplicate entry maps to the same target.
    for (String s : relocationArray) {
      relocations.put(s, "shaded." + s);
    }

    List<String> exclusionArray = ConfigurationComponent.split(configurationComponent.getConfiguration().getString(FUSION_SPARK_CLASSPATH_EXCLUSIONS));
    // A set drops duplicate entries. Classes listed in the override set below stay in the jar even
    // if they match an exclusion.
    Set<String> classExclusions = Sets.newHashSet(exclusionArray);

    List<String> exclusionOverrideArray = ConfigurationComponent.split(configurationComponent.getConfiguration().getString(FUSION_SPARK_CLASSPATH_EXCLUSION_OVERRIDE));
    Set<String> exclusionOverride = Sets.newHashSet(exclusionOverrideArray);
    if (!exclusionOverride.isEmpty() && log.isDebugEnabled()) {
      log.debug("Found " + FUSION_SPARK_CLASSPATH_EXCLUSION_OVERRIDE + "=" + exclusionOverride);
    }

    // The calling thread's context class loader decides which classpath is read.
    return new ShadedClassPath(new InheritedClassPath(
        Thread.currentThread().getContextClassLoader(), exclusionPatterns, Collections.emptyList(), false), SPARK_JAR_PREFIX, relocations, classExclusions, null, true, exclusionOverride);
  }
}
