/*
 * Holds one lazily created Agent that all callers share. getAgent runs under a lock, calls the
 * subclass's initializeAgent only while isRunning reports false, and then returns the agent field.
 * Subclasses decide what counts as running and how the agent is built, using getAgentLaunchConfig
 * to read the "agent" service configuration.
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

abstract class BaseAgentService implements AgentService {

  protected final Logger log = LoggerFactory.getLogger(this.getClass());

  private final Lock lock = new ReentrantLock();

  /**
   * Assigned by subclasses inside initializeAgent; getAgent reads it while holding the lock.
   */
  Agent agent;
  final Application application;
  final Configuration configuration;

  protected BaseAgentService(Application application, Configuration configuration) {
    this.application = application;
    this.configuration = configuration;
  }

  /**
   * @see AgentService#getAgent(String)
   */
  @Override
  public Agent getAgent(String connect) {
    // The one-argument form always asks for the agent process to be started.
    return getAgent(connect, true);
  }

  /**
   * @see AgentService#getAgent(String, boolean)
   */
  @Override
  public Agent getAgent(String connect, boolean startAgent) {
    // Holding the lock across the isRunning check and the initialization keeps concurrent callers
    // from initializing the agent twice.
    lock.lock();
    try {
      if (!isRunning()) {
        initializeAgent(connect, startAgent);
      }
      return agent;
    } catch (IOException e) {
      log.error("Error creating a agent: " + e.getMessage());
      // The IOException is rethrown unchecked, and the finally block still releases the lock.
      throw Throwables.propagate(e);
    } finally {
      lock.unlock();
    }
  }

  /**
   * Initializes the agent service in a thread-safe fashion.
   */
  protected abstract void initializeAgent(String connect, boolean startAgent) throws IOException;

  /**
   * Reads the "agent" service entry from the stored configuration; an IOException from that read
   * propagates to getAgent.
   */
  protected AgentLaunchConfig getAgentLaunchConfig(String connect) throws IOException {
    AgentLaunchConfig launch = application.getServiceConfiguration(configuration, "agent", AgentLaunchConfig.class);
    return launch;
  }
}
