package com.ixsadex.apollo.agent;

/**
 * Source of {@link Agent} instances.
 * 
 */
public interface AgentService {
  /**
   * Returns an {@link Agent}. If one does not exist, it will create and initialize an agent using the provided ZooKeeper connect string.
   * @param connect the ZooKeeper connect string.
   * @return an {@link Agent}.
   */
  Agent getAgent(String connect);

  /**
   * Returns an {@link Agent}. If one does not exist, it will create one. If <code>startAgent</code> then an agent process will also be started.
   * @param connect the ZooKeeper connect string.
   * @param startAgent whether or not to actually start an external agent process.
   * @return an {@link Agent}.
   */
  Agent getAgent(String connect, boolean startAgent);

  /**
   * Return true if the agent service has been initialized and is running. Return false otherwise.
   */
  boolean isRunning();
}
