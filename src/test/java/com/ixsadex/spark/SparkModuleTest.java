/*
 * Inspects SparkModule's bindings without creating an injector: Elements.getElements records the
 * module's binding statements, and the tests look up which class each interface is linked to. The
 * mode and driver type go into the global Archaius configuration before the module is built,
 * because the recorded bindings depend on them. The @After hook clears both keys. The last test
 * builds a SparkJobFactory directly from two builders to check lookup by job type.
 */
package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Binding;
import com.google.inject.Key;
import com.google.inject.spi.Element;
import com.google.inject.spi.Elements;
import com.google.inject.spi.LinkedKeyBinding;
import com.google.inject.spi.UntargettedBinding;
import com.ixsadex.spark.client.SparkClient;
import com.ixsadex.spark.client.SparkClientLocal;
import com.ixsadex.spark.client.SparkClientProxy;
import com.ixsadex.spark.cluster.DefaultSparkClusterProvider;
import com.ixsadex.spark.cluster.DefaultSparkClusterRegistrar;
import com.ixsadex.spark.cluster.LocalSparkClusterRegistrar;
import com.ixsadex.spark.job.SparkJob;
import com.ixsadex.spark.job.SparkJobBuilder;
import com.ixsadex.spark.job.SparkJobFactory;
import com.ixsadex.spark.job.WordcountJob;
import com.ixsadex.spark.job.WordcountJobBuilder;
import com.ixsadex.spark.job.WordcountJobConfig;
import com.ixsadex.spark.job.dataexplorer.LevenshteinSpellCheckingJobBuilder;
import com.netflix.config.ConfigurationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The local/master switch of the API's Spark module (fusion.spark.mode, fusion.spark.driver.type)
 * and the job types it registers.
 */
public class SparkModuleTest {

  /**
   * The configuration instance is process-wide, so the values would persist into the next test.
   * The master-mode test relies on neither key being set.
   */
  @After
  public void clear() {
    ConfigurationManager.getConfigInstance().clearProperty(SparkModule.FUSION_SPARK_MODE);
    ConfigurationManager.getConfigInstance().clearProperty(SparkModule.FUSION_SPARK_DRIVER_TYPE);
  }

  /**
   * Returns the raw class of the first bind(type).to(X) whose key is exactly Key.get(type), with
   * no annotation. Instance or provider bindings are not LinkedKeyBinding, so they fall through to
   * the AssertionError.
   */
  private static Class<?> target(List<Element> elements, Class<?> type) {
    for (Element element : elements) {
      if (element instanceof LinkedKeyBinding && ((Binding<?>) element).getKey().equals(Key.get(type))) {
        return ((LinkedKeyBinding<?>) element).getLinkedKey().getTypeLiteral().getRawType();
      }
    }
    throw new AssertionError("no binding of " + type.getName());
  }

  @Test
  public void localModeRunsJobsInTheLocalClient() {
    // The mode local[2] together with the driver type "local" is the combination that selects the
    // in-process client.
    ConfigurationManager.getConfigInstance().setProperty(SparkModule.FUSION_SPARK_MODE, "local[2]");
    ConfigurationManager.getConfigInstance().setProperty(SparkModule.FUSION_SPARK_DRIVER_TYPE, "local");
    List<Element> elements = Elements.getElements(new SparkModule());

    assertEquals(SparkClientLocal.class, target(elements, SparkClient.class));
    assertEquals(LocalSparkClusterRegistrar.class, target(elements, DefaultSparkClusterProvider.class));
    // the job builders found by their @Name go into the set the job factory is built from
    List<Class<?>> builders = new ArrayList<>();
    for (Element element : elements) {
      // Collects the target of every linked binding whose key is a SparkJobBuilder subtype; the
      // assertion's message lists them.
      if (element instanceof LinkedKeyBinding
          && SparkJobBuilder.class.isAssignableFrom(((Binding<?>) element).getKey().getTypeLiteral().getRawType())) {
        builders.add(((LinkedKeyBinding<?>) element).getLinkedKey().getTypeLiteral().getRawType());
      }
    }
    assertTrue(builders.toString(), builders.contains(WordcountJobBuilder.class));
    // An untargetted binding is a bare bind(SparkJobFactory.class), which leaves Guice to
    // construct the factory itself.
    assertTrue(elements.stream().anyMatch(e -> e instanceof UntargettedBinding
        && ((Binding<?>) e).getKey().equals(Key.get(SparkJobFactory.class))));
  }

  @Test
  public void masterModeSendsJobsToTheDriverProcesses() {
    // Nothing is set here, so this is what the module binds by default.
    List<Element> elements = Elements.getElements(new SparkModule());

    assertEquals(SparkClientProxy.class, target(elements, SparkClient.class));
    assertEquals(DefaultSparkClusterRegistrar.class, target(elements, DefaultSparkClusterProvider.class));
  }

  @Test
  public void localModeAloneKeepsTheDriverProcessesAndRecordsTheLocalDriverType() {
    ConfigurationManager.getConfigInstance().setProperty(SparkModule.FUSION_SPARK_MODE, "local");
    List<Element> elements = Elements.getElements(new SparkModule());

    // the driver type is read before the mode sets it, so the drivers (Spark in local mode) stay
    assertEquals(SparkClientProxy.class, target(elements, SparkClient.class));
    assertEquals(LocalSparkClusterRegistrar.class, target(elements, DefaultSparkClusterProvider.class));
    // The driver type was unset before the module was built and reads "local" after it, so
    // building the module wrote it.
    assertEquals("local", ConfigurationManager.getConfigInstance().getString(SparkModule.FUSION_SPARK_DRIVER_TYPE));
  }

  @Test
  public void jobFactoryBuildsJobsByTypeAndRefusesUnknownTypes() throws Throwable {
    SparkJobFactory factory = new SparkJobFactory(new HashSet<>(Arrays.asList(
        new WordcountJobBuilder(), new LevenshteinSpellCheckingJobBuilder())));

    // The config's type selects the wordcount builder, and the run id passes through to the job.
    SparkJob<WordcountJobConfig> job = factory.buildSparkJob("run-1", new WordcountJobConfig("wc", "/tmp/words.txt"));
    assertTrue(job instanceof WordcountJob);
    assertEquals("run-1", job.getJobRunId());
    assertTrue(factory.getRegisteredSparkJobTypes().containsKey("wordcount"));
    // the levenshtein builder is marked experimental
    assertEquals(new HashSet<>(Arrays.asList("levenshtein")), factory.getExperimentalTypes());
    try {
      // The anonymous subclass keeps a valid wordcount config but reports a type that no builder
      // registers.
      factory.buildSparkJob("run-2", new WordcountJobConfig("wc", "/tmp/words.txt") {
        @Override
        public String getType() {
          return "unknown";
        }
      });
      fail("an unknown job type is refused");
    } catch (IllegalArgumentException expected) {
      assertTrue(expected.getMessage(), expected.getMessage().contains("'unknown' not found"));
    }
  }
}
