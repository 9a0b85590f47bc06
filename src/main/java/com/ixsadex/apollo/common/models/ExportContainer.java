/*
 * Models an export bundle for JSON mapping with Jackson. It holds a FusionObjects group of typed
 * lists of exported objects, a list of substituted properties each described by a small Schema,
 * and export metadata. FusionObjects replaces every absent list or map with an empty one at
 * construction, so readers can iterate its fields without null checks. The outer container and the
 * other nested types store their arguments unchanged. Fields are public and mutable, and NON_EMPTY
 * inclusion on the container, FusionObjects and Schema drops null and empty members when writing
 * JSON.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.client.resources.AppkitCommonClientResource;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.connectors.models.DataSource;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Nothing is normalized at this level: JSON without "objects" or "metadata" leaves those fields
 * null, and the no-arg constructor leaves all three fields null, which NON_EMPTY then omits on
 * output.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExportContainer {
    @Annotations.SchemaProperty(title = "Fusion Objects")
    public FusionObjects objects;

    @Annotations.SchemaProperty(title = "Substituted Properties")
    public List<SubstitutedProperty> properties;

    @Annotations.SchemaProperty(title = "Metadata")
    public Metadata metadata;

    @JsonCreator
    public ExportContainer(@JsonProperty("objects") FusionObjects objects,
                           @JsonProperty("properties") List<SubstitutedProperty> properties,
                           @JsonProperty("metadata") Metadata metadata) {
        this.objects = objects;
        this.properties = properties;
        this.metadata = metadata;
    }

    public ExportContainer() {
    }

    /**
     * Export metadata kept as plain strings with no format checks; the no-arg constructor leaves
     * all five null.
     */
    public static class Metadata {
        @Annotations.SchemaProperty(title = "Format Version")
        public String formatVersion;
        @Annotations.SchemaProperty(title = "Exported by")
        public String exportedBy;
        @Annotations.SchemaProperty(title = "Exported on")
        public String exportedDate;
        @Annotations.SchemaProperty(title = "Fusion Version")
        public String fusionVersion;
        @Annotations.SchemaProperty(title = "Fusion GUID")
        public String fusionGuid;

        @JsonCreator
        public Metadata(@JsonProperty("formatVersion") String formatVersion,
                        @JsonProperty("exportedBy") String exportedBy,
                        @JsonProperty("exportedDate") String exportedDate,
                        @JsonProperty("fusionVersion") String fusionVersion,
                        @JsonProperty("fusionGuid") String fusionGuid) {
            this.formatVersion = formatVersion;
            this.exportedBy = exportedBy;
            this.exportedDate = exportedDate;
            this.fusionVersion = fusionVersion;
            this.fusionGuid = fusionGuid;
        }

        public Metadata() {
        }
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class FusionObjects {
        private static final String COLLECTIONS = "collections";
        private static final String INDEX_PIPELINES = "indexPipelines";
        private static final String QUERY_PIPELINES = "queryPipelines";
        private static final String SEARCH_CLUSTERS = "searchClusters";
        private static final String FEATURES = "features";
        private static final String INDEX_PROFILES = "indexProfiles";
        private static final String QUERY_PROFILES = "queryProfiles";
        private static final String DATASOURCES = "datasources";
        private static final String PARSERS = "parsers";
        private static final String OBJECT_GROUPS = "objectGroups";
        private static final String LINKS = "links";
        private static final String TASKS = "tasks";
        private static final String JOBS = "jobs";
        private static final String SPARK_JOBS = "sparkJobs";
        private static final String BLOBS = "blobs";
        private static final String APPKIT_APPS = "appkitApps";
        private static final String FUSION_APPS = "fusionApps";
        private static final String EXPERIMENTS = "experiments";
        private static final String CUSTOM_RULES = "customRules";

        @Annotations.SchemaProperty(title = "Collections")
        public List<Collection> collections;
        @Annotations.SchemaProperty(title = "Index Pipelines")
        public List<IndexPipelineDefinition> indexPipelines;
        @Annotations.SchemaProperty(title = "Query Pipelines")
        public List<QueryPipelineDefinition> queryPipelines;
        @Annotations.SchemaProperty(title = "Search clusters")
        public List<SearchCluster> searchClusters;
        @Annotations.SchemaProperty(title = "Features")
        public Map<String, List<Feature>> features;
        @Annotations.SchemaProperty(title = "Index profiles")
        public List<IndexProfile> indexProfiles;
        @Annotations.SchemaProperty(title = "Query Profiles")
        public List<QueryProfile> queryProfiles;
        @Annotations.SchemaProperty(title = "Datasources")
        public List<DataSource> dataSources;
        @Annotations.SchemaProperty(title = "Parsers")
        public List<ParserConfig> parsers;
        @Annotations.SchemaProperty(title = "Fusion Applications")
        public List<FusionApp> fusionApps;
        @Annotations.SchemaProperty(title = "Object Groups")
        public List<ObjectGroup> objectGroups;
        @Annotations.SchemaProperty(title = "Links")
        public List<com.ixsadex.apollo.links.Link> links;
        @Annotations.SchemaProperty(title = "Tasks")
        public List<Task> tasks;
        @Annotations.SchemaProperty(title = "Jobs")
        public List<JobConfig> jobs;
        @Annotations.SchemaProperty(title = "Spark Jobs")
        public List<SparkJobConfig> sparkJobs;
        @Annotations.SchemaProperty(title = "Blobs")
        public List<Blob> blobs;
        @Annotations.SchemaProperty(title = "Experiments")
        public List<Experiment> experiments;

        @Annotations.SchemaProperty(title = "Appkit Applications")
        public List<AppkitCommonClientResource.AppkitAppExportContainer> appkitApps;

        @Annotations.SchemaProperty(title = "Custom Rules")
        public List<CustomRuleTypeConfig> customRules;

        /**
         * Parameters are positional, and their order differs from the field order (appkitApps
         * comes before fusionApps here), so Java callers must follow this signature rather than
         * the field list.
         */
        @JsonCreator
        public FusionObjects(
            @JsonProperty(COLLECTIONS) List<Collection> collections,
            @JsonProperty(INDEX_PIPELINES) List<IndexPipelineDefinition> indexPipelines,
            @JsonProperty(QUERY_PIPELINES) List<QueryPipelineDefinition> queryPipelines,
            @JsonProperty(SEARCH_CLUSTERS) List<SearchCluster> searchClusters,
            @JsonProperty(FEATURES) Map<String, List<Feature>> features,
            @JsonProperty(INDEX_PROFILES) List<IndexProfile> indexProfiles,
            @JsonProperty(QUERY_PROFILES) List<QueryProfile> queryProfiles,
            @JsonProperty(DATASOURCES) List<DataSource> dataSources,
            @JsonProperty(PARSERS) List<ParserConfig> parsers,
            @JsonProperty(OBJECT_GROUPS) List<ObjectGroup> objectGroups,
            @JsonProperty(LINKS) List<com.ixsadex.apollo.links.Link> links,
            @JsonProperty(TASKS) List<Task> tasks,
            @JsonProperty(JOBS) List<JobConfig> jobs,
            @JsonProperty(SPARK_JOBS) List<SparkJobConfig> sparkJobs,
            @JsonProperty(BLOBS) List<Blob> blobs,
            @JsonProperty(EXPERIMENTS) List<Experiment> experiments,
            @JsonProperty(APPKIT_APPS) List<AppkitCommonClientResource.AppkitAppExportContainer> appkitApps,
            @JsonProperty(FUSION_APPS) List<FusionApp> fusionApps,
            @JsonProperty(CUSTOM_RULES) List<CustomRuleTypeConfig> customRules) {
            // Each list goes through init, so a null argument becomes Collections.emptyList(); for
            // example, new FusionObjects() gives collections.size() == 0 rather than a null field.
            this.collections = init(collections);
            this.indexPipelines = init(indexPipelines);
            this.queryPipelines = init(queryPipelines);
            this.searchClusters = init(searchClusters);
            // The features map is normalized inline because init only handles lists.
            this.features = features == null ? Collections.emptyMap() : features;
            this.indexProfiles = init(indexProfiles);
            this.queryProfiles = init(queryProfiles);
            this.dataSources = init(dataSources);
            this.parsers = init(parsers);
            this.objectGroups = init(objectGroups);
            this.links = init(links);
            this.tasks = init(tasks);
            this.jobs = init(jobs);
            this.sparkJobs = init(sparkJobs);
            this.blobs = init(blobs);
            this.experiments = init(experiments);
            this.appkitApps = init(appkitApps);
            this.fusionApps = init(fusionApps);
            this.customRules = init(customRules);
        }

        public FusionObjects() {
            // Passes null for all 19 parameters, so every list and the features map end up empty
            // instead of null.
            this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        }

        /**
         * Returns the caller's own list when it is non-null, so later changes to that list show
         * through the field. The empty substitute is immutable, so adding to a field that started
         * as null throws UnsupportedOperationException until the field is replaced.
         */
        private <T> List<T> init(List<T> list) {
            return list == null ? Collections.emptyList() : list;
        }
    }

    /**
     * Pairs a property name with the Schema that describes it; both are stored as given, and the
     * no-arg constructor leaves both null.
     */
    public static class SubstitutedProperty {
        @Annotations.SchemaProperty(title = "Name of property")
        public String id;
        @Annotations.SchemaProperty(title = "Schema")
        public Schema schema;

        @JsonCreator
        public SubstitutedProperty(@JsonProperty("id") String id, @JsonProperty("schema") Schema schema) {
            this.id = id;
            this.schema = schema;
        }

        public SubstitutedProperty() {
        }
    }

    /**
     * Describes one substituted property's type, title, description and hints. Hints may be null,
     * and the single constructor is the only way to build an instance.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Schema {
        @Annotations.SchemaProperty(title = "Type")
        public String type;
        @Annotations.SchemaProperty(title = "Title")
        public String title;
        @Annotations.SchemaProperty(title = "Description")
        public String description;
        @Annotations.SchemaProperty(title = "Hints")
        public List<String> hints;

        @JsonCreator
        public Schema(@JsonProperty("type") String type,
                      @JsonProperty("title") String title,
                      @JsonProperty("description") String description,
                      @JsonProperty("hints") List<String> hints) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.hints = hints;
        }
    }


}
