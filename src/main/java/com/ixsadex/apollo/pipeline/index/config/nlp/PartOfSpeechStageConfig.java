/*
 * Holds the settings for an indexing stage that tags parts of speech on the listed source fields,
 * using a tokenizer model and a tagging model each given as a blob location. Jackson binds
 * posModel and tokenizerModel to fields whose Java names end in Location, so the JSON names come
 * from the constants and not from the field names.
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

@Annotations.Schema(type = PartOfSpeechStageConfig.TYPE,
                    title = "Tag Part-of-Speech",
                    description = "Tag sentences with part-of-speech information. Requires Sentence Detection on the " +
                                  "same fields earlier in the pipeline",
                    category = "Natural Language Processing",
                    categoryPriority = 5)
@JsonTypeName(PartOfSpeechStageConfig.TYPE)
public class PartOfSpeechStageConfig extends StageConfig {
    private static final long serialVersionUID = -6068844108727842537L;

    public static final String TYPE = "part-of-speech";

    /**
     * Used in the schema annotations, the constructor and the getters, so the JSON and schema
     * names stay identical.
     */
    private static final String POS_MODEL = "posModel";

    private static final String TOKENIZER_MODEL = "tokenizerModel";

    @Annotations.SchemaProperty(title = "Tokenizer Model", required = true, name = TOKENIZER_MODEL)
    @Annotations.StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final String tokenizerModelLocation;

    @Annotations.SchemaProperty(title = "Part of Speech Model", required = true, name = POS_MODEL)
    @Annotations.StringProperty(blobType = BlobResourceType.OPEN_NLP_MODEL, reference = FusionResourceType.BLOB)
    private final String posModelLocation;

    /**
     * According to the stage description these fields must already have been split into sentences
     * by an earlier stage; nothing in this class checks that.
     */
    @Annotations.SchemaProperty(title = "Source Fields", required = true)
    @Annotations.ArrayProperty(minItems = 1)
    private final List<String> source;

    /**
     * Both model locations are stored as given, without checks; the part-of-speech model comes
     * before the tokenizer model in the parameters, the reverse of the field order, so positional
     * callers must follow the parameter order.
     */
    public PartOfSpeechStageConfig(@JsonProperty("id") String id,
                                   @JsonProperty(POS_MODEL) String posModelLocation,
                                   @JsonProperty(TOKENIZER_MODEL) String tokenizerModel,
                                   @JsonProperty("source") List<String> source) {
        super(id);
        this.posModelLocation = posModelLocation;
        this.tokenizerModelLocation = tokenizerModel;
        // A null list becomes an empty list and any other list a read-only view of it, so
        // getSource never returns null.
        if (source != null) {
            this.source = Collections.unmodifiableList(source);
        } else {
            this.source = Collections.emptyList();
        }
    }

    @JsonProperty(POS_MODEL)
    public String getPosModelLocation() {
        return posModelLocation;
    }

    @JsonProperty(TOKENIZER_MODEL)
    public String getTokenizerModelLocation() {
        return tokenizerModelLocation;
    }

    @JsonProperty("source")
    public List<String> getSource() {
        return source;
    }
}
