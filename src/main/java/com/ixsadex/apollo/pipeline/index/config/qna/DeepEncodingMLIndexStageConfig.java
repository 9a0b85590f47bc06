/*
 * Holds the settings of an indexing stage that feeds a document field through a deep learning
 * encoder model and stores the resulting vector, clusters and cluster distances. Every JSON key is
 * kept in a private constant, which is used by the schema annotation, the constructor parameter
 * and the matching getter, so the three stay in step when a key changes. Values are stored exactly
 * as given. This class applies no defaults, suffixes or length checks; those appear only as schema
 * metadata in the annotations. The stage also declares the licensed capability it needs, and that
 * value is kept out of JSON.
 */
package com.ixsadex.apollo.pipeline.index.config.qna;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(DeepEncodingMLIndexStageConfig.TYPE)
@Annotations.Schema(
  type = DeepEncodingMLIndexStageConfig.TYPE,
  title = "TensorFlow Deep Encoding",
  description = "Use a deep learning model to encode and clusterize queries into fixed dense vector space",
  category = "Advanced",
  categoryPriority = 2)
public class DeepEncodingMLIndexStageConfig extends StageConfig implements RequiresLicensedCapability {
  /**
   * Changing one of these values renames the key for both reading and writing, since the
   * constructor and the getters share the constant.
   */
  private static final String ID = "id";
  private static final String MODEL_ID = "modelId";
  private static final String DOCUMENT_FEATURE_FIELD = "documentFeatureField";
  private static final String VECTOR_FIELD = "vectorField";
  private static final String CLUSTERS_FIELD = "clustersField";
  private static final String DISTANCES_FIELD = "distancesField";
  private static final String NUM_CLUSTERS = "numClusters";
  private static final String FAIL_ON_ERROR = "failOnError";
  private static final String STORE_IN_CONTEXT = "storeInContext";

  public static final String TYPE = "tf-deep-encoding-index";

