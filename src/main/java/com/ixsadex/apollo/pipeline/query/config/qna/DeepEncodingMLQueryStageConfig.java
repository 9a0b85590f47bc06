/*
 * Holds the settings for a query stage that feeds one query field into an encoder model stored as
 * a blob. The model's output vector, its cluster assignments and the distances to those clusters
 * are written under three context keys, and the clusters can also filter on a document field.
 * Jackson builds an instance through the annotated constructor, which stores each value exactly as
 * given. Schema defaults are therefore not applied here, and a property missing from the JSON
 * leaves its getter returning null. Each JSON name is held in a private constant that the schema
 * annotations, the constructor and the getters all share.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

@Schema(type = "tf-deep-encoding-query",
        title = "TensorFlow Deep Encoding",
        description = "Use a deep learning model to encode and clusterize queries into fixed dense vector space",
        category = "Advanced",
        categoryPriority = 2
)
@JsonTypeName(DeepEncodingMLQueryStageConfig.TYPE)
public class DeepEncodingMLQueryStageConfig extends StageConfig implements RequiresLicensedCapability {

    private static final String ID = "id";
    private static final String MODEL_ID = "modelId";
    private static final String QUERY_FEATURE_FIELD = "queryFeatureField";
    private static final String VECTOR_CONTEXT_KEY = "vectorContextKey";
    private static final String CLUSTERS_CONTEXT_KEY = "clustersContextKey";
    private static final String DISTANCES_CONTEXT_KEY = "distancesContextKey";
    private static final String NUM_CLUSTERS = "numClusters";
    private static final String DOCUMENTS_CLUSTERS_FIELD = "documentsClustersField";
    private static final String FAIL_ON_ERROR = "failOnError";
    private static final String STORE_IN_CONTEXT = "storeInContext";

    public static final String TYPE = "tf-deep-encoding-query";

    /**
     * The blobType and reference settings restrict this value to the id of a model blob in the
     * blob store. The constructor does not enforce minLength, so a null or empty id is only
     * rejected where the schema is checked.
     */
    @SchemaProperty(
            name = MODEL_ID,
            title = "TensorFlow Deep Learning Encoder Model ID",
            description = "The ID of the DL encoder model bundled to the MLeap format and stored in the Fusion blob store.",
            required = true
    )
    @StringProperty(
            minLength = 1,
            blobType = BlobResourceType.ML_MODEL,
            reference = FusionResourceType.BLOB
    )
    private final String modelId;

    @SchemaProperty(
            name = QUERY_FEATURE_FIELD,
            title = "Query Feature Field",
            description = "Name of the query field to feed into the encoder.",
            defaultValue = "q",
            required = true
    )
    @StringProperty(minLength = 1)
    private final String queryFeatureField;

    @SchemaProperty(
            name = VECTOR_CONTEXT_KEY,
            title = "Vector Context Key",
            description = "Context key used to store query encoded vector.",
            required = true,
            defaultValue = "query_vector"
    )
    @StringProperty(minLength = 1)
    private final String vectorContextKey;

    @SchemaProperty(
            name = CLUSTERS_CONTEXT_KEY,
            title = "Clusters Context Key",
            description = "Context key used to store query clusters.",
            required = true,
            defaultValue = "query_clusters"
    )
    @StringProperty(minLength = 1)
    private final String clustersContextKey;

    @SchemaProperty(
            name = DISTANCES_CONTEXT_KEY,
            title = "Distances Context Key",
            description = "Context key used to store distances to the clusters.",
            required = true,
            defaultValue = "query_distances"
    )
    @StringProperty(minLength = 1)
    private final String distancesContextKey;

    /**
     * Described as an Integer with no StringProperty. A value of 0 turns cluster filtering off,
     * and by the description a num_clusters request parameter can override it.
     */
    @SchemaProperty(
            name = NUM_CLUSTERS,
            title = "Number of clusters",
            description = "Number of query clusters to be used for additional Filter Query. Can be overwritten by " +
                    "`num_clusters` query parameter. Should be less or equal to the amount of clusters from the " +
                    "encoder model. Set to 0 to disable clusters.",
            required = true,
            defaultValue = "0"
    )
    private final Integer numClusters;

    @SchemaProperty(
            name = DOCUMENTS_CLUSTERS_FIELD,
            title = "Document Clusters Field",
            description = "Document clusters Solr field name. Filter Query with query cluster(s) are constructed against" +
                    " this field.",
            required = true,
            defaultValue = "document_clusters_ss"
    )
    @StringProperty(minLength = 1)
    private final String documentsClustersField;

    /**
     * There is no constructor default, so an absent flag is stored as null rather than as the
     * schema default of false.
     */
    @SchemaProperty(
            name = FAIL_ON_ERROR,
            title = "Fail on Error",
            description = "Flag to indicate if this stage should throw an exception if an error occurs.",
            defaultValue = "false"
    )
    private final Boolean failOnError;

    @SchemaProperty(
            name = STORE_IN_CONTEXT,
            title = "Store predictions in the context",
            description = "Flag to indicate that the encoded query vector and clusters should be stored in the " +
                    "context for later use by downstream query pipeline stages",
            required = true,
            defaultValue = "true"
    )
    private final Boolean storeInContext;

    /**
     * Unlike the text tagger config, nothing is trimmed or defaulted here. Every getter returns
     * exactly what Jackson or the caller passed in, nulls included.
     */
    @JsonCreator
    public DeepEncodingMLQueryStageConfig(
            @JsonProperty(ID) String id,
            @JsonProperty(MODEL_ID) String modelId,
            @JsonProperty(QUERY_FEATURE_FIELD) String queryFeatureField,
            @JsonProperty(VECTOR_CONTEXT_KEY) String vectorContextKey,
            @JsonProperty(CLUSTERS_CONTEXT_KEY) String clustersContextKey,
            @JsonProperty(DISTANCES_CONTEXT_KEY) String distancesContextKey,
            @JsonProperty(NUM_CLUSTERS) Integer numClusters,
            @JsonProperty(DOCUMENTS_CLUSTERS_FIELD) String documentsClustersField,
            @JsonProperty(FAIL_ON_ERROR) Boolean failOnError,
            @JsonProperty(STORE_IN_CONTEXT) Boolean storeInContext
    ) {
        super(id);
        this.modelId = modelId;
        this.queryFeatureField = queryFeatureField;
        this.vectorContextKey = vectorContextKey;
        this.clustersContextKey = clustersContextKey;
        this.distancesContextKey = distancesContextKey;
        this.numClusters = numClusters;
        this.documentsClustersField = documentsClustersField;
        this.failOnError = failOnError;
        this.storeInContext = storeInContext;
    }

    @JsonProperty(MODEL_ID)
    public String getModelId() {
        return modelId;
    }

    @JsonProperty(QUERY_FEATURE_FIELD)
    public String getQueryFeatureField() {
        return queryFeatureField;
    }

    @JsonProperty(VECTOR_CONTEXT_KEY)
    public String getVectorContextKey() {
        return vectorContextKey;
    }

    @JsonProperty(CLUSTERS_CONTEXT_KEY)
    public String getClustersContextKey() {
        return clustersContextKey;
    }

    @JsonProperty(DISTANCES_CONTEXT_KEY)
    public String getDistancesContextKey() {
        return distancesContextKey;
    }

    @JsonProperty(NUM_CLUSTERS)
    public Integer getNumClusters() {
        return numClusters;
    }

    @JsonProperty(DOCUMENTS_CLUSTERS_FIELD)
    public String getDocumentsClustersField() {
        return this.documentsClustersField;
    }

    @JsonProperty(FAIL_ON_ERROR)
    public Boolean getFailOnError() {
        return failOnError;
    }

    @JsonProperty(STORE_IN_CONTEXT)
    public Boolean getStoreInContext() {
        return storeInContext;
    }

    @JsonIgnore
    @Override
    public final String getRequiredLicensedCapability() {
        // Licensing checks compare this capability string. The math expression stage returns the
        // same value.
        return "fusion.ai.qa";
    }

    @Override
    public String toString() {
        // Built by hand and leaves out the stage id. numClusters is printed in quotes even though
        // it is an Integer, so a null prints as 'null'.
        return "DeepEncodingMLQueryStageConfig{" +
                "modelId='" + modelId + '\'' +
                ", queryFeatureField='" + queryFeatureField + '\'' +
                ", vectorContextKey='" + vectorContextKey + '\'' +
                ", clustersContextKey='" + clustersContextKey + '\'' +
                ", distancesContextKey='" + distancesContextKey + '\'' +
                ", numClusters='" + numClusters + '\'' +
                ", documentsClustersField='" + documentsClustersField + '\'' +
                ", failOnError=" + failOnError +
                ", storeInContext=" + storeInContext +
                '}';
    }
}
