/*
 * Defines the contract for launching, stopping and querying services. Each operation takes a
 * request model and returns a response model, and State lists the lifecycle states a service can
 * report.
 */
package com.ixsadex.apollo.agent;

import com.ixsadex.apollo.agent.model.LaunchRequest;
import com.ixsadex.apollo.agent.model.LaunchResponse;
import com.ixsadex.apollo.agent.model.StatusRequest;
import com.ixsadex.apollo.agent.model.StatusResponse;
import com.ixsadex.apollo.agent.model.StopRequest;
import com.ixsadex.apollo.agent.model.StopResponse;

public interface Agent {

    LaunchResponse launch(LaunchRequest request);

    StopResponse stop(StopRequest request);

    StatusResponse status(StatusRequest request);

    enum State {
        STARTING, RUNNING, STOPPING, STOPPED, FAILED, NOT_FOUND;

        /**
         * True for STOPPED, FAILED and NOT_FOUND; false for STARTING, RUNNING and STOPPING.
         */
        public boolean isTerminal() {
            return (this.equals(STOPPED) || this.equals(FAILED) || this.equals(NOT_FOUND));
        }
    }

}
