/*
 * Checks an export bundle against the target Fusion instance before import and collects the
 * findings in one ImportResult, without writing anything. validate drives a fixed sequence of
 * per-type steps; each reads the imported ids from the ExportContainer, fetches the existing ids
 * from the matching client resource, and records overlaps as conflicts. It then checks the
 * caller's AuthorizationContext for create, write or overwrite rights. The steps share name sets
 * held in fields: later steps such as collection and job checks read sets filled by earlier ones,
 * so the call order in validate matters. Any remote failure is turned into an
 * ImportValidatorException, which ends validation with a system-error status.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AbstractClientResource;
import com.ixsadex.apollo.client.resources.AbstractCrudClientResource;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConfigurationClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.FeatureClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.ObjectImportExportConstants.ImportPolicy;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.ExportContainer;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.ImportResult;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-run state in mutable fields, so one instance is meant for a single validate call;
 * calling validate again on the same instance keeps adding to the same ImportResult.
 */
public class ImportValidator {

    private static final Logger LOG = LoggerFactory.getLogger(ImportValidator.class);

    private final AuthorizationContext context;
    private final ImportResult importResult;
    private final FusionClient fusionClient;

    /**
     * The bundle under validation; set by validate before any step runs, and validatePipelines may
     * replace its null collections or features with empty ones.
     */
    private ExportContainer data;
    /**
     * Imported and target search cluster ids, filled by validateSearchClusters and read by
     * validateCollections to resolve each collection's cluster.
     */
    private Set<String> searchClusterNames;
    private Set<String> targetSearchClusterNames;
    /**
     * Target pipeline id sets filled by validatePipelines; they are not read again within this
     * class.
     */
    private Set<String> targetQueryPipelineNames;
    private Set<String> targetIndexPipelineNames;
    /**
     * Target-side names for data sources, tasks and Spark jobs; together with the imported names
     * below they let checkResourceExists accept a job whose resource is either being imported or
     * already present.
     */
    private Set<String> targetDatasourceNames;
    private Set<String> targetTaskNames;
    private Set<String> targetSparkJobNames;
    /**
     * Imported ids per type; each is null until its validation step runs, so only steps that run
     * later can rely on them.
     */
    private Set<String> datasourceNames;
    private Set<String> taskNames;
    private Set<String> sparkJobNames;
    private Set<String> indexPipelineNames;
    private Set<String> queryPipelineNames;
    private ImportPolicy importPolicy;
    private ObjectMapper objectMapper;
    private ConfigurationComponent configurationComponent;
    private String appId;

    /**
     * All collaborators are injected; importResult is appended to in place and is also the value
     * validate returns.
     */
    public ImportValidator(AuthorizationContext context, ObjectMapper objectMapper, ImportResult importResult, FusionClient fusionClient, ConfigurationComponent configurationComponent) {
        this.context = context;
        this.objectMapper = objectMapper;
        this.importResult = importResult;
        this.fusionClient = fusionClient;
        this.configurationComponent = configurationComponent;
    }

