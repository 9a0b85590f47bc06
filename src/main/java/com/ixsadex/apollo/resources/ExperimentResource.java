/*
 * Serves REST endpoints for experiments. Basic CRUD comes from DefaultCrudResource, with create,
 * update and delete routed through ExperimentManager; further endpoints start and stop an
 * experiment's job, recompute and read metrics, list run history, assign user variants and export
 * ground truth. Most handlers first load the experiment through getExperimentOrThrow, which turns
 * a missing id into 404. Starting a job, computing or reading metrics, and creating an experiment
 * also need the capability checked by isLicensed. Results are tagged through ETag headers written
 * to the injected servlet response. The entity schema is built at run time so that the metrics
 * array accepts one shape per registered metric type.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.GroundTruthResult;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentHistoryEntry;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetric;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetricResponse;
import com.ixsadex.apollo.common.models.experiment.ExperimentRecomputeResponse;
import com.ixsadex.apollo.common.models.experiment.ExperimentVariant;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.experiment.ExperimentManager;
import com.ixsadex.apollo.experiment.ExperimentManager.SparkJobFuture;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.spark.SparkErrors;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.apollo.store.ItemReadStore.ItemAndVersion;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.util.EntityUtils;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(value = "experiments")
@Path("/experiments")
@Produces(MediaType.APPLICATION_JSON)
public class ExperimentResource extends DefaultCrudResource<Experiment> implements ExperimentClientResource {

    private static final Logger log = LoggerFactory.getLogger(ExperimentResource.class);
    private final ObjectMapper objectMapper;
    private final ExperimentManager experimentManager;
    private final LicenseManager licenseManager;
    private final FusionClient fusionClient;
    /**
     * Used directly by createResponse to write ground-truth rows as CSV into a streaming body.
     */
    private final SynonymsResource.CsvMessageBodyWriter csvMessageBodyWriter;
    private static DateUtils dateUtils  = new DateUtils(false);

    private enum GroundTruthFormat {
        JSON,
        CSV
    }

    /**
     * Injected by JAX-RS. Handlers that return entities rather than Response objects write their
     * ETag headers through it.
     */
    @Context
    private HttpServletResponse response;

    @Inject
    public ExperimentResource(ItemReadWriteStore<Experiment> itemStore, ServiceInstanceFactory serviceFactory, LinkManager linkManager, ObjectMapper objectMapper, ExperimentManager experimentManager, FusionClient fusionClient, LicenseManager licenseManager) {
        super(Experiment.class, itemStore, serviceFactory, linkManager);
        this.objectMapper = objectMapper;
        this.experimentManager = experimentManager;
        this.fusionClient = fusionClient;
        this.licenseManager = licenseManager;
        this.csvMessageBodyWriter = new SynonymsResource.CsvMessageBodyWriter();
    }

    /**
     * Enables a disabled experiment and starts its job through ExperimentManager, passing the
     * If-Match version as an int; when the header is absent it defaults to "-1". An experiment
     * that is already enabled comes back as stored. The license check runs first, so an unlicensed
     * caller gets 403 even for an unknown id.
     */
    @POST
    @Path("{id}/job")
    public Experiment startJob(@PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
        if (!isLicensed()) {
            throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed, "Not licensed to run experiments! Fusion AI license required.");
        }

        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();
        if (! experiment.isEnabled()) {
            experiment = EntityUtils.withField(objectMapper, experiment, "enabled", "true");
            ItemAndVersion<Experiment> newI = experimentManager.start(experiment, ifMatch.toInt());
            EntityTag etag = new EntityTag(Integer.toString(newI.version()), true);
            // setHeader below replaces this value, so the response ends up with a single ETag
            // carrying the new version.
            response.addHeader(HttpHeaders.ETAG, etag.toString());
            experiment = newI.get();
            // Keeping the result from start means the final tag carries the version written by
            // start, not the version that was loaded.
            itemAndVersion = newI;
        }

        // This tag carries the current stored version and is set whether or not
        // start ran.
        EntityTag etag = new EntityTag(Integer.toString(itemAndVersion.version()), true);
        response.setHeader(HttpHeaders.ETAG, etag.toString());
        return experiment;
    }

    /**
     * Mirror of startJob without a license check: only an enabled experiment is changed, and a
     * disabled one is returned as stored. The body is the copy with enabled set to false; the ETag
     * carries the version reported by stop.
     */
    @DELETE
    @Path("{id}/job")
    @ApiOperation(value = "Stop an experiment")
    public Experiment stopJob(@ApiParam("The experiment ID") @PathParam("id") String id, @HeaderParam(HttpHeaders.IF_MATCH) @DefaultValue("\"-1\"") IfMatchHeader ifMatch) throws RESTError {
        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();
        if (experiment.isEnabled()) {
            experiment = EntityUtils.withField(objectMapper, experiment, "enabled", "false");
            ItemAndVersion<Experiment> newI = experimentManager.stop(experiment, ifMatch.toInt());
            EntityTag etag = new EntityTag(Integer.toString(newI.version()), true);
            response.addHeader(HttpHeaders.ETAG, etag.toString());
            // The tag below then carries the version written by stop.
            itemAndVersion = newI;
        }

        EntityTag etag = new EntityTag(Integer.toString(itemAndVersion.version()), true);
        response.setHeader(HttpHeaders.ETAG, etag.toString());

        return experiment;
    }

    /**
     * Starts metric recomputation. With sync false, the default, it returns at once with whatever
     * job statuses exist; with sync true it waits up to syncWaitSeconds for every job to finish.
     */
    @PUT
    @Path("{id}/metrics")
    public ExperimentRecomputeResponse recompute(@PathParam("id") String id, @QueryParam("sync") @DefaultValue("false") Boolean sync, @QueryParam("syncWaitSeconds") @DefaultValue("300") Integer syncWait) throws RESTError {
        // waitForCompletion unboxes sync in an if, so a null here would throw.
        if (sync == null) {
            sync =  false;
        }
        // Validated before the license check, so a bad wait value gives a validation error even
        // for an unlicensed caller.
        final long syncWaitMillis = getSyncWaitMillis(syncWait);

        if (!isLicensed()) {
            throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed, "Not licensed to compute metrics for experiments! Fusion AI license required.");
        }

        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();

        // The same millisecond budget goes both to recomputeMetrics and to the wait.
        Collection<SparkJobStatus> results = waitForCompletion(id, sync, syncWaitMillis,
            experimentManager.recomputeMetrics(experiment, syncWaitMillis));

        return new ExperimentRecomputeResponse(results);
    }

    /**
     * Converts seconds to milliseconds and uses 300 s (300000 ms) when the value is null, so 5
     * becomes 5000. A negative input gives a negative product and is rejected as a validation
     * error. 0 passes and means no waiting.
     */
    private int getSyncWaitMillis(@QueryParam("syncWaitSeconds") @DefaultValue("300") Integer syncWait) throws RESTValidationError {
        try {
            int wait = Optional.ofNullable(syncWait).orElse(Integer.parseInt("300")) * 1000;
            if (wait < 0) {
                throw new RESTValidationError(new ValidationError("syncWaitSeconds", wait, "syncWaitSeconds must be > 0"));
            }
            return wait;
        } catch (NumberFormatException e) {
            throw new RESTValidationError(new ValidationError("syncWaitSeconds", syncWait, "value couldn't be parsed into an integer"));
        }
    }

    /**
     * With sync, blocks until every future completes or maxSyncWait ms pass; allAsList fails as a
     * whole if any one job fails. Timeout, interruption and a failed job each fall back to the
     * statuses available so far, so the caller gets a collection instead of one of these
     * exceptions.
     */
    protected Collection<SparkJobStatus> waitForCompletion(String experimentId, Boolean sync, long maxSyncWait, Collection<SparkJobFuture> listenableFutures) {
        if (sync) {
            try {
                return Futures.allAsList(listenableFutures).get(maxSyncWait, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                log.info("Timed out while waiting for metrics for experiment " + experimentId + "; returning status so far");
                return getStatusSoFar(listenableFutures);
            } catch (InterruptedException e) {
                log.info("Interrupted while waiting for metrics to compute. Returning status so far.");
                return getStatusSoFar(listenableFutures);
            } catch (ExecutionException e) {
                log.error("Error while calculating metrics for experiment " + experimentId + ": " + e.toString());
                return getStatusSoFar(listenableFutures);
            }
        } else {
            // The async path returns right away with the statuses present at this moment, which
            // may be none.
            return getStatusSoFar(listenableFutures);
        }
    }

    /**
     * Collects the statuses currently available from the given futures, skipping those without one.
     */
    private Collection<SparkJobStatus> getStatusSoFar(Collection<SparkJobFuture> listenableFutures) {
        return listenableFutures.stream().map(f -> f.getStatus().orElse(null)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Reads the run history of an existing experiment. An IOException while reading it becomes a
     * 500 error.
     */
    @GET
    @Path("{id}/history")
    public List<ExperimentHistoryEntry> getHistory(@PathParam("id") String id) throws RESTError {
        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        try {
            return experimentManager.getHistory(itemAndVersion.get());
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "There was an error reading history from Solr", e);
        }
    }

    @GET
    @Path("{id}/metrics")
    public List<ExperimentMetricResponse> getMetrics(@PathParam("id") String id, @Context AuthorizationContext authContext) throws RESTError {
        // Passes a null runId so the lookup carries no run filter.
        return getMetricsInternal(id, null, authContext);
    }

    @GET
    @Path("{id}/metrics/{runId}")
    public ExperimentMetricResponse getMetricsForRun(@PathParam("id") String id, @PathParam("runId") String runId, @Context AuthorizationContext authContext) throws RESTError {
        List<ExperimentMetricResponse> list = getMetricsInternal(id, runId, authContext);
        return (list == null || list.isEmpty()) ? null : list.get(0);
    }

    /**
     * After the license and existence checks, fetches metrics from ExperimentManager for the
     * caller's authorization context and tags the response with the state of the last entry.
     */
    public List<ExperimentMetricResponse> getMetricsInternal(String id, String runId, AuthorizationContext authContext) throws RESTError {
        if (!isLicensed()) {
            throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed, "Not licensed to compute metrics for experiments! Fusion AI license required.");
        }

        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();

        List<ExperimentMetricResponse> result = null;
        try {
            result = experimentManager.getMetrics(experiment, runId, authContext);
        } catch (IOException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "There was an error reading history from Solr", e);
        }

        EntityTag etag;
        // When there are no entries, or the last one has no end time yet, a strong tag is built
        // from the current time. Once the last run has an end time, the tag is a weak tag built
        // from that end time, and it stays the same on later calls.
        if (result.isEmpty() || result.get(result.size() - 1).getEnd() == null) {
            etag = new EntityTag(DateUtils.solrFormat(new Date()));
        } else {
            etag = new EntityTag(DateUtils.solrFormat(result.get(result.size() - 1).getEnd()), true);
        }

        response.addHeader(HttpHeaders.ETAG, etag.toString());

        return result;
    }

    /**
     * Parses a date string with the shared DateUtils and turns a ParseException into 400, with the
     * offending value in the message.
     */
    private Date maybeParse(@QueryParam("start") String date) throws RESTError {
        try {
            return dateUtils.parse(date).toDate();
        } catch (ParseException e) {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Could not date from query param: '" + date + "': " + e.getMessage());
        }
    }

    /**
     * Builds the schema from the metric types currently registered with ExperimentManager, keyed
     * by type name.
     */
    protected ObjectType doGetEntitySchema() {
        Map<String, Class<? extends ExperimentMetric>> metrics = experimentManager.getExperimentMetricTypes();
        return addOneOfs(metrics);
    }

    @VisibleForTesting
    public ObjectType addOneOfs(Map<String, Class<? extends ExperimentMetric>> metrics) {
        ObjectType experimentSchema = SchemaGenerator.processObject(Experiment.class);
        ObjectType metricsSchema = ObjectType.create();

        log.debug("Found " + metrics.size() + " registered experiment metrics");
        metrics.keySet().stream().forEach(type -> {
            Class<?> configClass = metrics.get(type);
            log.debug(" - building schema for class " + configClass.getName());
            ObjectType oneOfSchema = SchemaGenerator.processObject(configClass);
            // Pins the type property: its default and its only allowed value are the registry key,
            // and it carries the hidden hint. A metric object therefore names its own alternative.
            oneOfSchema.withProperty("type", StringType.create().withTitle("Metric Type").withHints("hidden").withDefaultValue(type).withAllowedValues(type));
            oneOfSchema.withRequired("type");
            // With type fixed and extra properties disallowed, a metric object can satisfy only
            // the alternative for its own type, which is what oneOf requires.
            oneOfSchema.withAdditionalProperties(false);

            // Serialization runs only for debug output, and a failure is ignored because it
            // affects nothing but the log line.
            if (log.isDebugEnabled()) {
                try {
                    log.debug("   - adding schema for job type " + type + ": " + objectMapper.writeValueAsString(oneOfSchema));
                } catch (IOException ignored) {}
            }

            metricsSchema.addOneOf(oneOfSchema);
        });

        // Replaces the generated metrics property with the array of oneOf alternatives.
        experimentSchema.withProperty("metrics", ArrayType.createObjectArray(metricsSchema));

        return experimentSchema;
    }

    @Override
    protected ItemAndVersion<Experiment> doCreateEntity(Experiment entity) throws RESTError {
        if (!isLicensed()) {
            throw new RESTError(Response.Status.FORBIDDEN, SparkErrors.JobNotLicensed, "Not licensed to create experiments! Fusion AI license required.");
        }

        entity = fixPrimaries(entity);

        return experimentManager.create(entity);
    }

    /**
     * Counts the metrics marked primary. With none, the first metric becomes primary, and an empty
     * list is rejected. With more than one, the request is rejected. For example, metrics [A, B]
     * with neither marked become [A primary, B]; [A primary, B primary] fails validation. With
     * exactly one primary, the entity is returned unchanged.
     */
    private Experiment fixPrimaries(Experiment entity) throws RESTValidationError {
        long primaries = entity.getMetrics().stream()
            .filter(ExperimentMetric::getPrimary)
            .count();
        if (primaries == 0) {
            if (entity.getMetrics().isEmpty()) {
                throw new RESTValidationError(new ValidationError("metrics", "[]", "at least one metric is required"));
            }
            ExperimentMetric newPrimary = EntityUtils.withField(objectMapper, entity.getMetrics().get(0), "primary", true);
            // The first metric is swapped by a round trip through a JSON tree: convert the
            // experiment, replace element 0 with the updated metric, then convert back to an
            // Experiment.
            ObjectNode o = objectMapper.valueToTree(entity);
            JsonNode metrics = o.get("metrics");
            ((ArrayNode) metrics).set(0, objectMapper.valueToTree(newPrimary));
            try {
                return objectMapper.treeToValue(o, Experiment.class);
            } catch (IOException e) {
                log.error("Error while attempting to set field 'metrics' on object of type " + entity.getClass() + ":", e);
                throw Throwables.propagate(e);
            }
        } else if (primaries > 1) {
            // The field name is built from metrics and primary, so the error points at the primary
            // flag inside the metrics list.
            throw new RESTValidationError(new ValidationError(SchemaValidator.resolveName(com.google.common.base.Optional.of("metrics"), "primary"), "true", "value.not.allowed", new IllegalArgumentException("Only one objective may be marked 'Primary'")));
        }

        return entity;
    }

    @Override
    protected ItemAndVersion<Experiment> doUpdateEntity(String idFromUrl, Experiment entity, int version) throws RESTError {
        entity = fixPrimaries(entity);

        return experimentManager.update(entity, version);
    }

    protected boolean doDeleteEntity(String id, int version) throws RESTError {
        return experimentManager.delete(id, version);
    }

    @GET
    @Path("{id}/variant")
    public ExperimentVariant getVariant(@PathParam("id") String id, @QueryParam("userId") String userId) throws RESTError {
        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();
        return experimentManager.getVariant(userId, experiment, 100.0, null);
    }

    /**
     * doGetEntity returns a holder whose presence decides the result; an absent item becomes 404
     * with the id in the message.
     */
    private ItemAndVersion<Experiment> getExperimentOrThrow(String id) throws RESTError {
        ItemAndVersion<Experiment> itemAndVersion = doGetEntity(id);
        if (itemAndVersion.isPresent()) {
            return itemAndVersion;
        }
        throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Could not find experiment with id=" + id);
    }

    @GET
    @Path("{id}/groundTruth")
    @Produces(MediaType.APPLICATION_JSON + "; qs=1.0")
    public Response getGroundTruthResultsAsJson(@PathParam("id") String id,
                                                @QueryParam("queryLimit") @DefaultValue("100") int queryLimit,
                                                @QueryParam("docLimit") @DefaultValue("10") int docLimit) throws RESTError {
        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();
        List<GroundTruthResult> docs = experimentManager.getGroundTruthResults(experiment, queryLimit, docLimit);
        return createResponse(docs, GroundTruthFormat.JSON);
    }

    @GET
    @Path("{id}/groundTruth")
    @Produces("text/csv; qs=0.5")
    public Response getGroundTruthResultsAsCsv(@PathParam("id") String id,
                                               @QueryParam("queryLimit") @DefaultValue("100") int queryLimit,
                                               @QueryParam("docLimit") @DefaultValue("10") int docLimit) throws RESTError {
        ItemAndVersion<Experiment> itemAndVersion = getExperimentOrThrow(id);
        Experiment experiment = itemAndVersion.get();
        List<GroundTruthResult> docs = experimentManager.getGroundTruthResults(experiment, queryLimit, docLimit);
        return createResponse(docs, GroundTruthFormat.CSV);
    }

    /**
     * JSON is returned as an entity for the framework to serialize. CSV goes into a
     * StreamingOutput, so the writer runs while the body is sent after this method returns, and it
     * gets null for every argument except the rows and the output stream.
     */
    private Response createResponse(List<GroundTruthResult> docs, GroundTruthFormat groundTruthFormat) throws RESTError {
        if (groundTruthFormat == GroundTruthFormat.JSON) {
            return Response.ok(docs, MediaType.APPLICATION_JSON).build();
        } else if (groundTruthFormat == GroundTruthFormat.CSV) {
            StreamingOutput stream = os -> {
                csvMessageBodyWriter.writeTo(docs, null, null, null, null, null, os);
            };
            return Response.ok(stream, "text/csv").build();
        } else {
            throw new RESTError(Response.Status.BAD_REQUEST, Errors.General, "Invalid accept header. Accepted headers: \"*/*\",  \"application/json\" or \"text/csv\"");
        }
    }

    /**
     * The single capability gate used by startJob, recompute, getMetricsInternal and
     * doCreateEntity.
     */
    private final boolean isLicensed() {
        return licenseManager.isCapable("fusion.ai");
    }
}
