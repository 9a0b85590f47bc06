/*
 * Holds a cluster-wide identifier stored in ZooKeeper at a fixed path. Once Curator is ready, init
 * reads the id if the node exists; otherwise it generates a random UUID and creates the node. If
 * another server creates the node first, the stored value is read instead, so the servers end up
 * sharing one id. Any other failure is only logged, leaving the id null or set to the locally
 * generated value.
 */
package com.ixsadex.apollo.usage;

import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.nio.charset.Charset;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoBindSingleton
public class ServerInfo {
    private static final Logger LOG = LoggerFactory.getLogger(ServerInfo.class);

    private String CLUSTER_ID_ZK_PATH = "/cluster-id";
    private String clusterId;

    @Inject
    public ServerInfo(final CuratorComponent curatorComponent) {
    }

    @WhenReady
    public void init(final CuratorComponent curatorComponent) {
        initClusterId(curatorComponent.get());
    }

    private void initClusterId(CuratorFramework curator) {
        try {
            if (curator.checkExists().forPath(CLUSTER_ID_ZK_PATH) != null) {
                byte[] bytes = curator.getData().forPath(CLUSTER_ID_ZK_PATH);
                this.clusterId = new String(bytes, Charset.forName("UTF-8"));
            } else {
                clusterId = UUID.randomUUID().toString();
                try {
                    curator.create().forPath(CLUSTER_ID_ZK_PATH, clusterId.getBytes(Charset.forName("UTF-8")));
                } catch (KeeperException.NodeExistsException e) {
                    this.clusterId = new String(curator.getData().forPath(CLUSTER_ID_ZK_PATH), Charset.forName("UTF-8"));
                }
            }
        } catch (Exception e) {
            LOG.warn("Could not read/write cluster id from/to Zk", e);
        }
    }

    /**
     * Returns null until init has set the id.
     */
    public String getClusterId() {
        return clusterId;
    }
}