    /**
     * Returns early with a single error when there is nothing to validate. Otherwise it runs every
     * step in turn and derives the status from validationErrors. A RESTError thrown while reading
     * the target version in validateMetadata is not caught here and leaves the method.
     */
    public ImportResult validate(ExportContainer data, Map<String, String> variableValues, ImportPolicy importPolicy, String appId) throws RESTError {

        this.appId = appId;
        // This check is what lets every later step dereference data.objects without its own null
        // check.
        if(data == null || data.objects == null) {
            importResult.validationErrors.add("No objects to validate or import");
            importResult.status = "Validation found errors";
            return importResult;
        }

        this.data = data;
        this.importPolicy = importPolicy;

        try {

            // validatePipelines runs before validateSearchClusters because it replaces null
            // collections or features with empty ones, and validateSearchClusters calls isEmpty on
            // both.
            validateAppContext();
            validateMetadata();
            validatePipelines();

            // Search clusters come before collections, because validateCollections looks up each
            // collection's searchClusterId in the cluster sets filled here.
            validateSearchClusters();
            validateCollections();
            validateFusionType(IndexProfileCRUDClientResource.class, data.objects.indexProfiles, "Index Profiles");
            // Profile authorization is checked per profile against the pipeline and collection it
            // points to, separately from the conflict check on the profiles themselves.
            checkIndexPipelineAuthorization(data.objects.indexProfiles);
            validateFusionType(QueryProfileCRUDClientResource.class, data.objects.queryProfiles, "Query Profiles");
            checkQueryPipelineAuthorization(data.objects.queryProfiles);

            validateFusionType(CustomRuleTypeCRUDClientResource.class, data.objects.customRules, "Custom Rule Types");
            validateFusionType(ParserClientResource.class, data.objects.parsers, "Parsing configurations");
            validateFusionType(AppClientResource.class, data.objects.fusionApps, "Fusion Apps");
            validateDataSources();
            // taskNames is filled unconditionally because checkResourceExists may read it for TASK
            // jobs.
            taskNames = data.objects.tasks.stream().map(Task::getId).collect(Collectors.toSet());
            // Passing skipEmpty false forces the target task list to be fetched even when no tasks
            // are imported, so targetTaskNames is available whenever jobs exist.
            if(!CollectionUtils.isEmpty(data.objects.tasks) || !CollectionUtils.isEmpty(data.objects.jobs)) {
                targetTaskNames = validateFusionType(TaskClientResource.class, data.objects.tasks, "Tasks", false);
            }
            // validateSparkJobs and validateDataSources both run before validateJobs so that every
            // set checkResourceExists reads is filled first.
            validateSparkJobs();
            validateJobs();
            validateFusionType(ObjectGroupClientResource.class, data.objects.objectGroups, "Object groups");
            validateLinks();
            validateBlobs();
            validateFusionType(ExperimentClientResource.class, data.objects.experiments, "Experiments");
            validateAppkitApps();
            // The else belongs to the inner if, so nothing happens when there are no conflicts;
            // otherwise ABORT turns conflicts into a blocking error and any other policy only
            // warns.
            if(!importResult.conflicts.isEmpty()) if (importPolicy == ImportPolicy.ABORT) {
                importResult.validationErrors.add("There are conflicts");
            } else {
                importResult.validationWarnings.add("There are conflicts");
            }

        } catch (ImportValidatorException e) {

            importResult.status = "Validation was not completed because of system error";
            return importResult;

        }

        // Conflicts alone cause a failed status only under ABORT, through the error added above.
        importResult.status = (importResult.validationErrors.isEmpty() ? "Validation completed with no errors" : "Validation found errors");

        return importResult;

    }

    /**
     * An import targeted at an app requires that app to exist. Apps themselves cannot be part of
     * such an import, and each offending app id is listed, comma separated.
     */
    private void validateAppContext() {

        if(StringUtils.isNotEmpty(appId)) {
            Set<String> appNames = getAllEntities(AppClientResource.class, "Fusion Apps");
            if(!appNames.contains(appId)) {
                importResult.validationErrors.add("Context app does not exist : " + appId);
            }
            if(!CollectionUtils.isEmpty(data.objects.fusionApps)) {
                importResult.validationErrors.add("Can't import apps in app context : " +
                        data.objects.fusionApps.stream().map(Entity::getId).collect(Collectors.joining(",")));
            }
        }

    }

    /**
     * New blobs always need write rights per blob. Existing ones need them only under OVERWRITE.
     */
    private void validateBlobs() {

        if(data.objects.blobs.isEmpty()) return;

        Set<String> targetBlobs;

        BlobFilterParams blobFilterParams = new BlobFilterParams();
        // Hidden blobs are included so that a hidden blob with the same id is still reported as a
        // conflict.
        blobFilterParams.setShowingHiddenBlobs(true);

        try {
            targetBlobs = fusionClient.target(BlobClientResource.class).get(resource -> resource.listBlobManifests(null, false, false, blobFilterParams)).orThrow()
                    .stream()
                    .map(Blob::getId)
                    .collect(Collectors.toSet());
        } catch (RESTError e) {
            // logErrorAndFail always throws, so the return only satisfies definite assignment of
            // targetBlobs.
            logErrorAndFail("Error selecting Blobs from Blob storage", e);
            return;
        }

        // Imported blobs are compared by the id produced by Importer.getBlobCleanPathId rather
        // than by their raw id.
        Set<String> blobIdentifiers = data.objects.blobs.stream().map(Importer.getBlobCleanPathId).collect(Collectors.toSet());
        Set<String> overlap = Sets.intersection(targetBlobs, blobIdentifiers);
        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Blobs already exist : " + overlap);
        }

