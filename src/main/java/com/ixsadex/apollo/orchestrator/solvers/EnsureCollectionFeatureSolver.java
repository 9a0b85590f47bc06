/*
 * Reads a feature of a collection and, when it is off, turns it on with the constraint's params.
 * trySolve calls getState first and writes only when that read reports UNSATISFIED. getState
 * decides from the stored feature's enabled flag and from whether its params equal the
 * constraint's payload. A FusionClient is taken from the provider for each call.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureCollectionFeatureConstraint;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnsureCollectionFeatureSolver implements Solver<EnsureCollectionFeatureConstraint> {
    private static final Logger LOG = LoggerFactory.getLogger(EnsureCollectionFeatureSolver.class);

    private final Provider<FusionClient> fusionClientProvider;

    @Inject
    EnsureCollectionFeatureSolver(Provider<FusionClient> fusionClientProvider) {
        this.fusionClientProvider = fusionClientProvider;
    }

    @Override
    public Class<EnsureCollectionFeatureConstraint> getConstraintType() {
        return EnsureCollectionFeatureConstraint.class;
    }

    @Override
    public ConstraintState trySolve(EnsureCollectionFeatureConstraint constraint) {
        // Any state other than UNSATISFIED is returned as read without a write. So a feature
        // already enabled with other params (UNSATISFIABLE) is never overwritten here.
        ConstraintState currentState = getState(constraint);
        if (currentState.equals(ConstraintState.UNSATISFIED)) {
            Map<String, Object> body = new HashMap<>();
            body.put("enabled", true);
            // With an empty payload the body holds only "enabled": true, so the request leaves
            // params out.
            if (!constraint.getPayload().isEmpty()) {
                body.put("params", constraint.getPayload());
            }
            // The doCallback flag and IfMatchHeader.DEFAULT go to overwriteFeature unchanged along
            // with the body.
            FusionResponse resp = fusionClientProvider.get().target(CollectionClientResource.class).run(
                    resource -> resource.overwriteFeature(constraint.getCollection().getId(), constraint.getFeature(), constraint.isDoCallback(),
                            IfMatchHeader.DEFAULT, body)
            );

            if (resp.isSuccessful()) {
                return ConstraintState.SATISFIED;
            } else {
                // Any failed overwrite is logged with the response error and reported as ERROR,
                // whatever its status.
                LOG.warn("Could not solve constraint " + constraint, resp.getError());
                return ConstraintState.ERROR;
            }
        } else {
            return currentState;
        }

    }

    @Override
    public ConstraintState getState(EnsureCollectionFeatureConstraint constraint) {
        FusionValueResponse<Feature> resp = fusionClientProvider.get().target(CollectionClientResource.class).get(
                resource -> resource.getFeature(constraint.getCollection().getId(), constraint.getFeature())
        );

        if (resp.isSuccessful()) {
            Feature feature = resp.get();
            // A disabled feature is UNSATISFIED whatever its params, so trySolve will enable it.
            if (!feature.enabled) {
                return ConstraintState.UNSATISFIED;
            } else if (feature.params.equals(constraint.getPayload())) {
                return ConstraintState.SATISFIED;
            } else {
                // the feature is enabled but with different params
                return ConstraintState.UNSATISFIABLE;
            }

        } else {
            // Every failed read, of any status, counts as UNSATISFIED rather than ERROR, so
            // trySolve goes on to try the overwrite.
            return ConstraintState.UNSATISFIED;
        }
    }
}
