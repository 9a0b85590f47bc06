/*
 * Catalogs the kinds of objects the system manages. Each kind has a lowercase name for lookup and
 * a display name, and the concrete kinds also carry a model class and a way to build a REST URI
 * for one instance. Lookups go by name through of(String) or by entity class through of(Class).
 * getUri turns an id into a URI using the JAX-RS annotations on the matching client resource
 * class. The last three constants are meta types with no model class, so isReal and hasUri report
 * false for them and getUri gives empty.
 */
package com.ixsadex.apollo.names;

import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.IndexStageClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.QueryStageClientResource;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.client.resources.WebappClientResource;
import com.ixsadex.apollo.common.models.AppkitApp;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.WebappApp;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.connectors.models.DataSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.ws.rs.core.UriBuilder;

public enum FusionResourceType
{
    APPKIT_APP("appkit", "Appkit App", AppkitApp.class, AppkitClientResource.class, "getEntity", "id"),
    WEBAPP_ADMIN_APP("webapp-admin", "Webapp Admin App", WebappApp.class, WebappClientResource.class, "getEntity", "id"),
    APP("app", "Fusion App", FusionApp.class, AppClientResource.class, "getEntity", "id"),
    COLLECTION("collection", "Collection", Collection.class, CollectionClientResource.class, "getCollection", "collection"),
    INDEX_PIPELINE("index-pipeline", "Index Pipeline", IndexPipelineDefinition.class, IndexPipelineClientResource.class, "getPipeline", "id"),
    /**
     * The two stage types use adaptor classes nested in their client resources as model classes,
     * so of(Class) matches them through those adaptors.
     */
    INDEX_STAGE("index-stage", "Index Stage", IndexStageClientResource.IndexStageEntityAdaptor.class, IndexStageClientResource.class, "getStageInstance", "id"),
    QUERY_STAGE("query-stage", "Query Stage", QueryStageClientResource.QueryStageEntityAdaptor.class, QueryStageClientResource.class, "getStageInstance", "id"),
    QUERY_PIPELINE("query-pipeline", "Query Pipeline", QueryPipelineDefinition.class, QueryPipelineClientResource.class, "getPipeline", "id"),
    INDEX_PROFILE("index-profile", "Index Profile", IndexProfile.class, IndexProfileCRUDClientResource.class, "getEntity", "id"),
    QUERY_PROFILE("query-profile", "Query Profile", QueryProfile.class, QueryProfileCRUDClientResource.class, "getEntity", "id"),
    BLOB("blob", "Any Blob", Blob.class, BlobClientResource.class, "getBlob", "id"),
    PARSER("parser", "Parser", ParserConfig.class, ParserClientResource.class, "getEntity", "id"),
    DATASOURCE("datasource", "Datasource", DataSource.class, ConnectorsClientResource.class, "getDataSource", "id"),
    TASK("task", "Task", Task.class, TaskClientResource.class, "getEntity", "id"),
    SCHEDULE("schedule", "Schedule", Schedule.class, SchedulerClientResource.class, "getSchedule", "id"),
    SEARCH_CLUSTER("search-cluster", "Search Cluster", SearchCluster.class, SearchClusterClientResource.class, "getSearchCluster", "id"),
    EXPERIMENT("experiment", "Experiment", Experiment.class, ExperimentClientResource.class, "getEntity", "id"),
    SPARK_JOB("spark", "Spark Job", SparkJobConfig.class, SparkClientResource.class, "getConfiguration", "id"),
    GROUP("group", "Object Group", ObjectGroup.class, ObjectGroupClientResource.class, "getEntity", "id"),
    CUSTOM_RULE_TYPE("custom-rule-type", "Custom Rule Type", CustomRuleTypeConfig.class, CustomRuleTypeCRUDClientResource.class, "getEntity", "id"),
    // Meta types
    TYPE("type", "Type"),
    RESOURCE("resource", "Resource"),
    NULL("null", "Null")
    ;