        // Sets.difference and Sets.intersection return live views, so newBlobs and overlap
        // together cover every imported blob id exactly once.
        Set<String> newBlobs = Sets.difference(blobIdentifiers, targetBlobs);
        checkWriteAuthorization(newBlobs, BlobClientResource.class, "putBlob", "Blobs");
        checkOverwriteAuthorization(overlap, BlobClientResource.class, "putBlob", "Blobs");

    }

    /**
     * Only the first two dot-separated parts must match. For example source 4.2.1 against target
     * 4.2.7 passes, 4.1.0 against 4.2.0 fails, and a bundle without a fusionVersion skips the
     * check.
     */
    private void validateMetadata() throws RESTError {
        String targetVersion = fusionClient.target(ConfigurationClientResource.class).get(resource -> resource.getProperty("app.version")).orThrow();
        String sourceVersion = data.metadata.fusionVersion;

        // A missing source version means the check is skipped entirely, so the null test in the
        // next condition never adds an error.
        if(sourceVersion == null) return;

        boolean failed = false;

        String[] targetVersionParts = null;
        String[] sourceVersionParts = null;

        // A string with fewer than two parts, such as 4, cannot be compared and is reported
        // instead. Both sides are still inspected so that both parse errors can be recorded.
        if(sourceVersion == null || sourceVersion.split("\\.").length < 2) {
            importResult.validationErrors.add("Can't parse import fusion version : " + sourceVersion);
            failed = true;
        } else {
            sourceVersionParts = sourceVersion.split("\\.");
        }

        if(targetVersion == null || targetVersion.split("\\.").length < 2 ) {
            importResult.validationErrors.add("Can't parse fusion version : " + targetVersion);
            failed = true;
        } else {
            targetVersionParts = targetVersion.split("\\.");
        }

        if(failed) return;

        // Arrays are non-null here because failed stays false only when both splits succeeded.
        if(!(targetVersionParts[0].equals(sourceVersionParts[0]) && targetVersionParts[1].equals(sourceVersionParts[1]))) {
            importResult.validationErrors.add("Can't import from version " + sourceVersion + " to version " + targetVersion);
        }
    }

    private void validateSearchClusters() {

        // Collections and features also trigger this step, so that validateCollections has the
        // target cluster set even when no clusters are imported.
        if(data.objects.searchClusters.isEmpty() && data.objects.collections.isEmpty() && data.objects.features.isEmpty()) {
            return;
        }

        searchClusterNames = data.objects.searchClusters.stream().map(SearchCluster::getId).collect(Collectors.toSet());
        targetSearchClusterNames = getAllEntities(SearchClusterClientResource.class,
                SearchClusterClientResource::listSearchClusters,
                SearchCluster::getId,
                "Search clusters");
        Set<String> overlap = Sets.intersection(targetSearchClusterNames, searchClusterNames);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Search clusters already exist : " + overlap);
            checkOverwriteAuthorization(overlap, SearchClusterClientResource.class, "createOrUpdateSearchCluster", "Search clusters");
        }

        // More imported ids than conflicting ones means at least one cluster is new and needs the
        // create permission.
        if (searchClusterNames.size() > overlap.size()) {
            checkCreateAuthorization(SearchClusterClientResource.class, "createSearchCluster", "Search clusters");
        }

    }

    /**
     * True if any imported job targets a data source; used to decide whether data-source names
     * must be loaded for checkResourceExists.
     */
    private boolean hasDatasourceJobs() {
        return data.objects.jobs.stream()
                .filter(jobConfig -> FusionResourceType.DATASOURCE == jobConfig.getJobResource().getType())
                .findFirst()
                .isPresent();
    }

    private void validateDataSources() {

        // The step also runs for data-source jobs without imported data sources, leaving
        // datasourceNames empty but fetching targetDatasourceNames.
        if(data.objects.dataSources.isEmpty() && !hasDatasourceJobs()) {
            return;
        }

        datasourceNames = data.objects.dataSources.stream().map(DataSource::getId).collect(Collectors.toSet());
        try {
            // Hidden data sources are requested too, and the raw response is mapped to DataSource
            // objects with the shared objectMapper.
            Response resp = fusionClient.target(ConnectorsClientResource.class).queryParam("hidden", "true").get(c -> c.getDataSources(null)).orThrow();
            List<DataSource> datasources = Util.responseToListOfPojo(resp, DataSource.class, objectMapper);
            targetDatasourceNames = new HashSet<>(datasources.stream().map(DataSource::getId).collect(Collectors.toSet()));
        } catch (RESTError r) {
            logErrorAndFail("System error retrieving the target names while validating Datasources", r);
            return;
        }

        Set<String> overlap = Sets.intersection(targetDatasourceNames, datasourceNames);
        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Datasources already exist : " + overlap);
            checkOverwriteAuthorization(overlap, ConnectorsClientResource.class, "updateDataSource", "Datasources");
        }

        if (datasourceNames.size() > overlap.size()) {
            checkCreateAuthorization(ConnectorsClientResource.class, "addDataSource", "Datasources");
        }

        // Each imported data source is also sent to the server for validation. A validation error
        // is recorded and the loop continues with the next one, while any other failure stops the
        // whole run.
        for (DataSource dataSource : data.objects.dataSources) {
            try {
                String dataSourceString = objectMapper.writeValueAsString(dataSource);
                // getUnchecked hands back the raw Response, so a non-200 status is converted into
                // a RESTError here to be classified by the catch clauses below.
                Response r = fusionClient.target(ConnectorsClientResource.class).getUnchecked(c -> c.validateDataSource(false, false, dataSourceString)).orThrow();

                if (r.getStatus() != 200) {
                    throw Util.responseToRESTError(r, objectMapper);
                }
            } catch (FusionTarget.UncheckedResponseError e) {
                logErrorAndFail("Datasource " + dataSource.getId(), e.getCause());
            } catch (RESTValidationError r) {
                logErrorAndContinue("Datasource " + dataSource.getId(), r);
            } catch (RESTError | IOException r) {
                logErrorAndFail("Datasource " + dataSource.getId(), r);
            }
        }
    }

    /**
     * Convenience form that skips the fetch when nothing of this type is imported; it then returns
     * null instead of the target name set.
     */
    private <P extends Entity, K extends AbstractCrudClientResource<? extends Entity>> Set<String> validateFusionType(Class<K> resourceClass, List<P> entities, String name) {
        return validateFusionType(resourceClass, entities, name, true);
    }

    /**
     * Generic conflict and authorization check for CRUD resources, returning the target's ids so
     * that callers such as the task step can keep them. With skipEmpty false an empty list still
     * fetches the target ids, and the create check is skipped because there is nothing new.
     */
    private <P extends Entity, K extends AbstractCrudClientResource<? extends Entity>> Set<String> validateFusionType(Class<K> resourceClass, List<P> entities, String name, boolean skipEmpty) {
        if(entities.isEmpty() && skipEmpty) {
            return null;
        }

        Set<String> entitiesNames = entities.stream().map(Entity::getId).collect(Collectors.toSet());
        Set<String> targetEntitiesNames = getAllEntities(resourceClass, name);
        Set<String> overlap = Sets.intersection(targetEntitiesNames, entitiesNames);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following " + name + " already exist : " + overlap);
            checkOverwriteAuthorization(overlap, resourceClass, "updateEntity", name);
        }

        // Example: importing a, b and c where b already exists gives overlap {b}; 3 > 1, so
        // createEntity permission is required.
        if (entitiesNames.size() > overlap.size()) {
            checkCreateAuthorization(resourceClass, "createEntity", name);
        }

      return targetEntitiesNames;
    }

    /**
     * Links have no id accessor, so their toString form is used as the identity on both sides of
     * the comparison.
     */
    private void validateLinks() {
        if(data.objects.links.isEmpty()) {
            return;
        }

        Set<String> linkNames = data.objects.links.stream().map(Object::toString).collect(Collectors.toSet());
        Set<String> targetLinkNames = getAllEntities(LinkClientResource.class,
                r -> r.listLinks(null, null, null, true, true),
                Object::toString,
                "Links");
        Set<String> overlap = Sets.intersection(targetLinkNames, linkNames);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Links already exist : " + overlap);
            checkOverwriteAuthorization(overlap, LinkClientResource.class, "putLink", "Links");
        }

        if (linkNames.size() > overlap.size()) {
            // putLink serves both as the create check here and as the per-link overwrite check
            // above.
            checkCreateAuthorization(LinkClientResource.class, "putLink", "Links");
        }
    }

    private void validateSparkJobs() {
        // Runs when any jobs exist, even without imported Spark jobs, so that targetSparkJobNames
        // is ready for checkResourceExists.
        if(data.objects.sparkJobs.isEmpty() && data.objects.jobs.isEmpty()) {
            return;
        }

        sparkJobNames = data.objects.sparkJobs.stream()
                .map(SparkJobConfig::getId)
                .collect(Collectors.toSet());
        targetSparkJobNames = getAllEntities(SparkClientResource.class,
                SparkClientResource::listConfigurations,
                SparkJobConfig::getId,
                "Spark jobs");
        Set<String> overlap = Sets.intersection(targetSparkJobNames, sparkJobNames);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Spark jobs already exist : " + overlap);
            checkOverwriteAuthorization(overlap, SparkClientResource.class, "updateConfiguration", "Spark jobs");
        }

        if (sparkJobNames.size() > overlap.size()) {
            checkCreateAuthorization(SparkClientResource.class, "createConfiguration", "Spark jobs");
        }
    }

    /**
     * Jobs are identified by the simple name of their job resource. The step first checks that
     * each job's resource exists somewhere, then finds which jobs already have a non-default
     * configuration on the target.
     */
    private void validateJobs() {
        if(data.objects.jobs.isEmpty()) {
            return;
        }

        // checkResourceExists reads sets filled by the task, data-source and Spark steps. All of
        // those run before this step in validate whenever jobs are present.
        List<String> invalidJobNames = data.objects.jobs.stream()
                .filter(jobConfig -> !checkResourceExists(jobConfig))
                .map(jobConfig -> jobConfig.getJobResource().getSimpleName())
                .collect(Collectors.toList());
        if (!invalidJobNames.isEmpty()) {
            importResult.validationErrors.add("There are no resources for jobs : " + invalidJobNames);
        }

        Set<String> jobNames = data.objects.jobs.stream()
                .map(jobConfig -> jobConfig.getJobResource().getSimpleName())
                .collect(Collectors.toSet());
        Set<String> targetJobNames = new HashSet<>();
        try {
            // listJobs gives candidate resource names, and each one's configuration is fetched to
            // decide whether it counts as existing.
            Set<String> resourceNames = getAllEntities(
                    JobClientResource.class,
                    r -> r.listJobs(null, null, null),
                    jv -> jv.getResource().getSimpleName(),
                    "Jobs");

            for (String resourceName : resourceNames) {
                JobConfig jobConfig;
                try {
                    jobConfig = fusionClient.target(JobClientResource.class).get(r -> r.getJobConfig(resourceName)).orThrow();
                } catch (RESTError error) {
                    // A missing job or a connector without configuration is logged and skipped.
                    // Any other error is rethrown and handled by the outer catch, which stops
                    // validation.
                    if (!Response.Status.NOT_FOUND.equals(error.httpStatus)
                            && !"Connector configuration is required.".equals(error.getMessage())) throw error;
                    LOG.warn("Ignoring " + error.getMessage() + " for " + resourceName);
                    continue;
                }
                // Only configurations that are not defaults count as already existing, so a job
                // with a default config is treated as new.
                if (!jobConfig.isDefault()) targetJobNames.add(jobConfig.getJobResource().getSimpleName());
            }
        } catch (RESTError r) {
            logErrorAndFail("System error retrieving the target names while validating Jobs", r);
            return;
        }

        Set<String> overlap = Sets.intersection(targetJobNames, jobNames);
        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Jobs already exist : " + overlap);
        }

        // New jobs always need setJobConfig rights per job name, while overlapping ones need them
        // only under OVERWRITE.
        Set<String> newJobs = Sets.difference(jobNames, targetJobNames);
        checkWriteAuthorization(newJobs, JobClientResource.class, "setJobConfig", "Jobs");
        checkOverwriteAuthorization(overlap, JobClientResource.class, "setJobConfig", "Jobs");
    }

    /**
     * Appkit apps are identified by the id of their inner appkit app. MERGE is rejected whenever
     * any of them already exists.
     */
    private void validateAppkitApps() {
        if(data.objects.appkitApps.isEmpty()) {
            return;
        }

        Set<String> apps = data.objects.appkitApps.stream().map(a -> a.getAppkitApp().getId()).collect(Collectors.toSet());
        Set<String> targetAppNames = getAllEntities(AppkitClientResource.class, "Appkit Applications");
        Set<String> overlap = Sets.intersection(targetAppNames, apps);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Appkit Applications already exist : " + overlap);
            checkOverwriteAuthorization(overlap, AppkitClientResource.class, "updateEntity", "Appkit Applications");

            if (importPolicy == ImportPolicy.MERGE) {
                importResult.validationErrors.add("MERGE import policy is not supported with appkit");
            }
        }

        // Unlike the other types, the create permission is checked whenever any appkit app is
        // imported, even if all of them already exist.
        checkCreateAuthorization(AppkitClientResource.class, "createEntity", "Appkit Applications");
    }

    /**
     * A job's resource counts as existing if its id is among the imported or the target names of
     * its type. Job types outside these three cases are accepted without a check.
     */
    private boolean checkResourceExists(JobConfig jobConfig) {
        switch (jobConfig.getJobResource().getType()) {
            case TASK:
                return taskNames.contains(jobConfig.getJobResource().getId()) || targetTaskNames.contains(jobConfig.getJobResource().getId());
            case DATASOURCE:
                return datasourceNames.contains(jobConfig.getJobResource().getId()) || targetDatasourceNames.contains(jobConfig.getJobResource().getId());
            case SPARK_JOB:
                return sparkJobNames.contains(jobConfig.getJobResource().getId()) || targetSparkJobNames.contains(jobConfig.getJobResource().getId());
        }

        return true;
    }

    /**
     * Checks collection conflicts, that each collection's search cluster is known, and that every
     * imported feature belongs to an imported collection, exists on the target and may be
     * overwritten by the caller.
     */
    private void validateCollections() {

        // Missing collections or features are treated as empty
        if(data.objects.collections == null) {
            data.objects.collections = Collections.emptyList();
        }
        if(data.objects.features == null) {
            data.objects.features = Collections.emptyMap();
        }

        if(data.objects.collections.isEmpty() && data.objects.features.isEmpty()) {
            return;
        }

        // getAllEntities builds a new mutable HashSet, which lets the retainAll below modify it in
        // place.
        Set<String> targetCollectionNames = getAllEntities(CollectionClientResource.class,
                res -> res.getCollections(ObjectExportImportResource.ALLOW_ALL_GET),
                c -> c.id,
                "Collections");

        Set<String> collectionNames = new HashSet<>();
        for(com.ixsadex.apollo.common.models.Collection collection : data.objects.collections) {
            collectionNames.add(collection.id);
            // searchClusterNames and targetSearchClusterNames are filled by
            // validateSearchClusters, which runs earlier and does not return early when
            // collections are present.
            if(!searchClusterNames.contains(collection.searchClusterId) && !targetSearchClusterNames.contains(collection.searchClusterId)) {
                importResult.validationErrors.add("Collection " + collection.id + " has unknown search cluster " + collection.searchClusterId);
            }
        }

        // From here on targetCollectionNames holds only the imported collections that already
        // exist, which is the overlap used below and in the feature checks.
        targetCollectionNames.retainAll(collectionNames);

        if (!targetCollectionNames.isEmpty()) {
            importResult.conflicts.add("Following Collections already exist : " + targetCollectionNames);
            checkOverwriteAuthorization(targetCollectionNames, CollectionClientResource.class, "overwriteCollection", "Collections");
        }

        // Have something to create
        if (collectionNames.size() > targetCollectionNames.size()) {
            checkCreateAuthorization(CollectionClientResource.class, "createCollection", "Collections");
        }

        // Verify features.
        Set<String> unknownCollections = new HashSet<>(data.objects.features.keySet());
        unknownCollections.removeAll(collectionNames);

        if(!unknownCollections.isEmpty()) {
            importResult.validationErrors.add("Import file contains features for unknown collections " + unknownCollections);
        }

        for(Map.Entry<String, List<Feature>> entry : data.objects.features.entrySet()) {
            String collectionId = entry.getKey();
            for(Feature feature : entry.getValue()) {
                if(!context.isAuthorized(CollectionClientResource.class, "overwriteFeature", new Object[] {entry.getKey(), feature.name})) {

                    String message = "User has no rights to overwriteFeature " + feature.name + " for collection " + feature.collectionId;

                    // A feature problem is blocking under OVERWRITE or when its collection is new.
                    // For an existing collection under another policy it is only a warning, on the
                    // view that the target's features remain in place.
                    if (importPolicy == ImportPolicy.OVERWRITE || !targetCollectionNames.contains(collectionId)) {
                        importResult.validationErrors.add(message);
                    } else {
                        importResult.validationWarnings.add(message);
                    }
                }

                try {
                    fusionClient.target(FeatureClientResource.class).get(r -> r.getFeature(feature.name)).orThrow();
                } catch (RESTError error) {
                    // A missing feature is recognized only by this message prefix. Any other error
                    // stops validation, and the return after logErrorAndFail is never reached
                    // because that call throws.
                    if (error.getMessage().startsWith("No such feature: ")) {
                        String message = "Feature " + feature.name + " for collection " + feature.collectionId + " doesn't exist";
                        if (importPolicy == ImportPolicy.OVERWRITE || !targetCollectionNames.contains(collectionId)) {
                            importResult.validationErrors.add(message);
                        } else {
                            importResult.validationWarnings.add(message);
                        }
                    } else {
                        logErrorAndFail("System error while validating Features", error);
                        return;
                    }
                }
            }
        }

    }

    /**
     * Runs first among the steps that touch collections, so its null-to-empty replacement of
     * collections and features protects the later steps too. It also fills the pipeline name sets
     * used by later steps.
     */
    private void validatePipelines() {
        // Missing collections or features are treated as empty
        if(data.objects.collections == null) {
            data.objects.collections = Collections.emptyList();
        }
        if(data.objects.features == null) {
            data.objects.features = Collections.emptyMap();
        }

        // Collections and features also trigger the fetch of target pipelines even if no pipelines
        // are imported.
        if (data.objects.indexPipelines.isEmpty() && data.objects.queryPipelines.isEmpty() && data.objects.collections.isEmpty() && data.objects.features.isEmpty()) {
            return;
        }

        // Step 1 -- validate index pipelines
        targetIndexPipelineNames = getAllEntities(IndexPipelineClientResource.class,
                IndexPipelineClientResource::listPipelines,
                PipelineDefinition::getId,
                "Index Pipelines");
        indexPipelineNames = data.objects.indexPipelines.stream().map(PipelineDefinition::getId).collect(Collectors.toSet());

        Set<String> overlap = Sets.intersection(targetIndexPipelineNames, indexPipelineNames);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Index Pipelines already exist : " + overlap);
            // Overwriting an existing pipeline is authorized through deletePipeline rights on that
            // pipeline id.
            checkOverwriteAuthorization(overlap, IndexPipelineClientResource.class, "deletePipeline", "Index Pipelines");
        }

        // Here the create permission is required whenever any index pipeline is imported, not only
        // when some of them are new.
        if (indexPipelineNames.size() > 0) {
            checkCreateAuthorization(IndexPipelineClientResource.class, "createPipeline", "Index Pipelines");
            checkUnsafePipelines(data.objects.indexPipelines);
        }

        // Step 2 -- validate query pipelines
        targetQueryPipelineNames = getAllEntities(QueryPipelineClientResource.class,
                QueryPipelineClientResource::listPipelines,
                PipelineDefinition::getId,
                "Query Pipelines");
        queryPipelineNames = data.objects.queryPipelines.stream().map(PipelineDefinition::getId).collect(Collectors.toSet());
        overlap = Sets.intersection(targetQueryPipelineNames, queryPipelineNames);

        if (!overlap.isEmpty()) {
            importResult.conflicts.add("Following Query Pipelines already exist : " + overlap);
            checkOverwriteAuthorization(overlap, QueryPipelineClientResource.class, "deletePipeline", "Query Pipelines");
        }

        if (queryPipelineNames.size() > 0) {
            checkCreateAuthorization(QueryPipelineClientResource.class, "createPipeline", "Query Pipelines");
            checkUnsafePipelines(data.objects.queryPipelines);
        }
    }

    /**
     * Only in managed mode, each imported pipeline flagged unsafe is listed, comma separated, in a
     * single error.
     */
    private void checkUnsafePipelines(List<? extends PipelineDefinition> pipelines) {
        if (configurationComponent.managedModeEnabled() &&
                pipelines.stream().anyMatch(PipelineDefinition::isUnsafe)) {
            final String unsafePipelineNames = pipelines.stream()
                    .filter(PipelineDefinition::isUnsafe)
                    .map(PipelineDefinition::getId)
                    .collect(Collectors.joining(","));
            importResult.validationErrors.add("Unsafe pipelines to import while in managed mode: " + unsafePipelineNames);
        }
    }

    /**
     * Items that already exist need per-item write rights only when they will be overwritten;
     * under any other policy no check is made for them.
     */
    private void checkOverwriteAuthorization(Collection<String> existingItemsToModify, Class<?> clazz, String authorizationMethodName, String objectName) {
        if(ImportPolicy.OVERWRITE == importPolicy) {
            checkWriteAuthorization(existingItemsToModify, clazz, authorizationMethodName, objectName);
        }
    }

    /**
     * Checks the named method once per id and reports all ids that fail in a single error, so an
     * empty collection adds nothing.
     */
    private void checkWriteAuthorization(Collection<String> itemsToWrite, Class<?> clazz, String authorizationMethodName, String objectName) {
        Set<String> nonAuthorized = itemsToWrite.stream()
                .filter(id -> !context.isAuthorized(clazz, authorizationMethodName, new Object[] {id}))
                .collect(Collectors.toSet());
        if(!nonAuthorized.isEmpty()) {
            importResult.validationErrors.add("User has no rights to " + authorizationMethodName + " following " + objectName + ":" + nonAuthorized);
        }
    }

    /**
     * Uses the profile's pipeline and collection as the arguments for the index permission, and
     * reports the failing profiles by their own ids.
     */
    private void checkIndexPipelineAuthorization(Collection<IndexProfile> profiles) {
        Set<String> nonAuthorized = profiles.stream()
                .filter(profile -> !context.isAuthorized(IndexPipelineClientResource.class, "index", new Object[] {profile.getPipelineId(),profile.getCollectionId()}))
                .map(IndexProfile::getId)
                .collect(Collectors.toSet());
        if(!nonAuthorized.isEmpty()) {
            importResult.validationErrors.add("User has no rights to call index pipelines for following index profiles:" + nonAuthorized);
        }
    }

    /**
     * Same as the index check but with the profile's handler as a third argument to the query
     * permission.
     */
    private void checkQueryPipelineAuthorization(Collection<QueryProfile> profiles) {
        Set<String> nonAuthorized = profiles.stream()
                .filter(profile -> !context.isAuthorized(QueryPipelineClientResource.class, "query", new Object[] {profile.getPipelineId(),profile.getCollectionId(),profile.getHandler()}))
                .map(QueryProfile::getId).collect(Collectors.toSet());
        if(!nonAuthorized.isEmpty()) {
            importResult.validationErrors.add("User has no rights to call query pipelines for following query profiles:" + nonAuthorized);
        }
    }

    /**
     * Called with no arguments, so it checks permission on the method itself rather than on any
     * specific object id.
     */
    private void checkCreateAuthorization(Class<?> clazz, String createMethodName, String objectName) {
        if(!context.isAuthorized(clazz, createMethodName, new Object[] {})) {
            importResult.validationErrors.add("User has no rights to " + createMethodName + " " + objectName);
        }
    }

    /**
     * Carries no message; it only signals that validate must stop, since the details are already
     * in importResult.
     */
    private static class ImportValidatorException extends RuntimeException { }

    /**
     * Logs the failure and appends it to validationErrors, expanding a RESTValidationError into
     * its individual messages. It returns the exception so that callers can throw it and the
     * compiler sees the method end.
     */
    private ImportValidatorException logError(String message, Throwable e) {
        LOG.error(message, e);
        if (e != null && e instanceof RESTValidationError) {
            RESTValidationError validationError = (RESTValidationError) e;
            importResult.validationErrors.addAll(ExceptionHandler.handleRESTValidationError(message, validationError));
        } else {
            importResult.validationErrors.add(ExceptionHandler.handleThrowable(message, e));
        }
        return new ImportValidatorException();
    };

    private void logErrorAndFail(String message, Throwable e) { // this will always throw an exception which will terminate the execution.
        throw logError(message, e);
    }

    /**
     * Records the validation messages without logging or throwing, so the calling loop goes on.
     */
    private void logErrorAndContinue(String message, RESTValidationError e) {
        importResult.validationErrors.addAll(ExceptionHandler.handleRESTValidationError(message, e));
    }

    /**
     * Fetches every entity of a resource with hidden set to true and reduces the result to a set
     * of ids. Any RESTError becomes an ImportValidatorException that ends validation.
     */
    private <P, K extends AbstractClientResource> Set<String> getAllEntities(
            Class<K> resourceClass,
            FusionTarget.RequestCallable<K, Collection<P>> requestCallable,
            Function<P, String> getId,
            String name) {
        try {
            return fusionClient.target(resourceClass)
                    .queryParam("hidden", "true")
                    .get(requestCallable)
                    .orThrow().stream().map(getId).collect(Collectors.toSet());
        } catch (RESTError r) {
            throw logError("System error while validating import of " + name, r);
        }
    }

    /**
     * Shortcut for CRUD resources, listing through getAllEntities and identifying each entity by
     * Entity.getId.
     */
    private Set<String> getAllEntities(
            Class<? extends AbstractCrudClientResource<? extends Entity>> resourceClass,
            String name) {
        return getAllEntities(resourceClass,
                AbstractCrudClientResource::getAllEntities,
                Entity::getId,
                name);
    }
}
