/*
 * Holds the settings for a query-pipeline stage that compares a dense vector stored in the query
 * context with a vector held in each result document, and writes the chosen distance into a result
 * field on that document. Jackson builds the immutable object through the @JsonCreator constructor
 * and writes it back through the @JsonProperty getters. Both sides are keyed by the same private
 * name constants, so renaming a constant changes the JSON key in both directions. The schema
 * annotations declare defaults and required flags for schema consumers only; the constructor
 * applies none of them. The nested DistanceType enum converts between JSON strings and distance
 * functions.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.apache.commons.lang.builder.ToStringBuilder;

@Annotations.Schema(type = PerResultVectorsDistanceScorerStageConfig.TYPE,
        title = "Query-Document Vectors Distance",
        description = "Computes and emits selected distance between Query-Document dense vectors",
        category = "Advanced", categoryPriority = 2
)
@JsonTypeName(value = PerResultVectorsDistanceScorerStageConfig.TYPE)
public class PerResultVectorsDistanceScorerStageConfig extends StageConfig implements RequiresLicensedCapability {
    private static final long serialVersionUID = 1L;
    /**
     * Key for the stage id, which is handed straight to StageConfig rather than stored here.
     */
    private static final String ID = "id";

    private static final String QUERY_VECTOR_CONTEXT_KEY = "queryVectorContextKey";
    private static final String DOCUMENT_VECTOR_FIELD = "documentVectorField";
    private static final String KEEP_DOCUMENT_VECTOR_FIELD = "keepDocumentVectorField";

    private static final String DISTANCE_TYPE = "distanceType";
    private static final String DOCUMENT_DISTANCE_RESULT_FIELD = "documentDistanceResultField";

    private static final String FAIL_ON_ERROR = "failOnError";

    public static final String TYPE = "per-result-vectors-distance";

    @Annotations.SchemaProperty(name = QUERY_VECTOR_CONTEXT_KEY,
            title = "Query Vector Context Key",
            description = "Name of the query context key containing dense vector (as double array)",
            required = true,
            defaultValue = "query_vector")
    @Annotations.StringProperty(minLength = 1)
    private final String queryVectorContextKey;

    @Annotations.SchemaProperty(name = DOCUMENT_VECTOR_FIELD,
            title = "Document Vector Field",
            description = "Name of the document field containing dense vector (as double array) or compressed vector (as string)",
            required = true,
            defaultValue = "compressed_document_vector_s")
    @Annotations.StringProperty(minLength = 1)
    private final String documentVectorField;

    /**
     * Boxed Boolean rather than boolean, so an absent property stays null instead of becoming
     * false. Code reading getKeepDocumentVectorField must treat null itself; the schema default of
     * "false" is not applied here.
     */
    @Annotations.SchemaProperty(name = KEEP_DOCUMENT_VECTOR_FIELD,
            title = "Keep document vector field",
            description = "Should the document field with the dense vector kept and returned in the response",
            defaultValue = "false")
    private final Boolean keepDocumentVectorField;

    /**
     * Deserialized through DistanceType.create, so an unrecognised string fails while the config
     * is being read, not later when the stage runs.
     */
    @Annotations.SchemaProperty(name = DISTANCE_TYPE,
            title = "Distance Type",
            description = "One of the the following functions: cosine_similarity, cosine_distance, euclidean_distance, dot_product",
            required = true,
            defaultValue = "cosine_similarity")
    private final DistanceType distanceType;

    @Annotations.SchemaProperty(name = DOCUMENT_DISTANCE_RESULT_FIELD,
            title = "Document Vectors Distance Field",
            description = "Name of the result document field containing vectors distance. Might be used for further results sorting.",
            required = true,
            defaultValue = "vectors_distance")
    @Annotations.StringProperty(minLength = 1)
    private final String documentDistanceResultField;

    @Annotations.SchemaProperty(name = FAIL_ON_ERROR,
            title = "Fail on Error",
            description = "Flag to indicate if this stage should throw an exception if an error occurs.",
            defaultValue = "false")
    private final Boolean failOnError;

    /**
     * Stores every argument as given, with no validation and no defaults. For example, JSON that
     * omits failOnError yields a null getFailOnError, not false.
     */
    @JsonCreator
    public PerResultVectorsDistanceScorerStageConfig(@JsonProperty(ID) String id,
                                                     @JsonProperty(QUERY_VECTOR_CONTEXT_KEY) String queryVectorContextKey,
                                                     @JsonProperty(DOCUMENT_VECTOR_FIELD) String documentVectorField,
                                                     @JsonProperty(KEEP_DOCUMENT_VECTOR_FIELD) Boolean keepDocumentVectorField,
                                                     @JsonProperty(DISTANCE_TYPE) DistanceType distanceType,
                                                     @JsonProperty(DOCUMENT_DISTANCE_RESULT_FIELD) String documentDistanceResultField,
                                                     @JsonProperty(FAIL_ON_ERROR) Boolean failOnError) {
        super(id);
        this.queryVectorContextKey = queryVectorContextKey;
        this.documentVectorField = documentVectorField;
        this.keepDocumentVectorField = keepDocumentVectorField;
        this.distanceType = distanceType;
        this.documentDistanceResultField = documentDistanceResultField;
        this.failOnError = failOnError;
    }

    @JsonProperty(QUERY_VECTOR_CONTEXT_KEY)
    public String getQueryVectorContextKey() {
        return queryVectorContextKey;
    }

    @JsonProperty(DOCUMENT_VECTOR_FIELD)
    public String getDocumentVectorField() {
        return documentVectorField;
    }

    @JsonProperty(KEEP_DOCUMENT_VECTOR_FIELD)
    public Boolean getKeepDocumentVectorField() {
        return keepDocumentVectorField;
    }

    @JsonProperty(DISTANCE_TYPE)
    public DistanceType getDistanceType() {
        return distanceType;
    }

    @JsonProperty(DOCUMENT_DISTANCE_RESULT_FIELD)
    public String getDocumentDistanceResultField() {
        return documentDistanceResultField;
    }

    @JsonProperty(FAIL_ON_ERROR)
    public Boolean getFailOnError() {
        return failOnError;
    }

    /**
     * Returns the same capability string as the sorting and pagination stage configs in this
     * package.
     */
    @Override
    public String getRequiredLicensedCapability() {
        return "fusion.ai.qa";
    }

    /**
     * Reflection-based, so every instance field appears in the output, including any fields added
     * later.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    public enum DistanceType {
        COSINE_SIMILARITY,
        COSINE_DISTANCE,
        EUCLIDEAN_DISTANCE,
        DOT_PRODUCT;

        /**
         * Compares the input against each constant's lower-cased toString, ignoring case. For
         * example, "Cosine_Distance" matches COSINE_DISTANCE. A null or unknown value matches no
         * constant, and the loop falls through to an IllegalArgumentException that carries no
         * message.
         */
        @JsonCreator
        public static DistanceType create(String value) {
            for (DistanceType type : DistanceType.values()) {
                if (type.toString().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException();
        }
        /**
         * Lower-cases the constant name, for example EUCLIDEAN_DISTANCE becomes
         * "euclidean_distance". This matches the names listed in the schema description. Because
         * create matches input against this same method, any change here also changes which
         * strings are accepted.
         */
        @JsonValue
        public String toString() {
            return super.toString().toLowerCase();
        }
    }
}
