/*
 * Holds the settings for a word2vec training job that Jackson reads from JSON and that a schema
 * generator describes through the class annotations. The constructor passes most arguments to the
 * parent config, including the inherited w2v tuning values. It also keeps the output collection,
 * overwrite flag, output field, ID field and related-term count in fields of its own.
 * getDefaultSourceFields combines the ID field with the inherited field to vectorize. equals and
 * hashCode add the same ten values on top of the parent's result, while toString prints those ten
 * alone.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * These overrides change only how inherited properties are titled, described and defaulted in the
 * schema; no code in this class applies a defaultValue, so an absent value is not filled in here.
 */
@Annotations.Schema(
    type = Word2VecModelTrainingJobConfig.TYPE,
    title = "Word2Vec Model Training",
    description = "Trains a shallow neural model, and projects each document onto this vector embedding space"
)
@JsonTypeName(Word2VecModelTrainingJobConfig.TYPE)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(field = "w2vDimension", hints = {"dummy"}, title = "Embedding Dimension", description = "Word-vector dimensionality to represent text", defaultValue = "50"),
    @Annotations.SchemaPropertyOverride(field = "w2vWindowSize", hints = {"dummy"}, title = "Window Size", description = "The window size (context words from [-window, window]) for word2vec", defaultValue = "5"),
    @Annotations.SchemaPropertyOverride(field = "w2vMaxSentenceLength", hints = {"dummy"}, title = "Max Sentence Length", description = "Sets the maximum length (in words) of each sentence in the input data. Any sentence longer than this threshold will be divided into chunks of up to `maxSentenceLength` size.", defaultValue = "1000"),
    @Annotations.SchemaPropertyOverride(field = "w2vMaxIter", title = "Max Iterations", description = "Maximum number of iterations of the word2vec training", defaultValue = "1"),
    @Annotations.SchemaPropertyOverride(field = "w2vStepSize", title = "Step Size", description = "Training parameter for word2vec convergence (change at your own peril)", defaultValue = "0.025"),
    @Annotations.SchemaPropertyOverride(field = "predictedLabelField", hints = "hidden", title = "Word2Vec Feature Field", description = "Solr field which will contain vector features when the word2vec model is applied to documents", defaultValue = "w2vFeatures"),
})
public class Word2VecModelTrainingJobConfig extends MLTrainingSparkJobConfig {

    // Shared by @Annotations.Schema and @JsonTypeName, so the schema type and the JSON type tag
    // are always the same string.
    public static final String TYPE = "word2vec";

    // Also passed to the parent constructor; equals, hashCode and toString read this field.
    @Annotations.SchemaProperty(title = "Output Collection", required = true, description = "Solr Collection to store model-labeled data to")
    protected final String outputCollection;

    @Annotations.SchemaProperty(title = "Output Field", defaultValue = "related_terms_txt",
        description = "Solr field which will contain terms which the word2vec model considers are related to the input")
    public final String outputField;

    // Never passed to the parent; when non-null it is the only entry getDefaultSourceFields starts
    // its list with. minLength is a schema constraint, and the constructor does not check it.
    @Annotations.SchemaProperty(title = "ID Field Name", description = "Field containing the unique ID for each document")
    @Annotations.StringProperty(minLength = 1)
    public final String uidField;

    // The constructor stores null or values below the schema minimum of 1 without checking.
    @Annotations.SchemaProperty(title = "Number of Related Words",
        defaultValue = "10",
        description = "For each collection of input words, find this many word2vec-related words")
    @Annotations.IntegerProperty(minimum = 1L)
    public final Integer numRelatedTerms;

    // Boxed, so it may be null; equals treats two nulls as equal.
    @Annotations.SchemaProperty(title = "Overwrite Output", defaultValue = "true", description = "Overwrite output collection", hints = "hidden")
    protected final Boolean overwriteOutput;

    @Override
    public VectorizationMethod vectorizationMethod() {
        return VectorizationMethod.COUNT;
    }

    public Word2VecModelTrainingJobConfig(@JsonProperty("id") String id,
                                          @JsonProperty("modelId") String modelId,
                                          @JsonProperty("analyzerConfig") String analyzerConfig,
                                          @JsonProperty("withIdf") Boolean withIdf,
                                          @JsonProperty("norm") Integer norm,
                                          @JsonProperty("w2vDimension") Integer w2vDimension,
                                          @JsonProperty("w2vWindowSize") Integer w2vWindowSize,
                                          @JsonProperty("w2vMaxSentenceLength") Integer w2vMaxSentenceLength,
                                          @JsonProperty("w2vStepSize") Double w2vStepSize,
                                          @JsonProperty("w2vMaxIter") Integer w2vMaxIter,
                                          @JsonProperty("minDF") Double minDF,
                                          @JsonProperty("maxDF") Double maxDF,
                                          @JsonProperty("dataFormat") String dataFormat,
                                          @JsonProperty("trainingCollection") String trainingCollection,
                                          @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
                                          @JsonProperty("trainingDataSamplingFraction") Double trainingDataSamplingFraction,
                                          @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                                          @JsonProperty("outputCollection") String outputCollection,
                                          @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                                          @JsonProperty("sourceFields") String sourceFields,
                                          @JsonProperty("fieldToVectorize") String fieldToVectorize,
                                          @JsonProperty("randomSeed") Long randomSeed,
                                          @JsonProperty("outputField") String outputField,
                                          @JsonProperty("uidField") String uidField,
                                          @JsonProperty("numRelatedTerms") Integer numRelatedTerms,
                                          @JsonProperty("serializeAsMleap") Boolean serializeAsMleap,
                                          @JsonProperty("minSparkPartitions") Integer minSparkPartitions){
        // The parent takes outputField before randomSeed, the reverse of this constructor's
        // parameter order, so edit this call against the parent's signature, not this parameter
        // list.
        super(id, modelId, analyzerConfig, withIdf, norm, w2vDimension, w2vWindowSize, w2vMaxSentenceLength, w2vStepSize,
            w2vMaxIter, minDF, maxDF, dataFormat, trainingCollection, trainingDataFilterQuery, trainingDataSamplingFraction,
            trainingDataFrameConfigOptions, outputCollection, overwriteOutput, sourceFields, fieldToVectorize, outputField, randomSeed,
            serializeAsMleap, minSparkPartitions);
        this.outputCollection = outputCollection;
        this.overwriteOutput = overwriteOutput;
        this.outputField = outputField;
        // uidField and numRelatedTerms reach only these fields, never the parent.
        this.uidField = uidField;
        this.numRelatedTerms = numRelatedTerms;
    }

