/*
 * Holds the settings for an indexing stage that splits the listed source fields into sentences
 * using a model stored as a blob; Jackson builds it through the constructor and serializes it
 * through the two getters under the sentenceModel and source names.
 */
package com.ixsadex.apollo.pipeline.index.config.nlp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * Detects sentences in a text field.
 */
@Annotations.Schema(type = SentenceDetectionStageConfig.TYPE,
                    title = "Detect Sentences",
                    description = "Split a field into sentences",
                    category = "Natural Language Processing",
                    categoryPriority = 5)
@JsonTypeName(SentenceDetectionStageConfig.TYPE)
public class SentenceDetectionStageConfig extends StageConfig {
    private static final long serialVersionUID = -1620972394364995463L;

    public static final String TYPE = "sentence-detection";

    /**
     * Serves as both the JSON name and the schema name for the model location, so the two stay the
     * same.
     */
    private static final String SENTENCE_MODEL = "sentenceModel";

    @Annotations.SchemaProperty(title = "Sentence Model", required = true, name = SENTENCE_MODEL)
    @Annotations.StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final String sentenceModelLocation;

    @Annotations.SchemaProperty(title = "Source Fields", required = true)
    @Annotations.ArrayProperty(minItems = 1)
    private final List<String> source;

    public SentenceDetectionStageConfig(@JsonProperty("id") String id,
                                        @JsonProperty(SENTENCE_MODEL) String sentenceModelLocation,
                                        @JsonProperty("source") List<String> source) {
        super(id);
        this.sentenceModelLocation = sentenceModelLocation;
        // Null becomes an empty list and any other list is wrapped read-only, so getSource never
        // returns null and cannot be used to modify the list; the model location is stored without
        // checks.
        if (source != null) {
            this.source = Collections.unmodifiableList(source);
        } else {
            this.source = Collections.emptyList();
        }
    }

    @JsonProperty(SENTENCE_MODEL)
    public String getSentenceModelLocation() {
        return sentenceModelLocation;
    }

    @JsonProperty("source")
    public List<String> getSource() {
        return source;
    }
}
