package com.ixsadex.apollo.jobs;

import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;

public interface JobBackendFactory {
    /**
     * Given job type name, return a JobBackend that can manage Jobs of this type
     * @param jobType Job type
     * @return JobBackend for this job type
     */
    JobBackend getBackendForName(String jobType, AuthorizationContext authorizationContext);

    /**
     * Type names accepted by getBackendForName.
     */
    List<String> getNames();
}
