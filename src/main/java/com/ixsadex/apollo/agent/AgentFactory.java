/*
 * Hands out Agent instances, optionally local ones, and reports whether it is running.
 */
package com.ixsadex.apollo.agent;

public interface AgentFactory {
    Agent getAgent();

    Agent getAgent(boolean local);

    boolean isRunning();
}
