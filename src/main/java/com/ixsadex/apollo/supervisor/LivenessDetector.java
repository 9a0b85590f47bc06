/*
 * Reports a process as alive or dead, with a check interval and a failure limit.
 */
package com.ixsadex.apollo.supervisor;

public interface LivenessDetector {

    public enum State {ALIVE, DEAD}

    int checkIntervalMillis();
    int maxSuccessiveFailures();

   State getState(FusionProcess service);
}
