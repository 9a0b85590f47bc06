package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.ixsadex.apollo.common.JsonConfig;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base QueryRewrite class.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = CallPipelineRule.class)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY, setterVisibility = JsonAutoDetect.Visibility.ANY, creatorVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class QueryRewrite implements Entity, JsonConfig, Serializable, QueryRewriteConstants {

  /**
   * One mapper is shared by all instances for toString. It follows the class's annotations: the
   * "type" property selects the subclass, and a missing one gives CallPipelineRule. Only public
   * getters are written, and null or empty values, such as an empty tags list, are left out.
   */
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private static final Logger log = LoggerFactory.getLogger(QueryRewrite.class);

  @Annotations.SchemaProperty(name = "id", title = "ID", description="The ID for this Rule. Used in the API to reference this query rewrite rule. " +
          "Allowed characters: a-z, A-Z, 0-9, dash (-) and underscore (_)")
  @Annotations.StringProperty(maxLength = 128, pattern = "^[A-Za-z0-9_\\-]+$")
  protected final String id;

  private final String type;

  @Annotations.SchemaProperty(name = "source", title = "Source", description = "The source for this query rewrite rule, such as a Spark Job.", hints = {"hidden"})
  protected final String source;

  @Annotations.SchemaProperty(name = "sourceType", title = "Source Type", description = "Source type",hints = {"hidden"})
  protected final String sourceType;

  @Annotations.SchemaProperty(name ="createdOn", title = "Created Date/Time", description = "Date/Time this rule was created.")
  @JsonDeserialize(using = QueryRewrite.DateDeser.class, as =Date.class)
  protected Date createdOn;

  @Annotations.SchemaProperty(name = "updatedOn", title = "Updated Date/Time", description = "Date/Time this rule was last updated.")
  @JsonDeserialize(using = QueryRewrite.DateDeser.class, as =Date.class)
  protected Date updatedOn;

  @Annotations.SchemaProperty(name = "reviewer", title = "Reviewer", description = "Who reviewed this rewrite rule.", hints = { "hidden" })
  protected final String reviewer;

  @Annotations.SchemaProperty(name = "reviewedOn", title = "Reviewed Date/Time", description = "Date/Time this rule was last reviewed.",
      hints = { "hidden" })
  @JsonDeserialize(using = QueryRewrite.DateDeser.class, as = Date.class)
  protected final Date reviewedOn;

  @Annotations.SchemaProperty(name = "review", title = "Review Outcome", description = "Approved or denied", hints = {"hidden"})
  protected Review review;

  @Annotations.SchemaProperty(name = "deployed", title = "Deployed Flag", description = "Flag to indicate if this rewrite rule has been deployed.",
      hints = { "hidden" })
  protected Boolean deployed;

  @Annotations.SchemaProperty(name = "tags", title = "Tags", description = "Additional metadata tags to associate with this query rewrite rule.")
  protected final List<String> tags = new LinkedList<>();

  /**
   * Builds a phrase query on one field. Example: field "name" and value a"b give name:"a\"b",
   * since quotes and backslashes are escaped.
   */
  protected static final String extactMatchQuery(String fieldName, String fieldValue) {
    return String.format("%s:\"%s\"", fieldName, StringEscapeUtils.escapeJava(fieldValue));
  }

  /**
   * Utility to return the given ID if it is specified, or a new, unique
   * one otherwise.
   * @param id the currently given ID, which may be null or empty
   * @return the given ID if specified, a new, unique ID if not.
   */
  public static final String uuidIfNeeded(String id) {
    // Surrounding blanks are trimmed, so " abc " gives "abc". Null, "" or "  " get a new short id.
    return (id == null || id.trim().isEmpty()) ? UUIDUtils.shortAlphanumeric() : id.trim();
  }

  /**
   * Jackson deserializer for {@link Date}.
   */
  public static final class DateDeser extends StdDeserializer<Date> {

    public DateDeser() {
      this(Date.class);
    }

    public DateDeser(Class<?> valueClass) {
      super(valueClass);
    }

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
      // A numeric JSON token is read as epoch milliseconds.
      if (parser.getCurrentToken().isNumeric())
        return new Date(parser.getLongValue());
      String dateString = parser.getText();
      if (dateString != null && ! dateString.isEmpty()) {
        try {
          // A string is first tried against the default DateUtils format, then as epoch
          // milliseconds in text, such as "1500000000000". If both fail, the IOException carries
          // the format's ParseException as its cause.
          return DateUtils.getDefault().parse(dateString).toDate();
        } catch (ParseException pe) {
          try {
            return new Date(Long.parseLong(dateString));
          } catch (NumberFormatException nfe) {
            throw new IOException("Failed to parse "+dateString+" as date!", pe);
          }
        }
      } else {
        // An empty string gives null, which the constructor then replaces with a default for
        // createdOn and updatedOn.
        return null;
      }
    }
  }
  /**
   * Represents the outcome of a review of a query rewriting rule.
   */
  public enum Review {
    auto,    // auto-generated rules are automatically approved
    pending, // pending review
    approved,// reviewed and approved for publication
    denied   // reviewed and denied publication
  }

  /**
   * All of the fields supported by all (most) query rewrites but not explicitly mapped above.
   * This is supported via the {@link JsonAnyGetter} and {@link JsonAnySetter} mechanisms.
   */
  protected final Map<String, Object> additionalProperties = new HashMap<>();

  @Override
  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    // This is the live map, not a copy, so changes made through it affect equals and hashCode.
    return additionalProperties;
  }

  /**
   * Initialize a QueryRewrite.
   *
   * @param id          the ID for this rule.
   * @param source      the source for this Rule, such as a Spark Job.
   * @param sourceType  source type
   * @param createdOn   date/time this rule was created
   * @param updatedOn   date/time this rule was last updated
   * @param reviewer    who reviewed this rule
   * @param reviewedOn  date/time this rule was reviewed
   * @param review      the outcome of the reviewer
   * @param deployed     deployed flag
   * @param tags        optional list of tags to associate with this query rewrite
   */
  @JsonCreator
  protected QueryRewrite(@JsonProperty("id") String id,
                         @JsonProperty("source") String source,
                         @JsonProperty("sourceType") String sourceType,
                         @JsonProperty("createdOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date createdOn,
                         @JsonProperty("updatedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date updatedOn,
                         @JsonProperty("reviewer") String reviewer,
                         @JsonProperty("reviewedOn") @JsonDeserialize(using = DateDeser.class, as = Date.class) Date reviewedOn,
                         @JsonProperty("review") Review review,
                         @JsonProperty("deployed") Boolean deployed,
                         @JsonProperty("tags") List<String> tags) {
    this.id = id;
    // Fails with a RuntimeException if the concrete subclass has no @JsonTypeName.
    this.type = getType(getClass());
    this.source = source;
    this.sourceType = sourceType;
    // createdOn defaults to now and updatedOn to createdOn, so neither is null after construction.
    this.createdOn = createdOn != null ? createdOn : new Date();
    this.updatedOn = updatedOn != null ? updatedOn : this.createdOn;

    this.reviewer = reviewer;
    // A missing review becomes pending, and a missing deployed flag becomes FALSE.
    this.review = (review != null) ? review : Review.pending;
    this.deployed = (deployed != null) ? deployed : Boolean.FALSE;

    // reviewedOn is kept only when both reviewer and the given review are present, and it must not
    // precede createdOn. Without a given date it becomes now. Otherwise any given reviewedOn is
    // dropped.
    if (this.reviewer != null && review != null) {
      if (reviewedOn != null && reviewedOn.before(this.createdOn))
        throw new IllegalArgumentException("Review date cannot be before the created date!");
      this.reviewedOn = reviewedOn != null ? reviewedOn : new Date();
    } else {
      this.reviewedOn = null;
    }

    // Tags are copied into this rule's own list; null leaves the list empty.
    if (tags != null)
      this.tags.addAll(tags);
  }

  /**
   * Returns the trimmed value, so " x " gives "x". Null or blank input throws, with argName in the
   * message.
   */
  protected static final String req(String argName, String value) {
    String arg = (value != null) ? value.trim() : null;
    if (arg == null || arg.isEmpty())
      throw new IllegalArgumentException(argName + " must not be null or empty!");
    return arg;
  }

  @Override
  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("createdOn")
  public Date getCreatedOn() {
    return createdOn;
  }

  @JsonProperty("updatedOn")
  public Date getUpdatedOn() {
    return updatedOn;
  }

  public void setCreatedOn(Date createdOn) {
    this.createdOn = createdOn;
  }

  public void setUpdatedOn(Date updatedOn) {
    this.updatedOn = updatedOn;
  }

  @Override
  @JsonIgnore
  public String getType() {
    return type;
  }

  @JsonProperty("source")
  public String getSource() {
    return source;
  }

  @JsonProperty("sourceType")
  public String getSourceType() {
    return sourceType;
  }

  @JsonProperty("reviewer")
  public String getReviewer() {
    return reviewer;
  }

  @JsonProperty("reviewedOn")
  public Date getReviewedOn() {
    return reviewedOn;
  }

  @JsonProperty("review")
  public Review getReview() {
    return review;
  }

  @JsonIgnore
  public void setReview(Review review) {
    this.review = review;
  }

  @JsonProperty("tags")
  public List<String> getTags() {
    return tags;
  }

  @JsonProperty("deployed")
  public Boolean getDeployed() {
    return deployed;
  }

  @JsonProperty("doc_type")
  public String getDocType() {
    return "query_rewrite";
  }

  public void setDeployed(Boolean deployed) {
    // Keeps deployed non-null, which isDeployable relies on when it unboxes the flag.
    this.deployed = (deployed != null) ? deployed : Boolean.FALSE;
  }

  @JsonIgnore
  public boolean isDeployable() {
    // A rule is deployable when it is not yet deployed and is either approved or auto. Pending and
    // denied rules never are.
    return (deployed == false && (review == QueryRewrite.Review.approved || review == QueryRewrite.Review.auto));
  }

  @JsonIgnore
  public Optional<String> getUniqueConstraintQuery() {
    // No uniqueness constraint by default.
    return Optional.empty();
  }

  /**
   * Exposes the type property from this class' JsonTypeName annotation.
   */
  public static String getType(Class<? extends QueryRewrite> clazz) {
    JsonTypeName jsonTypeName = clazz.getAnnotation(JsonTypeName.class);
    if (jsonTypeName == null)
      throw new RuntimeException("Configuration class " + clazz.getSimpleName() + " missing @JsonTypeName annotation");
    return jsonTypeName.value();
  }

  /** The set of property keys we'll ignore for all QueryRewrite classes */
  private static final Set<String> ignoreAddlProps = new HashSet<String>(Arrays.asList("display_type",
      "rollup",
      "type",
      "score",
      "experiment_include",
      "rule_rollup_s",
      "tags_match"));

  @Override
  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value) {
    // Listed keys and null values are dropped, so they never reach the additional properties,
    // equals or the output.
    if (ignoreAddlProps.contains(key) || value == null)
      return;
    try {
      getAdditionalProperties().put(key, value);
    } catch (UnsupportedOperationException e) {
      log.warn("Trying to write additional property '" + key
          + "' for " + getClass().getSimpleName()
          + ", but additionalProperties are not supported");
    }
  }

  /**
   * Returns true if parameter is a non-null, non-empty collection, else false */
  protected static final boolean nonEmpty(java.util.Collection c) {
    return c != null && !c.isEmpty();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QueryRewrite)) return false;
    QueryRewrite that = (QueryRewrite) o;
    // Timestamps take part, so two rules that differ only in createdOn or updatedOn are not equal.
    return Objects.equals(type, that.type) &&
        Objects.equals(id, that.id) &&
        Objects.equals(source, that.source) &&
        Objects.equals(sourceType, that.sourceType) &&
        Objects.equals(createdOn, that.createdOn) &&
        Objects.equals(updatedOn, that.updatedOn) &&
        Objects.equals(reviewer, that.reviewer) &&
        Objects.equals(reviewedOn, that.reviewedOn) &&
        Objects.equals(review, that.review) &&
        Objects.equals(deployed, that.deployed) &&
        Objects.equals(tags, that.tags) &&
        Objects.equals(additionalProperties, that.additionalProperties);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, keeping the two consistent.
    return Objects.hash(type,
        id,
        source,
        sourceType,
        createdOn,
        updatedOn,
        reviewer,
        reviewedOn,
        review,
        deployed,
        tags,
        additionalProperties);
  }

  @Override
  public String toString() {
    try {
      return objectMapper.writeValueAsString(this);
    } catch (IOException e) {
      // Falls back to the default Object text if serialization fails.
      return super.toString();
    }
  }

  /**
   * True if this instance and the given query rewrite form an exact match.
   * Subclasses may override this to compare the fields they add; by default it
   * defers to {@link #equals(Object)}.
   *
   * @param qrw The query rewrite rule to compare against.
   * @return True if this object and the given one are equal - this, of course, includes the types
   *         being represented.
   */
  public boolean isExactMatch(QueryRewrite qrw) {
    return equals(qrw);
  }

}