    // Builds a list holding uidField only when it is non-null, then hands it with the inherited
    // fieldToVectorize to the parent's helper; with uidField "id" the helper gets ["id"], and with
    // uidField null it gets an empty list.
    @Override
    public String getDefaultSourceFields() {
        List<String> fields = new ArrayList<>();
        if (uidField != null)
            fields.add(uidField);

        return getDefaultSourceFieldsFromList(fields, fieldToVectorize);
    }

    // The @JsonProperty names on these getters match the constructor's parameter names, so the
    // serialized keys are the same ones the constructor reads.
    @JsonProperty("outputField")
    public String getOutputField(){
        return outputField;
    }

    @JsonProperty("uidField")
    public String getUidField() {
        return uidField;
    }

    @JsonProperty("numRelatedTerms")
    public Integer getNumRelatedTerms(){
        return numRelatedTerms;
    }

    // Does not call super.toString, so inherited settings such as modelId or trainingCollection
    // never appear, only the ten values also compared in equals.
    @Override
    public String toString() {
        return "Word2VecModelTrainingJobConfig{" +

            ", outputField='" + outputField + '\'' +
            ", uidField='" + uidField + '\'' +
            ", numRelatedTerms=" + numRelatedTerms +
            ", w2vDimension=" + w2vDimension +
            ", w2vWindowSize=" + w2vWindowSize +
            ", w2vMaxSentenceLength=" + w2vMaxSentenceLength +
            ", w2vMaxIter=" + w2vMaxIter +
            ", w2vStepSize=" + w2vStepSize +
            ", outputCollection='" + outputCollection + '\'' +
            ", overwriteOutput=" + overwriteOutput +
            '}';
    }

    // Requires the exact same runtime class, so a subclass instance never equals this type even
    // with identical values. It then defers to the parent's comparison before checking each value:
    // two nulls match, and null against non-null fails.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Word2VecModelTrainingJobConfig that = (Word2VecModelTrainingJobConfig) o;

        if (outputField != null ? !outputField.equals(that.outputField) : that.outputField != null) return false;
        if (uidField != null ? !uidField.equals(that.uidField) : that.uidField != null) return false;
        if (numRelatedTerms != null ? !numRelatedTerms.equals(that.numRelatedTerms) : that.numRelatedTerms != null)
            return false;
        // The w2v values are inherited but compared again here; keep this list and the one in
        // hashCode the same whenever a field is added.
        if (w2vDimension != null ? !w2vDimension.equals(that.w2vDimension) : that.w2vDimension != null) return false;
        if (w2vWindowSize != null ? !w2vWindowSize.equals(that.w2vWindowSize) : that.w2vWindowSize != null)
            return false;
        if (w2vMaxSentenceLength != null ? !w2vMaxSentenceLength.equals(that.w2vMaxSentenceLength) : that.w2vMaxSentenceLength != null)
            return false;
        if (w2vMaxIter != null ? !w2vMaxIter.equals(that.w2vMaxIter) : that.w2vMaxIter != null) return false;
        if (w2vStepSize != null ? !w2vStepSize.equals(that.w2vStepSize) : that.w2vStepSize != null) return false;
        if (outputCollection != null ? !outputCollection.equals(that.outputCollection) : that.outputCollection != null)
            return false;
        return overwriteOutput != null ? overwriteOutput.equals(that.overwriteOutput) : that.overwriteOutput == null;

    }

    // Folds the same ten values, in the same order as equals, into the parent's hash, multiplying
    // by 31 at each step, with a null adding 0; for example, from a parent hash of 1 with
    // outputField null, the first step gives 31 * 1 + 0 = 31.
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (outputField != null ? outputField.hashCode() : 0);
        result = 31 * result + (uidField != null ? uidField.hashCode() : 0);
        result = 31 * result + (numRelatedTerms != null ? numRelatedTerms.hashCode() : 0);
        result = 31 * result + (w2vDimension != null ? w2vDimension.hashCode() : 0);
        result = 31 * result + (w2vWindowSize != null ? w2vWindowSize.hashCode() : 0);
        result = 31 * result + (w2vMaxSentenceLength != null ? w2vMaxSentenceLength.hashCode() : 0);
        result = 31 * result + (w2vMaxIter != null ? w2vMaxIter.hashCode() : 0);
        result = 31 * result + (w2vStepSize != null ? w2vStepSize.hashCode() : 0);
        result = 31 * result + (outputCollection != null ? outputCollection.hashCode() : 0);
        result = 31 * result + (overwriteOutput != null ? overwriteOutput.hashCode() : 0);
        return result;
    }
}
