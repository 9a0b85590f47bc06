/*
 * Base for factories that hand out a single lazily built Agent, leaving subclasses to decide how
 * it is built and what counts as running. getAgent(startAgent) calls initializeAgent only when
 * isRunning() is false, then returns whatever the agent field holds, which stays null if
 * initialization did not set it.
 */
package com.ixsadex.apollo.agent;

import com.google.common.base.Throwables;
import com.ixsadex.apollo.Application;
import com.ixsadex.apollo.launcher.model.AgentLaunchConfig;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.configuration.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseAgentFactory implements AgentFactory {
  protected final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Static, so every factory instance of every subclass serializes on the same lock.
   */
  private static final Lock lock = new ReentrantLock();
  /**
   * Set by subclasses inside initializeAgent; it is only read and written here while the lock is
   * held.
   */
  Agent agent;
  final Application application;
  final Configuration configuration;
  final AgentLaunchConfig agentLaunchConfig;

  protected BaseAgentFactory(final Application application,
                             final Configuration configuration,
                             final AgentLaunchConfig agentLaunchConfig) {
    this.application = application;
    this.configuration = configuration;
    this.agentLaunchConfig = agentLaunchConfig;
  }

  @Override
  public Agent getAgent() {
    return getAgent(true);
  }

  @Override
  public Agent getAgent(boolean startAgent) {
    lock.lock();
    try {
      // Checking and initializing under the lock keeps two threads from both building an agent.
      if (!isRunning()) initializeAgent(startAgent);
      return agent;
    } catch (IOException e) {
      log.error("Error creating a agent: " + e.getMessage());
      // Checked IOException is rethrown unchecked, since getAgent declares none.
      throw Throwables.propagate(e);
    } finally {
      lock.unlock();
    }
  }

  protected abstract void initializeAgent(boolean startAgent) throws IOException;

  protected AgentLaunchConfig getAgentLaunchConfig() throws IOException {
    return agentLaunchConfig;
  }
}
