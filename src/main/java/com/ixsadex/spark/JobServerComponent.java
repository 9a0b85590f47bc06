/*
 * Starts the Spark job server once the Spark cluster is ready, giving it a config file built from
 * a classpath template. The constructor finds the template and throws at once if it is absent.
 * init, run when startup is ready, fills in the master URL and port, writes the result to a temp
 * file and passes that file's path to JobServer.main.
 */
package com.ixsadex.spark;

import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.spark.cluster.DefaultSparkCluster;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import spark.jobserver.JobServer;

public class JobServerComponent {
  private static final Logger log = LoggerFactory.getLogger(JobServerComponent.class);

  /**
   * Template location resolved once in the constructor and reopened on each init call.
   */
  private final URL fusionConfUrl;


  private final ConfigurationComponent configurationComponent;

  @Inject
  public JobServerComponent(ConfigurationComponent config) throws Exception {
    configurationComponent = config;
    // The template name defaults to fusion.conf, and the port defaults to 8090 in init when the
    // key is unset.
    final String confFileName = configurationComponent.getString("com.ixsadex.spark.jobserver.conf-file-name", "fusion.conf");
    final URL confUrl = getClass().getClassLoader().getResource(confFileName);
    if(confUrl == null) {
      log.error("Could not load '" + confFileName + "' template from jar");
      throw new IllegalArgumentException("Could not load '" + confFileName + "' template from classpath");
    }
    fusionConfUrl = confUrl;
  }

  @WhenReady
  public void init(DefaultSparkCluster sparkMaster) {

    final String jobServerPort = configurationComponent.getString("fusion.spark.jobserver.port", "8090");
    final String sparkURL = sparkMaster.getMasterURL();
    log.info("Writing out JobServer configuration pointing to master " + sparkURL);
    try {
      final File tmp = File.createTempFile("fusion-job-server", "conf");
      final String conf;
      try (InputStream inputStream = fusionConfUrl.openStream()) {
        conf = IOUtils.toString(inputStream, "UTF-8");
      }
      // Literal text replacement, not config substitution: every ${master.url} and ${port} in the
      // template is swapped for the values read above.
      final String newConf = conf.replace("${master.url}", sparkURL)
                                 .replace("${port}", jobServerPort);

      try (FileOutputStream outputStream = new FileOutputStream(tmp)) {
        IOUtils.write(newConf, outputStream, "UTF-8");
      }
      // The job server reads all its settings from the absolute path of the filled-in temp file.
      JobServer.main(new String[]{tmp.getAbsolutePath()});
    } catch (final IOException e) {
      log.error("Error while attempting to write out a temp file for spark-jobserver. It will not start correctly; please correct this error and restart. Error was: ", e);
      Throwables.propagate(e);
    }
  }
}
