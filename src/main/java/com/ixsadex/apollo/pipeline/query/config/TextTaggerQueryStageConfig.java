/*
 * Holds the settings for a query stage that sends request text to a Solr text tagger for spell
 * correction, phrase boosting, synonym expansion and tail rewrites. Jackson builds an instance
 * through the annotated constructor, which fills in a default for most absent values and turns
 * blank strings into null for some fields. After construction every field is final. The getters
 * carry the same JSON names as the constructor parameters, so a serialized instance reads back
 * into an equal one. equals, hashCode and the JSON-based toString all cover the full set of
 * fields.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

@Schema(type = "text-tagger",
        title = "Text Tagger",
        description = "Queries a Solr text tagger request handler to perform spell correction, phrase boosting, and synonym expansion.")
@JsonTypeName(TextTaggerQueryStageConfig.TYPE)
public class TextTaggerQueryStageConfig extends StageConfig implements QueryRewriteConstants {
    /**
     * Used as the Jackson subtype name, so a stage JSON with this type value deserializes into
     * this class.
     */
    public static final String TYPE = "text-tagger";

    /**
     * After construction this is null when the input was absent or only whitespace, and trimmed
     * otherwise, so callers test for null rather than for an empty string.
     */
    @SchemaProperty(
            title = "Tagger Collection",
            description = "Collection to send the tagger request to; defaults to the query_rewrite collection for the application in context.  Collection must contain only one shard, as the underlying Text Tagger in Solr doesn't currently support multi-shard collections.")
    @StringProperty(minLength = 1)
    private final String taggerCollectionId;

    /**
     * The constructor applies the default "q" only when the value is null, so an explicit empty
     * string is kept as given.
     */
    @SchemaProperty(
            name = "paramToTag",
            title = "Param to Tag",
            description = "Name of the parameter in the request containing text to tag, defaults to 'q'",
            defaultValue = "q")
    private final String paramToTag;

    /**
     * A blank or absent value is stored as null, not as a copy of paramToTag, so
     * getTaggedOutputParam returns null in that case and the fallback in the description has to be
     * resolved by whoever reads it.
     */
    @SchemaProperty(
            name = "taggedOutputParam",
            title = "Tagged Output Param",
            description = "Apply the matching tags to the 'paramToTag' value and set the parameter specified by this option; defaults to the value of the 'paramToTag' setting.")
    private final String taggedOutputParam;

    /**
     * Stored exactly as passed, with no trimming or default, so null and a blank string remain
     * distinct values here.
     */
    @SchemaProperty(
            name = "saveTagsInContextKey",
            title = "Save Tags in Context",
            description = "Save tags in context instead of applying directly to the incoming query in this stage; allows downstream stages to apply the tags after doing other processing.")
    private final String saveTagsInContextKey;

    @SchemaProperty(
            name = "spell_corrections_enabled",
            title = "Spell Correction",
            description = "If checked, then this stage will perform spell corrections on the incoming query.",
            defaultValue = "true")
    private final Boolean spellCorrections;

    @SchemaProperty(
            name = "phrase_boosting_enabled",
            title = "Phrase Boosting",
            description = "If checked, then this stage will perform phrase boosting on the incoming query.",
            defaultValue = "true")
    private final Boolean phraseBoosting;

    @SchemaProperty(
            name = "synonym_expansion_enabled",
            title = "Synonym Expansion",
            description = "If checked, then this stage will perform synonym expansion on the incoming query.",
            defaultValue = "true")
    private final Boolean synonymExpansion;

    @SchemaProperty(
            name = "tail_rewrites_enabled",
            title = "Tail Rewrites",
            description = "If checked, then this stage will perform tail rewrites on the incoming query.",
            defaultValue = "true")
    private final Boolean tailRewrites;

    @SchemaProperty(
            name = "filterOverride",
            title = "Filter Override",
            description = "Use this option to override filtering for built-in tagger doc types with your own filter.")
    private final String filterOverride;

    /**
     * Defaults to 2.0 in the constructor, matching the schema default. The value -1 is the
     * documented way to turn the boost off, and it is stored like any other number.
     */
    @SchemaProperty(
            name = "synonymExpansionBoost",
            title = "Original Term Boost for Synonyms",
            description = "Boost applied to the original term when doing synonym expansion; set to -1 to disable this behavior.",
            defaultValue = "2")
    private final Double synonymExpansionBoost;

    @SchemaProperty(
            name = "phraseBoost",
            title = "Default Phrase Boost",
            description = "Default boost to be applied to phrases that don't have a boost set; set to -1 to disable this behavior.",
            defaultValue = "2")
    private final Double phraseBoost;

    @SchemaProperty(
            name = "phraseSlop",
            title = "Default Phrase Slop",
            description = "Default phrase slop to be applied to detected phrases.",
            defaultValue = "10")
    private final Integer phraseSlop;

    /**
     * The allowed values are declared only in the schema annotations. The constructor stores any
     * non-null string unchanged and replaces null with "ALL".
     */
    @SchemaProperty(
            name = "overlaps",
            title = "Overlapping Tag Policy",
            description = "Choose the algorithm to determine which tags in an overlapping set should be retained, versus being pruned away. Options are: ALL, NO_SUB, LONGEST_DOMINANT_RIGHT; defaults to ALL",
            defaultValue = "ALL"
    )
    @StringProperty(
            allowedValues = { "ALL", "NO_SUB", "LONGEST_DOMINANT_RIGHT" },
            defaultValue = "ALL")
    private final String overlaps;

    /**
     * Never null after construction: an absent list becomes an empty immutable list.
     */
    @SchemaProperty(title = "Additional Params to be Included in the Text Tagger Request. ")
    private final List<KeyValue> params;

    @SchemaProperty(
            name = "useEmbeddedSolrServer",
            title = "Use Embedded Solr",
            description = "If checked, then this stage will load the remote tagger collection into an embedded Solr to perform the lookup in memory. " +
                    "Only use this option if the tagger collection fits in the memory available to the Fusion API service.",
            defaultValue = "false")
    private final Boolean useEmbeddedSolrServer;

    @JsonCreator
    public TextTaggerQueryStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("useEmbeddedSolrServer") Boolean useEmbeddedSolrServer,
            @JsonProperty("paramToTag") String paramToTag,
            @JsonProperty("taggedOutputParam") String taggedOutputParam,
            @JsonProperty("saveTagsInContextKey") String saveTagsInContextKey,
            @JsonProperty("spell_corrections_enabled") Boolean spellCorrections,
            @JsonProperty("phrase_boosting_enabled") Boolean phraseBoosting,
            @JsonProperty("tail_rewrites_enabled") Boolean tailRewrites,
            @JsonProperty("phraseBoost") Double phraseBoost,
            @JsonProperty("phraseSlop") Integer phraseSlop,
            @JsonProperty("synonymExpansionBoost") Double synonymExpansionBoost,
            @JsonProperty("synonym_expansion_enabled") Boolean synonymExpansion,
            @JsonProperty("taggerCollectionId") String taggerCollectionId,
            @JsonProperty("filterOverride") String filterOverride,
            @JsonProperty("overlaps") String overlaps,
            @JsonProperty("params")List<KeyValue> params) {
        super(id);

        // Set a default value for this setting if not set by the user.
        this.useEmbeddedSolrServer = useEmbeddedSolrServer != null ? useEmbeddedSolrServer : Boolean.FALSE;

        this.paramToTag = paramToTag != null ? paramToTag : "q";
        // Example: "  out " is stored as "out", while "   " and null are both stored as null.
        this.taggedOutputParam = (taggedOutputParam != null && !taggedOutputParam.trim().isEmpty()) ? taggedOutputParam.trim() : null;
        this.saveTagsInContextKey = saveTagsInContextKey;
        this.spellCorrections = spellCorrections != null ? spellCorrections : Boolean.TRUE;
        this.phraseBoosting = phraseBoosting != null ? phraseBoosting : Boolean.TRUE;
        this.tailRewrites = tailRewrites != null ? tailRewrites : Boolean.TRUE;
        // The boosts and the slop get the same defaults that the schema advertises (2.0, 2.0 and
        // 10), so a config built directly in code behaves like one filled in from the schema.
        this.phraseBoost = phraseBoost != null ? phraseBoost : 2.0;
        this.phraseSlop = phraseSlop != null ? phraseSlop : 10;
        this.synonymExpansionBoost = synonymExpansionBoost != null ? synonymExpansionBoost : 2.0;
        this.synonymExpansion = synonymExpansion != null ? synonymExpansion : Boolean.TRUE;
        this.taggerCollectionId = (taggerCollectionId != null && !taggerCollectionId.trim().isEmpty()) ? taggerCollectionId.trim() : null;
        this.overlaps = overlaps != null ? overlaps : "ALL"; // default to the built-in default if not provided
        // Wrapping the list in a read-only view means code that gets it through getParams cannot
        // add or remove entries.
        if (params != null)
            this.params = Collections.unmodifiableList(params); // make sure they don't change the list passed in!
        else
            this.params = Collections.emptyList();
        // The same trim-or-null rule as taggerCollectionId, so an override made only of whitespace
        // counts as no override.
        this.filterOverride =  (filterOverride != null && !filterOverride.trim().isEmpty()) ? filterOverride.trim() : null;
    }

    /**
     * Each getter uses the same JSON name as its constructor parameter, including the snake_case
     * names used for the enabled flags, so serialization and deserialization stay symmetric.
     */
    @JsonProperty("useEmbeddedSolrServer")
    public Boolean getUseEmbeddedSolrServer() { return useEmbeddedSolrServer; }

    @JsonProperty("saveTagsInContextKey")
    public String getSaveTagsInContextKey() {
        return saveTagsInContextKey;
    }

    @JsonProperty("spell_corrections_enabled")
    public Boolean getSpellCorrections() {
        return spellCorrections;
    }

    @JsonProperty("phrase_boosting_enabled")
    public Boolean getPhraseBoosting() {
        return phraseBoosting;
    }

    @JsonProperty("tail_rewrites_enabled")
    public Boolean getTailRewrites() {
        return tailRewrites;
    }

    @JsonProperty("phraseBoost")
    public Double getPhraseBoost() {
        return phraseBoost;
    }

    @JsonProperty("phraseSlop")
    public Integer getPhraseSlop() {
        return phraseSlop;
    }

    @JsonProperty("synonymExpansionBoost")
    public Double getSynonymExpansionBoost() {
        return synonymExpansionBoost;
    }

    @JsonProperty("synonym_expansion_enabled")
    public Boolean getSynonymExpansion() {
        return synonymExpansion;
    }

    @JsonProperty("taggerCollectionId")
    public String getTaggerCollectionId() {
        return taggerCollectionId;
    }

    @JsonProperty("paramToTag")
    public String getParamToTag() {
        return paramToTag;
    }

    @JsonProperty("taggedOutputParam")
    public String getTaggedOutputParam() {
        return taggedOutputParam;
    }

    @JsonProperty("filterOverride")
    public String getFilterOverride() { return filterOverride; }

    @JsonProperty("overlaps")
    public String getOverlaps() { return overlaps; }

    @JsonProperty("params")
    public List<KeyValue> getParams() { return params; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The instanceof check accepts subclasses. The super.equals call compares whatever state
        // StageConfig holds before any field here is compared.
        if (!(o instanceof TextTaggerQueryStageConfig)) return false;
        if (!super.equals(o)) return false;
        TextTaggerQueryStageConfig that = (TextTaggerQueryStageConfig) o;
        return Objects.equals(taggerCollectionId, that.taggerCollectionId) &&
                Objects.equals(paramToTag, that.paramToTag) &&
                Objects.equals(taggedOutputParam, that.taggedOutputParam) &&
                Objects.equals(saveTagsInContextKey, that.saveTagsInContextKey) &&
                Objects.equals(spellCorrections, that.spellCorrections) &&
                Objects.equals(phraseBoosting, that.phraseBoosting) &&
                Objects.equals(synonymExpansion, that.synonymExpansion) &&
                Objects.equals(tailRewrites, that.tailRewrites) &&
                Objects.equals(filterOverride, that.filterOverride) &&
                Objects.equals(synonymExpansionBoost, that.synonymExpansionBoost) &&
                Objects.equals(phraseBoost, that.phraseBoost) &&
                Objects.equals(phraseSlop, that.phraseSlop) &&
                Objects.equals(overlaps, that.overlaps) &&
                Objects.equals(params, that.params) &&
                Objects.equals(useEmbeddedSolrServer, that.useEmbeddedSolrServer);
    }

    @Override
    public int hashCode() {
        // Hashes super.hashCode together with exactly the fields compared in equals, which keeps
        // equal instances hashing alike.
        return Objects.hash(super.hashCode(),
                taggerCollectionId, paramToTag, taggedOutputParam, saveTagsInContextKey, spellCorrections,
                phraseBoosting, synonymExpansion, tailRewrites, filterOverride, synonymExpansionBoost, phraseBoost,
                phraseSlop, overlaps, params, useEmbeddedSolrServer);
    }

    @Override
    public String toString() {
        try {
            // Builds a new ObjectMapper on each call and serializes through the annotated getters,
            // so the output uses the JSON property names.
            return new ObjectMapper().writeValueAsString(this);
        } catch (IOException exc) {
            // Ignore
        }
        // Reached only when serialization throws, and then falls back to the superclass string.
        return super.toString();
    }
}