    private final String name;
    private final String prettyName;
    private final Class<?> pojoClass;
    private final boolean hasUri;
    /**
     * Maps an id to a URI, or to null for types built without a resource class; getUri wraps that
     * null as an empty Optional.
     */
    private final Function<String, URI> uriProvider;

    /**
     * Used by the meta types: with no model class, isReal is false and getUri always gives empty.
     */
    FusionResourceType(String name, String prettyName)
    {
        this.name = name;
        this.prettyName = prettyName;
        this.pojoClass = null;
        this.hasUri = false;
        this.uriProvider = (o) -> null;
    }

    /**
     * Sets a model class without a URI, so isReal is true while hasUri is false.
     */
    FusionResourceType(String name, String prettyName, Class<?> pojoClass)
    {
        this.name = name;
        this.prettyName = prettyName;
        this.pojoClass = pojoClass;
        this.hasUri = false;
        this.uriProvider = (o) -> null;
    }

    FusionResourceType(String name, String prettyName, Class<?> pojoClass, Class<?> resourceClass, String resourceGetMethod, String idTemplateKey)
    {
        this.name = name;
        this.prettyName = prettyName;
        this.pojoClass = pojoClass;
        this.hasUri = true;
        // The URI is built on each call rather than at enum load. It takes the class-level @Path
        // of resourceClass, appends the @Path of the named method, and binds the template key to
        // the id. A wrong method name therefore fails only when getUri runs. For COLLECTION and id
        // "logs", the {collection} variable in that path becomes logs.
        this.uriProvider = (id) ->
            UriBuilder.fromResource(resourceClass)
                    .path(resourceClass, resourceGetMethod)
                    .buildFromMap(Collections.singletonMap(idTemplateKey, id));
    }

    /**
     * Matches ignoring case, so "Index-Pipeline" gives INDEX_PIPELINE; a null or unknown name
     * throws IllegalArgumentException.
     */
    public static FusionResourceType of(String name)
    {
        if(null == name) throw new IllegalArgumentException("name may not be null");
        for(FusionResourceType type : values())
        {
            if(name.equalsIgnoreCase(type.getName())) return type;
        }
        throw new IllegalArgumentException("Unknown type: " + name);
    }

    /**
     * Finds the type whose model class is entityClass or one of its supertypes, skipping meta
     * types because they have no class. No match throws IllegalArgumentException and several
     * matches throw IllegalStateException, so an entity class must be assignable to exactly one
     * model class.
     */
    public static FusionResourceType of(Class<?> entityClass)
    {
        if(null == entityClass) throw new IllegalArgumentException("entityClass may not be null");
        List<FusionResourceType> types = new ArrayList<>();
        for(FusionResourceType type : values())
        {
            if(type.getPojoClass().isPresent() && type.getPojoClass().get().isAssignableFrom(entityClass))
            {
                types.add(type);
            }
        }
        if(types.size() == 0) throw new IllegalArgumentException("No types found for class: " + entityClass.getSimpleName());
        if(types.size() == 1) return types.get(0);
        else throw new IllegalStateException("Multiples types found for class: " + entityClass.getSimpleName() + ", " + types);
    }

    public String getName() {
        return name;
    }

    /**
     * Represents this type itself as a resource of meta type TYPE, named by this type's lowercase
     * name.
     */
    public FusionResource asResource()
    {
        return FusionResource.create(TYPE, getName());
    }

    /**
     * True only for constants built with a resource class and getter method.
     */
    public boolean hasUri() {
        return hasUri;
    }

    public boolean isReal() {
        return null != pojoClass;
    }

    public Optional<Class<?>> getPojoClass() {
        return Optional.ofNullable(pojoClass);
    }

    public Optional<URI> getUri(String id) {
        return Optional.ofNullable(uriProvider.apply(id));
    }

    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public String toString() {
        // The uriProvider part prints the lambda's default object text, not a path.
        return "FusionResourceType{" +
                "name='" + name + '\'' +
                ", prettyName='" + prettyName + '\'' +
                ", pojoClass=" + pojoClass +
                ", hasUri=" + hasUri +
                ", uriProvider=" + uriProvider +
                '}';
    }
}