  /**
   * The minLength and required settings describe schema validation only. The constructor does not
   * check them, so a null or empty model id can still reach getModelId.
   */
  @Annotations.SchemaProperty(name = MODEL_ID, title = "TensorFlow Deep Learning Encoder Model ID",
          description = "The ID of the DL encoder model bundled to the MLeap" +
                  " format and stored in the Fusion blob store.", required = true)
  @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.ML_MODEL, reference = FusionResourceType.BLOB)
  private final String modelId;

  @Annotations.SchemaProperty(name = DOCUMENT_FEATURE_FIELD, title = "Document Feature Field",
          description = "Name of the document field to feed into the encoder.", required = true, defaultValue = "body_t")
  @Annotations.StringProperty(minLength = 1)
  private final String documentFeatureField;

  /**
   * The "_ds" suffix mentioned in the description is not added in this class; the field holds
   * whatever name was supplied.
   */
  @Annotations.SchemaProperty(name = VECTOR_FIELD, title = "Vector Field",
      description = "Name of the field to store the encoded vector in the document. \"_ds\" suffix will be added if not already present",
      required = true, defaultValue = "document_vector_ds")
  @Annotations.StringProperty(minLength = 1)
  private final String vectorField;

  @Annotations.SchemaProperty(name = CLUSTERS_FIELD, title = "Clusters Field",
      description = "Name of the field to store document extracted clusters. \"_ss\" suffix will be added if not already present",
      required = true, defaultValue = "document_clusters_ss")
  @Annotations.StringProperty(minLength = 1)
  private final String clustersField;

  @Annotations.SchemaProperty(name = DISTANCES_FIELD, title = "Distances Field",
      description = "Name of the field to store document extracted distances to the clusters. \"_ds\" suffix will be added if not already present",
      required = true, defaultValue = "document_distances_ds")
  @Annotations.StringProperty(minLength = 1)
  private final String distancesField;

  /**
   * Declared as an Integer so that an omitted value stays null instead of becoming 0. Its upper
   * bound depends on the encoder model and is not checked here.
   */
  @Annotations.SchemaProperty(name = NUM_CLUSTERS, title = "Number of clusters",
      description = "Number of document clusters to be stored in clusters field. Should be less or equal to the amount of clusters from the encoder model.",
      required = true, defaultValue = "1")
  private final Integer numClusters;

  /**
   * A Boolean object, so the value can be null as well as true or false. Readers of getFailOnError
   * must handle null before unboxing.
   */
  @Annotations.SchemaProperty(name = FAIL_ON_ERROR, title = "Fail on Error",
      description = "Flag to indicate if this stage should throw an exception if an error occurs.",
      required = false, defaultValue = "false")
  private final Boolean failOnError;

  @Annotations.SchemaProperty(name = STORE_IN_CONTEXT, title = "Store predictions in the context",
      description = "Flag to indicate that the encoded document vector and clusters should be stored in the Context instead of the documents fields.",
      required = false, defaultValue = "false")
  private final Boolean storeInContext;

  /**
   * Each parameter is bound to its JSON key through the shared constants. Nothing is validated or
   * defaulted, so nulls pass straight through to the getters.
   */
  public DeepEncodingMLIndexStageConfig(@JsonProperty(ID) String id,
                                        @JsonProperty(MODEL_ID) String modelId,
                                        @JsonProperty(DOCUMENT_FEATURE_FIELD) String documentFeatureField,
                                        @JsonProperty(VECTOR_FIELD) String vectorField,
                                        @JsonProperty(CLUSTERS_FIELD) String clustersField,
                                        @JsonProperty(DISTANCES_FIELD) String distancesField,
                                        @JsonProperty(NUM_CLUSTERS) Integer numClusters,
                                        @JsonProperty(FAIL_ON_ERROR) Boolean failOnError,
                                        @JsonProperty(STORE_IN_CONTEXT) Boolean storeInContext) {
    // The id is handed to the superclass and is not stored in this class.
    super(id);
    this.modelId = modelId;
    this.documentFeatureField = documentFeatureField;
    this.vectorField = vectorField;
    this.clustersField = clustersField;
    this.distancesField = distancesField;
    this.numClusters = numClusters;
    this.failOnError = failOnError;
    this.storeInContext = storeInContext;
  }

  @JsonProperty(MODEL_ID)
  public String getModelId() {
    return modelId;
  }

  @JsonProperty(DOCUMENT_FEATURE_FIELD)
  public String getDocumentFeatureField() {
    return documentFeatureField;
  }

  @JsonProperty(VECTOR_FIELD)
  public String getVectorField() {
    return vectorField;
  }

  @JsonProperty(CLUSTERS_FIELD)
  public String getClustersField() {
    return clustersField;
  }

  @JsonProperty(DISTANCES_FIELD)
  public String getDistancesField() {
    return distancesField;
  }

  @JsonProperty(NUM_CLUSTERS)
  public Integer getNumClusters() {
    return numClusters;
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
    return "fusion.ai.qa";
  }

  /**
   * Leaves out the id and labels documentFeatureField as "docFeatureField", so the text does not
   * match the JSON keys. numClusters is quoted although it is a number, for example
   * numClusters='1', and null fields print as null.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("DeepEncodingMLIndexStageConfig{");
    sb.append("modelId='").append(modelId).append('\'');
    sb.append(", docFeatureField='").append(documentFeatureField).append('\'');
    sb.append(", vectorField='").append(vectorField).append('\'');
    sb.append(", clustersField='").append(clustersField).append('\'');
    sb.append(", distancesField='").append(distancesField).append('\'');
    sb.append(", numClusters='").append(numClusters).append('\'');
    sb.append(", failOnError=").append(failOnError);
    sb.append(", storeInContext=").append(storeInContext);
    sb.append('}');
    return sb.toString();
  }
}
