/*
 * Tags a query with an experiment variant by writing that variant's settings into the shared Solr
 * request parameters. The experiment id comes from the experiment_id request parameter, then the
 * header of that name, then the configured default, and the stage is skipped when none is found or
 * no ExperimentClientResource is available. It checks the experiment's job status and starts the
 * job when no status comes back, then fetches a variant, optionally seeded by an
 * experiment_variant value already in the parameters. Later stages see the result only through the
 * RequestParams stored in the context under solrParams; the message is returned unaltered.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ExperimentVariantState;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.ExperimentQueryConfig;
import com.ixsadex.apollo.rest.RequestParams;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Links the type name experiment-query to the assisted Factory declared at the end of this class.
 */
@AutoDiscover(type = "experiment-query", factory = ExperimentQueryStage.Factory.class)
public class ExperimentQueryStage extends QueryStage<ExperimentQueryConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(ExperimentQueryStage.class);

    private final ClientComponent clientComponent;

    @Inject
    public ExperimentQueryStage(@Assisted StageAssistFactoryParams params, ClientComponent clientComponent) {
        super(params);
        this.clientComponent = clientComponent;
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

        // experiment_id is set either from query parameter or header `experiment_id` or a default value from the stage configuration
        String experimentId = message.request.getFirstParam("experiment_id");
        if (experimentId == null) {
            experimentId = (String) message.request.getHeaders().getFirst("experiment_id");
        }
        if (experimentId == null) {
            experimentId = getConfiguration().getDefaultExperimentId();
        }
        // With no id from any of the three sources the message passes through and the context is
        // left untouched.
        if (experimentId == null) {
            LOG.warn("Missing experiment id, skipping this stage...");
            return message;
        }
        Optional<ExperimentClientResource> result = clientComponent.getResourceClient(ExperimentClientResource.class);
        if (result.isPresent()) {
            ExperimentClientResource experimentClientResource = result.get();
            try {
                Map<String, Object> jobStatus = experimentClientResource.getJobStatus(experimentId);
                // A null status is taken to mean no job exists yet for this experiment, so one is
                // started before a variant is requested.
                if (null == jobStatus) {
                    synchronized (experimentClientResource) {
                        if (null == jobStatus) {
                            experimentClientResource.startJob(experimentId);
                        }
                    }
                }
            } catch (RESTError restError) {
                // Failures in the status check or job start abort the stage with a checked
                // Exception wrapping the REST error, whereas variant lookup failures below are
                // only logged.
                throw new Exception(restError);
            }

            // The parameters are created and stored when absent, so the settings written here are
            // visible to later stages that read solrParams.
            RequestParams requestParams = context.getProperty("solrParams", RequestParams.class);
            if (requestParams == null) {
                requestParams = new RequestParams();
                context.setProperty("solrParams", requestParams);
            }

            // allow variant to be seeded
            String seedVariant = (String) requestParams.getFirst("experiment_variant");

            // fetch via REST resource
            ExperimentVariantState variant = null;
            try {
                variant = experimentClientResource.getVariant(experimentId, seedVariant);
            } catch (Exception ex) {
                LOG.warn("Error retrieving experiment variant " + experimentId + "/" + seedVariant, ex);
            } catch (RESTError restError) {
                LOG.warn("Error retrieving experiment variant " + experimentId + "/" + seedVariant + " due to: " + restError);
            }

            if (variant != null) {
                LOG.info("-variant: " + variant);
                for (Map.Entry<String, Object> e : variant.getAdditionalProperties().entrySet()) {
                    LOG.info("-prop: " + e);
                    // not pass to Solr
                    if (e.getKey().equals("statistics")) {
                        continue;
                    }

                    // back to Solr
                    requestParams.remove(e.getKey());
                    if (e.getValue() instanceof Collection) {
                        for (Object o : (Collection) e.getValue()) {
                            requestParams.add(e.getKey(), String.valueOf(o));
                        }
                    } else {
                        requestParams.add(e.getKey(), String.valueOf(e.getValue()));
                    }
                }
            } else {
                // A failed lookup leaves variant null, so the parameters keep only what earlier
                // stages put there and no experiment id or variant id is added.
                LOG.warn("something went wrong - we should never get null variant for experiment " + experimentId);
                return message;
            }

            // putSingle overwrites, so a seeded experiment_variant is replaced by the id of the
            // variant actually returned.
            requestParams.putSingle("experiment_id", experimentId);
            requestParams.putSingle("experiment_variant", variant.getId());
            LOG.info("-requestParams: " + requestParams);

        } else {
            LOG.warn("Could not obtain experiment resource, skipping this stage...");
        }
        return message;
    }

    @Override
    public Class<ExperimentQueryConfig> getStageConfigClass() {
        return ExperimentQueryConfig.class;
    }

    /**
     * Assisted-injection factory type named in the AutoDiscover annotation; it adds no methods to
     * StageAssistFactory.
     */
    public interface Factory extends StageAssistFactory<QueryRequestAndResponse, ExperimentQueryStage> {

    }
}
