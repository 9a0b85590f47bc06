package com.ixsadex.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.spark.master.MasterStore;
import com.netflix.config.ConfigurationManager;
import com.netflix.governator.lifecycle.LifecycleManager;

import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * The spark-master service's main (SparkMaster, as the java launcher starts it): its injector takes
 * the settings of the configuration, starts the master and registers it in ZooKeeper.
 */
public class SparkMasterTest {

  @Test
  public void mainStartsTheMasterFromTheConfiguration() throws Exception {
    if (!ConfigurationManager.isConfigurationInstalled()) {
      // what main does first: the process configuration, with its layers, is installed
      CLIUtils.readCommandlineArgs(new String[0]);
    }
    String[] keys = {"curator.zk.connect", "fusion.spark.master.port", "fusion.spark.master.webui.port",
        "spark.deploy.recoveryMode"};
    try (TestingServer zk = new TestingServer(true)) {
      // as the java launcher passes them: system properties, the first layer of the configuration
      System.setProperty("curator.zk.connect", zk.getConnectString());
      System.setProperty("fusion.spark.master.port", "0");
      System.setProperty("fusion.spark.master.webui.port", "0");
      System.setProperty("spark.deploy.recoveryMode", "NONE");
      SparkMaster main = new SparkMaster();
      try {
        SparkMasterComponent master = main.getInjector().getInstance(SparkMasterComponent.class);
        MasterStore store = main.getInjector().getInstance(MasterStore.class);
        // init runs once ZooKeeper is connected (@WhenReady)
        List<MasterConfig> masters = store.getItems();
        for (int i = 0; i < 100 && masters.isEmpty(); i++) {
          Thread.sleep(200);
          masters = store.getItems();
        }
        assertEquals(1, masters.size());
        assertEquals(master.getPort(), masters.get(0).getPort());
        // port 0 from the configuration: a free port, not the default 8766
        assertNotEquals(8766, master.getPort());
      } finally {
        if (main.getInjector().getInstance(SparkMasterComponent.class).getRpcEnv() != null) {
          main.getInjector().getInstance(SparkMasterComponent.class).getRpcEnv().shutdown();
        }
        main.getInjector().getInstance(LifecycleManager.class).close();
      }
    } finally {
      for (String key : keys) {
        System.clearProperty(key);
      }
    }
  }
}
