/*
 * Checks whether a configured server object exists and creates it when it does not, for one
 * EnsureObjectConstraint at a time. trySolve first calls getState, and only an UNSATISFIED result
 * leads to a create through one of the ensure helpers. Both paths dispatch on the target
 * resource's type to small helpers that pass a client resource class and a request lambda to one
 * shared generic method. The state path fetches the object with its links and, when an app is
 * named, checks for a context link. The create path builds the entity from an inline instance, a
 * same-typed template or the bare id, then maps the server's reply to a ConstraintState.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.connectors.models.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

public class EnsureObjectConstraintSolver implements Solver<EnsureObjectConstraint> {

    /**
     * A client is taken from this provider at each request site, so the solver keeps no client of
     * its own between calls.
     */
    private final Provider<FusionClient> fusionClientProvider;
    /**
     * Used to read links out of fetched entities, to turn inline instances and templates into
     * entity classes, and to convert data source responses.
     */
    private final ObjectMapper objectMapper;

    @Inject
    EnsureObjectConstraintSolver(final Provider<FusionClient> fusionClientProvider,
                                 final ObjectMapper objectMapper) {
        this.fusionClientProvider = fusionClientProvider;
        this.objectMapper = objectMapper;
    }

    @Override
    public Class<EnsureObjectConstraint> getConstraintType() {
        return EnsureObjectConstraint.class;
    }

    @Override
    public ConstraintState trySolve(final EnsureObjectConstraint constraint) {
        // The state is read before any write, so an object that already exists is never created
        // again; only UNSATISFIED goes on to a create call.
        ConstraintState currentState = getState(constraint);
        if (currentState.equals(ConstraintState.UNSATISFIED)) {
            // DATASOURCE has a state check in getState but no branch here, so an unsatisfied data
            // source reaches the default and yields ERROR.
            switch (constraint.getTargetResource().getType()) {
                case COLLECTION:
                    return ensureCollection(constraint);
                case PARSER:
                    return ensureParser(constraint);
                case INDEX_PIPELINE:
                    return ensureIndexPipeline(constraint);
                case INDEX_PROFILE:
                    return ensureIndexProfile(constraint);
                case QUERY_PIPELINE:
                    return ensureQueryPipeline(constraint);
                case QUERY_PROFILE:
                    return ensureQueryProfile(constraint);
                case SPARK_JOB:
                    return ensureSparkJob(constraint);
                case EXPERIMENT:
                    return ensureExperiment(constraint);
                case CUSTOM_RULE_TYPE:
                    return ensureCustomRuleType(constraint);
                case GROUP:
                    return ensureGroup(constraint);
                case TASK:
                    return ensureTask(constraint);
                case APPKIT_APP:
                    return ensureAppkitApp(constraint);
                default:
                    return ConstraintState.ERROR;
            }
        }
        // SATISFIED, UNSATISFIABLE and ERROR from the state check are returned as they are, with
        // no create attempted.
        return currentState;
    }

    @Override
    public ConstraintState getState(final EnsureObjectConstraint constraint) {
        // Each case calls a helper whose expected type matches the case label, so the precondition
        // inside the shared getState holds for every call made through this switch.
        switch (constraint.getTargetResource().getType()) {
            case COLLECTION:
                return getCollectionState(constraint);
            case PARSER:
                return getParserState(constraint);
            case INDEX_PIPELINE:
                return getIndexPipelineState(constraint);
            case INDEX_PROFILE:
                return getIndexProfileState(constraint);
            case QUERY_PIPELINE:
                return getQueryPipelineState(constraint);
            case QUERY_PROFILE:
                return getQueryProfileState(constraint);
            case SPARK_JOB:
                return getSparkJobState(constraint);
            case EXPERIMENT:
                return getExperimentState(constraint);
            case CUSTOM_RULE_TYPE:
                return getCustomRuleTypeState(constraint);
            case GROUP:
                return getGroupState(constraint);
            case TASK:
                return getTaskState(constraint);
            case APPKIT_APP:
                return getAppkitAppState(constraint);
            case DATASOURCE:
                return getDataSourceState(constraint);
            default:
                return ConstraintState.ERROR;
        }
    }

    /**
     * Each state helper pairs a resource type with its client resource class and a lambda that
     * fetches the target by id; the shared getState does the request and the state mapping.
     */
    private ConstraintState getCollectionState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.COLLECTION,
                CollectionClientResource.class,
                resource -> resource.getCollection(constraint.getTargetResource().getId()));
    }

    private ConstraintState getParserState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.PARSER,
                ParserClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getIndexPipelineState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.INDEX_PIPELINE,
                IndexPipelineClientResource.class,
                resource -> resource.getPipeline(constraint.getTargetResource().getId()));
    }

    private ConstraintState getIndexProfileState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.INDEX_PROFILE,
                IndexProfileCRUDClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getQueryPipelineState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.QUERY_PIPELINE,
                QueryPipelineClientResource.class,
                resource -> resource.getPipeline(constraint.getTargetResource().getId()));
    }

    private ConstraintState getQueryProfileState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.QUERY_PROFILE,
                QueryProfileCRUDClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getSparkJobState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.SPARK_JOB,
                SparkClientResource.class,
                resource -> resource.getConfiguration(constraint.getTargetResource().getId()));
    }

    private ConstraintState getExperimentState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.EXPERIMENT,
                ExperimentClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getCustomRuleTypeState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.CUSTOM_RULE_TYPE,
                CustomRuleTypeCRUDClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getGroupState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.GROUP,
                ObjectGroupClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getTaskState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.TASK,
                TaskClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    private ConstraintState getAppkitAppState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.APPKIT_APP,
                AppkitClientResource.class,
                resource -> resource.getEntity(constraint.getTargetResource().getId()));
    }

    /**
     * The connectors client returns a raw response here, so Util.responseToPojo turns it into a
     * DataSource with the shared mapper before the generic state logic sees it.
     */
    private ConstraintState getDataSourceState(final EnsureObjectConstraint constraint) {
        return getState(constraint, FusionResourceType.DATASOURCE, ConnectorsClientResource.class,
                resource -> Util.responseToPojo(resource.getDataSource(constraint.getTargetResource().getId()),
                DataSource.class, objectMapper));
    }

    private <R, T extends Entity> ConstraintState getState(final EnsureObjectConstraint constraint,
                                                           final FusionResourceType expectedType,
                                                           final Class<R> resourceClass,
                                                           final FusionTarget.RequestCallable<R, T> requestCallable) {

        FusionResource targetResource = constraint.getTargetResource();
        // Throws IllegalArgumentException when a helper receives a constraint of another type,
        // naming both the expected and the found type in the message.
        Preconditions.checkArgument(targetResource.getType().equals(expectedType),
                "Expected " + expectedType.getPrettyName() + " resource, but found " +
                targetResource.getType());

        // The links=true query parameter is sent with every state fetch, so the link check below
        // can run on the same response without a second request.
        FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass)
                .queryParam("links", "true")
                .get(requestCallable);
        // The link check runs only when the fetch succeeded and the constraint names an app;
        // otherwise the plain status mapping decides.
        if (resp.isSuccessful() && constraint.getAppResource() != null) {
            // Links are read from the entity's additional properties, so they are looked up by key
            // rather than through a typed getter.
            Object linksAsJson = resp.get().getAdditionalProperties().get("links");
            // When the response carries no links entry, the code falls through to
            // checkResponseToState, which gives SATISFIED for the successful fetch.
            if (linksAsJson != null) {
                // The anonymous TypeReference keeps the List<Link> element type, so each JSON
                // entry becomes a Link and contains can compare them.
                List<Link> links = objectMapper.convertValue(linksAsJson, new TypeReference<List<Link>>() {});
                // The expected link runs from the target to the app with type InContextOf;
                // contains compares it to each fetched link using Link's equality.
                Link searchLink = Link.create(constraint.getTargetResource(),
                        constraint.getAppResource(),
                        LinkType.InContextOf);

                // For example, a query pipeline that is linked InContextOf the constraint's app
                // gives SATISFIED; the same pipeline without that link gives UNSATISFIABLE.
                if (links.contains(searchLink)) {
                    return ConstraintState.SATISFIED;
                } else {
                    // UNSATISFIABLE is not UNSATISFIED, so trySolve returns it without calling a
                    // create for an object that already exists outside this app's context.
                    return ConstraintState.UNSATISFIABLE;
                }
            }
        }
        return checkResponseToState(resp);
    }

    /**
     * A success gives SATISFIED, NOT_FOUND gives UNSATISFIED (the only state that leads to a
     * create) and any other status, such as a server error, gives ERROR.
     */
    private ConstraintState checkResponseToState(final FusionValueResponse<?> response) {
        if (response.isSuccessful()) {
            return ConstraintState.SATISFIED;
        } else if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
            return ConstraintState.UNSATISFIED;
        } else {
            return ConstraintState.ERROR;
        }
    }

    /**
     * Each ensure helper passes two curried lambdas: one takes the built entity and returns the
     * create request, and one takes an id and returns a fetch, which ensure uses only to load a
     * template.
     */
    private ConstraintState ensureCollection(final EnsureObjectConstraint constraint) {
        return ensure(constraint, CollectionClientResource.class, Collection.class,
                collection -> resource -> resource.createCollection(collection, true),
                id -> resource -> resource.getCollection(id));
    }

    /**
     * Parsers use the generic createEntity and getEntity calls, as do index profiles, query
     * profiles, experiments, custom rule types, groups, tasks and appkit apps below.
     */
    private ConstraintState ensureParser(final EnsureObjectConstraint constraint) {
        return ensure(constraint, ParserClientResource.class, ParserConfig.class,
                parser -> resource -> resource.createEntity(parser),
                id -> resource -> resource.getEntity(id));
    }

    /**
     * Index and query pipelines use the pipeline-specific create and get calls instead of the
     * generic entity ones.
     */
    private ConstraintState ensureIndexPipeline(final EnsureObjectConstraint constraint) {
        return ensure(constraint, IndexPipelineClientResource.class, IndexPipelineDefinition.class,
                pipeline -> resource -> resource.createPipeline(pipeline),
                id -> resource -> resource.getPipeline(id));
    }

    private ConstraintState ensureIndexProfile(final EnsureObjectConstraint constraint) {
        return ensure(constraint, IndexProfileCRUDClientResource.class, IndexProfile.class,
                profile -> resource -> resource.createEntity(profile),
                id -> resource -> resource.getEntity(id));
    }

    private ConstraintState ensureQueryPipeline(final EnsureObjectConstraint constraint) {
        return ensure(constraint, QueryPipelineClientResource.class, QueryPipelineDefinition.class,
                pipeline -> resource -> resource.createPipeline(pipeline),
                id -> resource -> resource.getPipeline(id));
    }

    private ConstraintState ensureQueryProfile(final EnsureObjectConstraint constraint) {
        return ensure(constraint, QueryProfileCRUDClientResource.class, QueryProfile.class,
                profile -> resource -> resource.createEntity(profile),
                id -> resource -> resource.getEntity(id));
    }

    /**
     * Spark jobs are created and fetched as configurations, matching the getConfiguration call
     * that getSparkJobState uses.
     */
    private ConstraintState ensureSparkJob(final EnsureObjectConstraint constraint) {
        return ensure(constraint, SparkClientResource.class, SparkJobConfig.class,
                sparkJobConfig -> resource -> resource.createConfiguration(sparkJobConfig),
                id -> resource -> resource.getConfiguration(id));
    }

    private ConstraintState ensureExperiment(final EnsureObjectConstraint constraint) {
        return ensure(constraint, ExperimentClientResource.class, Experiment.class,
                experiment -> resource -> resource.createEntity(experiment),
                id -> resource -> resource.getEntity(id));
    }

    private ConstraintState ensureCustomRuleType(final EnsureObjectConstraint constraint) {
        return ensure(constraint, CustomRuleTypeCRUDClientResource.class, CustomRuleTypeConfig.class,
                customRuleTypeConfig -> resource -> resource.createEntity(customRuleTypeConfig),
                id -> resource -> resource.getEntity(id));
    }

    private ConstraintState ensureGroup(final EnsureObjectConstraint constraint) {
        return ensure(constraint, ObjectGroupClientResource.class, ObjectGroup.class,
                experiment -> resource -> resource.createEntity(experiment),
                id -> resource -> resource.getEntity(id));
    }

    private ConstraintState ensureTask(final EnsureObjectConstraint constraint) {
        return ensure(constraint, TaskClientResource.class, Task.class,
                task -> resource -> resource.createEntity(task),
                id -> resource -> resource.getEntity(id));
    }

    private ConstraintState ensureAppkitApp(final EnsureObjectConstraint constraint) {
        return ensure(constraint, AppkitClientResource.class, AppkitApp.class,
                appkitApp -> resource -> resource.createEntity(appkitApp),
                id -> resource -> resource.getEntity(id));
    }

    /**
     * Creates the target resource, either
     *  - from the given instance,
     *  - from a template resource (only used if it has the same type as the target), with the id replaced, or
     *  - from an object holding just the target's id.
     * An already existing resource (conflict) counts as satisfied.
     */
    private <R, T> ConstraintState ensure(final EnsureObjectConstraint constraint,
                                  final Class<R> resourceClass,
                                  final Class<T> entityClass,
                                  final CreateObjectFunction<R, T> createObjectFunction,
                                  final GetObjectFunction<R, T> getObjectFunction) {
        // The object stays null until one of the three sources fills it; the null check below then
        // supplies the id-only form.
        T object = null;
        // A non-empty inline instance takes priority, and any template on the same constraint is
        // then ignored.
        if (!constraint.getInstance().isEmpty()) {
            object = objectMapper.convertValue(constraint.getInstance(), entityClass);
        } else if (constraint.getTemplate() != null) {
            FusionResource templateResource = constraint.getTemplate();
            // A template of another type is skipped with no error, so the id-only form below is
            // used instead.
            if (templateResource.getType().equals(constraint.getTargetResource().getType())) {
                FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass)
                        .get(getObjectFunction.apply(templateResource.getId()));
                // Any failed template fetch, including NOT_FOUND, ends with ERROR before a create
                // is tried.
                if (!resp.isSuccessful()) {
                    return ConstraintState.ERROR;
                }

                // Going through a plain map lets the id be replaced for any entity class. For
                // example, a template with id "base" and a target id "copy" give a map whose id is
                // "copy" and whose other fields are copied from the template before it is
                // converted back.
                Map<String, Object> objectAsMap = objectMapper.convertValue(resp.get(), new TypeReference<Map<String, Object>>(){});
                objectAsMap.put("id", constraint.getTargetResource().getId());
                object = objectMapper.convertValue(objectAsMap, entityClass);
            }
        }
        if (object == null) {
            // With neither an instance nor a usable template, the entity is built from {"id": targetId}
            // alone, so every other field keeps the entity class's defaults.
            object = objectMapper.convertValue(Collections.singletonMap("id", constraint.getTargetResource().getId()), entityClass);
        }

        // A separate target is built for the create so that the constraint's own query parameters
        // and the context go only on this request.
        FusionTarget<R> target = fusionClientProvider.get().target(resourceClass);
        constraint.getQueryParams().forEach(qp -> target.queryParam(qp.getParam(), qp.getValue()));
        if (constraint.getAppResource() != null) {
            // The app is passed by its simple name as the context query parameter, set after the
            // constraint's own parameters.
            target.queryParam("context", constraint.getAppResource().getSimpleName());
        }
        // The create lambda is applied to the built entity to get a request callable, and the
        // target then runs it.
        FusionValueResponse<T> resp = target.get(createObjectFunction.apply(object));
        return ensureResponseToState(resp);
    }

    /**
     * A create can only end as SATISFIED or ERROR. CONFLICT counts as SATISFIED because the object
     * already exists, and every other failure status gives ERROR.
     */
    private ConstraintState ensureResponseToState(final FusionValueResponse<?> response) {
        if (response.isSuccessful()) {
            return ConstraintState.SATISFIED;
        } else if (response.getStatus().equals(Response.Status.CONFLICT)) {
            return ConstraintState.SATISFIED;
        } else {
            return ConstraintState.ERROR;
        }
    }

    @FunctionalInterface
    interface CreateObjectFunction<R, T> {
        FusionTarget.RequestCallable<R, T> apply(final T object);
    }

    @FunctionalInterface
    interface GetObjectFunction<R, T> {
        FusionTarget.RequestCallable<R, T> apply(final String id);
    }
}
