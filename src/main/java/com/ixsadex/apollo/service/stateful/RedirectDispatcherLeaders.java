package com.ixsadex.apollo.service.stateful;

import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;
import org.apache.curator.framework.recipes.leader.Participant;
import org.apache.curator.utils.ZKPaths;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leader elections of the stateful services, one per service name: the participants are the
 * service instances (their URIs), and calls marked {@code @Stateful(redirectAll = true)} are sent
 * to the leader's URI.
 */
@Singleton
public class RedirectDispatcherLeaders implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(RedirectDispatcherLeaders.class);

  public static final String LEADERS_PATH = "/stateful-leaders";

  private final CuratorComponent curator;
  private final Map<String, LeaderLatch> latches = new ConcurrentHashMap<>();

  @Inject
  public RedirectDispatcherLeaders(CuratorComponent curator) {
    this.curator = curator;
  }

  /**
   * Joins the election of the service with this instance's id; the listener hears when this
   * instance gains or loses the leadership.
   */
  public synchronized void registerLeaderRedirection(String serviceName, String id, LeaderLatchListener listener) throws Exception {
    LeaderLatch previous = latches.remove(serviceName);
    if (previous != null) {
      previous.close();
    }
    LeaderLatch latch = new LeaderLatch(curator.get(), ZKPaths.makePath(LEADERS_PATH, serviceName), id);
    latch.addListener(listener);
    latch.start();
    latches.put(serviceName, latch);
    LOG.info("Joined leader election of {} as {}", serviceName, id);
  }

  /**
   * The id (URI) of the current leader of the service, if it has one.
   */
  public Optional<String> getLeaderId(String serviceName) {
    LeaderLatch latch = latches.get(serviceName);
    if (latch == null) {
      return Optional.empty();
    }
    try {
      Participant leader = latch.getLeader();
      return leader != null && leader.isLeader() ? Optional.of(leader.getId()) : Optional.empty();
    } catch (Exception e) {
      LOG.warn("Could not read the leader of {}: {}", serviceName, e.getMessage());
      return Optional.empty();
    }
  }

  public boolean isLeader(String serviceName) {
    LeaderLatch latch = latches.get(serviceName);
    return latch != null && latch.hasLeadership();
  }

  @PreDestroy
  @Override
  public synchronized void close() throws IOException {
    for (LeaderLatch latch : latches.values()) {
      latch.close();
    }
    latches.clear();
  }
}
