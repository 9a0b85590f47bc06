/*
 * Starts a one-off background build of the shaded Spark class path once startup marks this
 * component ready. This way init returns without waiting for the build. The worker thread asks
 * SparkClassPath for a ShadedClassPath, calls create on it and only logs the outcome.
 */
package com.ixsadex.spark;

import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.exec.ShadedClassPath;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.client.SparkClassPath;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
public class BuildShadedJarRegistrar {

  private final Logger LOG = LoggerFactory.getLogger(getClass());
  private final SparkClassPath sparkClassPath;

  @Inject
  public BuildShadedJarRegistrar(SparkClassPath sparkClassPath) {
    this.sparkClassPath = sparkClassPath;
  }

  @WhenReady
  public void init () throws RESTError {
    // Each call to init starts a separate thread; the build result is not returned to init or
    // stored.
    BuildShadedJarThread bSThread = new BuildShadedJarThread();
    bSThread.start();
  }


  class BuildShadedJarThread extends Thread {

    @Override
    public void run() {
      // Initially build the shaded jar in the background
      try {
        LOG.info("Building shaded jar for Fusion in the background");
        ShadedClassPath classPath = sparkClassPath.createClassPath();
        // The created paths are copied into a list only to check whether it is empty.
        List<String> paths = Lists.newArrayList(classPath.create());
        if (paths.isEmpty()) {
          LOG.warn("No file paths returned from shaded classpath. That isn't right.");
        }
      } catch (IOException e) {
        // Only the message is logged at error level; the full stack trace appears at debug level.
        LOG.error("Error building the shaded jar. Exception: {}", e.getMessage());
        LOG.debug("Error building the shaded jar", e);
      }
    }
  }
}
