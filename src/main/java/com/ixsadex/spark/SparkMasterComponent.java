/*
 * Runs a standalone Spark master inside this service once its dependencies are ready. init builds
 * a SparkConf that points master recovery at ZooKeeper under the configured namespace and sets UI
 * retention and history-cleaner options from SparkMasterConfiguration. It then starts Spark's
 * master RPC endpoint and web UI. The ports actually bound are read back into inherited fields,
 * and host and port are recorded in MasterStore under a host:port id. getRpcEnv returns the
 * running RPC environment and stays null until init gets past startup.
 */
package com.ixsadex.spark;

import com.ixsadex.apollo.common.models.MasterConfig;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.conf.SparkMasterConfiguration;
import com.ixsadex.spark.master.MasterStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.inject.Inject;

import org.apache.spark.SparkConf;
import org.apache.spark.deploy.master.Master;
import org.apache.spark.rpc.RpcEnv;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import scala.Option;
import scala.Tuple3;

@AutoBindSingleton
public class SparkMasterComponent extends BaseSparkComponent {

    private static final Logger log = LoggerFactory.getLogger(SparkMasterComponent.class);

    private RpcEnv rpcEnv;
    private final SparkMasterConfiguration config;

    @Inject
    public SparkMasterComponent(SparkMasterConfiguration masterConfig) {
        super(masterConfig);
        this.config = masterConfig;
    }

    /**
     * Any exception during startup, including a failed store registration, ends the process with
     * exit status 1 instead of propagating.
     */
    @WhenReady
    public void init(CuratorComponent curatorComponent, MasterStore masterStore) throws Exception {

        try {
            // Tags log lines from this thread with the application host name.
            MDC.put(SparkUtil.HOSTNAME_MDC_KEY, configurationComponent.getAppHostname());

            // Passing true also loads any spark.* JVM system properties as defaults, which the
            // explicit sets below override.
            SparkConf conf = new SparkConf(true);
            conf.set("spark.deploy.recoveryMode", config.sparkDeployMode.get());
            conf.set("spark.deploy.zookeeper.url", curatorComponent.getZkConnect());

            // store the master info data in the configured zk namespace
            conf.set("spark.deploy.zookeeper.dir", getNamespace(curatorComponent) + "/spark");
            // number of spark job events to keep in the master history server for the UI
            conf.set("spark.ui.retainedJobs", String.valueOf(config.sparkUiRetainedJobs.get()));

            // May need to tune this for custom cores / concurrency settings
            // This is the max number of app/job metadata records to keep in memory for the UI
            conf.set("spark.deploy.retainedApplications", String.valueOf(config.sparkDeployRetainedApps.get()));
            conf.set("spark.deploy.retainedDrivers", String.valueOf(config.sparkDeployRetainedDrivers.get()));

            boolean cleanerEnabled = config.sparkHistoryFsCleanerEnabled.get();
            conf.set("spark.history.fs.cleaner.enabled", String.valueOf(cleanerEnabled));

            String maxAge = config.sparkHistoryFSCleanerMaxAge.get();
            conf.set("spark.history.fs.cleaner.maxAge", maxAge);
            log.info("Spark history cleaner enabled? {} with maxAge {}", cleanerEnabled, maxAge);

            setSparkProperties(conf);

            String host = configurationComponent.getAppHostname();
            Integer port = config.sparkMasterPort.get();
            Integer webUIPort = config.sparkMasterUIPort.get();

            log.info("Starting Spark master on "+host+" listening on port "+this.port+" with a web UI on "+this.webUIPort);

            log.info("Spark Conf: " + conf.toDebugString());
            // The bound ports can differ from the requested ones, so the returned tuple and the
            // RPC address supply the ports used below. The first element is the RPC environment
            // and the second is the bound web UI port.
            Tuple3<RpcEnv, Object, Option<Object>> rpcEnvPortWebPort =
                    Master.startRpcEnvAndEndpoint(host, port, webUIPort, conf);

            log.info("RPC Env: "+rpcEnvPortWebPort.toString());

            rpcEnv = rpcEnvPortWebPort._1();
            this.webUIPort = Integer.valueOf(rpcEnvPortWebPort._2().toString());
            this.port = rpcEnv.address().port();

            log.info("Started Spark master on "+host+" listening on port "+this.port+" with a web UI on "+this.webUIPort);

            // write the master info to zk
            try {
                // Registration runs only after the master is bound, so the stored ports are the
                // real ones.
                registerInZookeeper(masterStore, host, this.port, this.webUIPort);
            } catch (Exception e) {
                log.error("Error registering Spark Master in Zookeeper: ", e);
                // Rethrown so the outer handler exits the process after this more specific log.
                throw e;
            }

        } catch (Exception e) {
            log.error("Spark master failed to start due to {}", e);
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Stores a MasterConfig under the id host:port, so host node1 with port 7077 gives node1:7077.
     * Any existing entry with that id is deleted first, and a store error during the delete is
     * only logged, so the put is still attempted. A failing put propagates to the caller.
     */
    private void registerInZookeeper(MasterStore masterStore, String host, int port, int webUIPort)
            throws Exception {
        MasterConfig masterConfig = new MasterConfig(host, port, webUIPort);
        String itemId = host+":"+port; // master ID is based on its host + port combo
        try {
            if (masterStore.deleteItem(itemId)) {
                log.info("Deleted existing /spark-masters/"+itemId);
            }
        } catch (ItemStoreException ise) {
            log.warn("Failed to delete: /spark-masters/"+itemId+" due to: "+ise);
        }
        masterStore.putItem(itemId, masterConfig);
    }

    public RpcEnv getRpcEnv() {
        return rpcEnv;
    }
}
