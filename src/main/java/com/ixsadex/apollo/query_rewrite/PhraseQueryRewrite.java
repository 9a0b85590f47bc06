/*
 * Represents a phrase rewrite keyed by its surface form; Jackson handles it as type "phrase". The
 * constructor passes the id through uuidIfNeeded and requires surface_form via req. It derives
 * word_count from whitespace-separated tokens when that count is missing or not positive, and it
 * defaults confidence to 1. Uniqueness is expressed in two ways. getUniqueConstraintQuery builds
 * an exact-match query on surface_form. isExactMatch treats two phrase rewrites as the same when
 * their surface forms are equal, ignoring counts, boost, slop and confidence.
 */
package com.ixsadex.apollo.query_rewrite;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@JsonTypeName("phrase")
public class PhraseQueryRewrite extends QueryRewrite {

  @Annotations.SchemaProperty(
      name = "surface_form",
      title = "Surface Form",
      description = "The phrase itself.",
      required = true
  )
  protected final String surfaceForm;

  @Annotations.SchemaProperty(
      name = "phrase_count",
      title = "Phrase Count",
      description = "Denotes how many times this phrase was found in the source."
  )
  protected final Integer phraseCount;

  @Annotations.SchemaProperty(
      name = "word_count",
      title = "Word Count",
      description = "Indicates how many words are included in the phrase."
  )
  protected final Integer wordCount;

  @Annotations.SchemaProperty(
      name = "boost",
      title = "Boost Factor",
      description = "The factor to use to boost this phrase in matching queries."
  )
  protected final Double boost;

  @Annotations.SchemaProperty(
      name = "slop",
      title = "Slop Factor",
      description = "Phrase slop"
  )
  protected final Integer slop;

  @Annotations.SchemaProperty(
      name = "confidence",
      title = "Confidence",
      description = "Confidence score from the phrase job.",
      defaultValue = "1"
  )
  protected final Double confidence;

  @JsonCreator
  public PhraseQueryRewrite(@JsonProperty("id") String id,
      @JsonProperty("surface_form") String surfaceForm,
      @JsonProperty("source") String source,
      @JsonProperty("sourceType") String sourceType,
      @JsonProperty("createdOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date createdOn,
      @JsonProperty("updatedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date updatedOn,
      @JsonProperty("reviewer") String reviewer,
      @JsonProperty("reviewedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date reviewedOn,
      @JsonProperty("review") Review review,
      @JsonProperty("deployed") Boolean deployed,
      @JsonProperty("tags") List<String> tags,
      @JsonProperty("phrase_count") Integer phraseCount,
      @JsonProperty("word_count") Integer wordCount,
      @JsonProperty("boost") Double boost,
      @JsonProperty("slop") Integer slop,
      @JsonProperty("confidence") Double confidence)
  {
    super(uuidIfNeeded(id), source, sourceType, createdOn, updatedOn, reviewer, reviewedOn, review, deployed, tags);
    // The word-count split below reads the constructor parameter rather than this field.
    this.surfaceForm = req("surface_form", surfaceForm);
    this.phraseCount = phraseCount;
    // Example: "red running shoes" with word_count null or 0 splits on runs of whitespace into 3
    // tokens, giving 3. A supplied positive count is kept even if it disagrees with the text. A
    // leading space produces an empty first token, so " red shoes" also counts 3.
    this.wordCount = (wordCount == null || wordCount <= 0) ? surfaceForm.split("\\s+").length : wordCount;
    this.boost = boost;
    this.slop = slop;
    // Matches the schema default of "1" declared on the field, so a missing confidence
    // deserializes as 1.0.
    this.confidence = (confidence != null) ? confidence : new Double(1);
  }

  @JsonProperty("surface_form")
  public String getSurfaceForm() {
    return surfaceForm;
  }

  @JsonProperty("phrase_count")
  public Integer getPhraseCount() {
    return phraseCount;
  }

  @JsonProperty("boost")
  public Double getBoost() {
    return boost;
  }

  @JsonProperty("slop")
  public Integer getSlop() {
    return slop;
  }

  @JsonProperty("confidence")
  public Double getConfidence() { return confidence; }

  @JsonProperty("word_count")
  public Integer getWordCount() { return wordCount; }

  @Override
  @JsonIgnore
  public Optional<String> getUniqueConstraintQuery() {
    // The query matches on the surface form only, the same key that isExactMatch uses between two
    // phrase rewrites.
    return Optional.of(extactMatchQuery("surface_form", surfaceForm));
  }

  @Override
  @JsonIgnore
  public boolean isExactMatch(QueryRewrite qrw) {
    // Two phrase rewrites match on surface form alone, compared case-sensitively. Any other
    // rewrite type, or null, falls through to equals, whose instanceof check fails, so the result
    // is false.
    if(qrw instanceof PhraseQueryRewrite) {
      PhraseQueryRewrite other = (PhraseQueryRewrite)qrw;
      return surfaceForm.equals(other.surfaceForm);
    }

    return equals(qrw);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhraseQueryRewrite)) return false;
    if (!super.equals(o)) return false;
    PhraseQueryRewrite that = (PhraseQueryRewrite) o;
    return Objects.equals(surfaceForm, that.surfaceForm) &&
        Objects.equals(phraseCount, that.phraseCount) &&
        Objects.equals(wordCount, that.wordCount) &&
        Objects.equals(boost, that.boost) &&
        Objects.equals(slop, that.slop) &&
        Objects.equals(confidence, that.confidence);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), surfaceForm, phraseCount, wordCount, boost, slop, confidence);
  }
}
