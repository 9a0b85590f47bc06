/*
 * Makes sure a job config is stored for the job resource named in the constraint's config. Both
 * methods address the job by the canonical name of that resource. getState reads the stored config
 * for that name, and trySolve writes the constraint's config under it. trySolve does not consult
 * getState first, so each call sends the write.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureJobScheduleConstraint;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

public class EnsureJobScheduleConstraintSolver implements Solver<EnsureJobScheduleConstraint> {
    private final Provider<FusionClient> fusionClientProvider;

    @Inject
    public EnsureJobScheduleConstraintSolver(final Provider<FusionClient> fusionClientProvider) {
        this.fusionClientProvider = fusionClientProvider;
    }

    @Override
    public Class<EnsureJobScheduleConstraint> getConstraintType() {
        return EnsureJobScheduleConstraint.class;
    }

    @Override
    public ConstraintState trySolve(EnsureJobScheduleConstraint constraint) {
        final FusionTarget<JobClientResource> fusionTarget = fusionClientProvider.get().target(JobClientResource.class);
        // The config is written without reading what is stored, so an existing non-default config
        // for the same job is replaced.
        final FusionResponse fusionResponse = fusionTarget.run(resource -> resource.setJobConfig(constraint.getJobConfig().getJobResource().getCanonicalName(), constraint.getJobConfig()));

        // Success maps to SATISFIED without re-reading the config, and any failure maps to ERROR.
        if(fusionResponse.isSuccessful()) {
            return ConstraintState.SATISFIED;
        } else {
            return ConstraintState.ERROR;
        }
    }

    @Override
    public ConstraintState getState(EnsureJobScheduleConstraint constraint) {
        final FusionTarget<JobClientResource> fusionTarget = fusionClientProvider.get().target(JobClientResource.class);
        final FusionValueResponse<JobConfig> fusionResponse = fusionTarget.get(resource -> resource.getJobConfig(constraint.getJobConfig().getJobResource().getCanonicalName()));

        // Only the isDefault flag is checked, not whether the stored config equals the
        // constraint's. So any non-default config counts as SATISFIED.
        if(fusionResponse.isSuccessful() && !fusionResponse.get().isDefault()) {
            return ConstraintState.SATISFIED;
        } else if (fusionResponse.isSuccessful()) {
            return ConstraintState.UNSATISFIED;
        } else if (fusionResponse.getStatus().equals(Response.Status.NOT_FOUND)) {
            return ConstraintState.UNSATISFIED;
        } else {
            return ConstraintState.ERROR;
        }
    }
}
