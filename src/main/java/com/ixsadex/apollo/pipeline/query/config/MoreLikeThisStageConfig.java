/*
 * Holds the options for a query stage built on Solr's MoreLikeThis component. Jackson fills every
 * value by name through the constructor for the "more-like-this" type. Every value except the
 * field list is stored as a nullable wrapper, with null meaning the option was not given. The
 * field list is always non-null and cannot be modified through this object.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@Annotations.Schema(
    type = MoreLikeThisStageConfig.TYPE,
    title = "Solr MoreLikeThis",
    description = "Returns results similar to a given item using Solr's MoreLikeThis component. " +
        "Provide parameters for the component here. " +
        "For more information, see https://cwiki.apache.org/confluence/display/solr/MoreLikeThis",
    category = "Results Relevancy",
    categoryPriority = 6
)
@JsonTypeName(value = MoreLikeThisStageConfig.TYPE)
public class MoreLikeThisStageConfig extends StageConfig {

  private static final long serialVersionUID = -2557705442916693106L;

  public static final String TYPE = "more-like-this";

  /**
   * Shared by the schema name and the getter's JSON name. The constructor uses the same literal
   * text, so all three must stay in step.
   */
  private static final String MLT_FIELDS = "moreLikeThisFields";

  /**
   * Null when omitted, because the schema default "true" is not applied in this class.
   */
  @Annotations.SchemaProperty(
      title = "Use Query Parser",
      description = "Specifies whether to use the MLT Query Parser. Note, if you choose to use this you MUST specify a document id to run the MLT Query on and a Field to run the MLT with.",
      defaultValue = "true",
      required = true)
  private final Boolean useQueryParser;

  /**
   * Never null after construction. An absent list becomes an empty one.
   */
  @Annotations.SchemaProperty(
      title = "More Like This Fields",
      description = "Specifies the name of the field you want to run the mlt on. NOTE: If you don't supply any fields we will default to using the body field.",
      name = MLT_FIELDS)
  private final List<String> mltFields;

  @Annotations.SchemaProperty(
      title = "DocId Field name",
      description = "Specifies the name of the id field we are finding more like this terms on",
      defaultValue = "id")
  private final String docId;

  /**
   * Stored as given, with no check that it is at most maxdf. For example, mindf 5000 with maxdf
   * 100 is accepted.
   */
  @Annotations.SchemaProperty(
      title = "mindf",
      description = "Specify the frequency at which words will be ignored which occur in at least this many docs",
      defaultValue = "2")
  private final Integer mindf;

  @Annotations.SchemaProperty(
      title = "maxdf",
      description = "Specify the frequency at which words will be ignored which occur in more than this many docs",
      defaultValue = "10000")
  private final Integer maxdf;

  /**
   * Left null when omitted. The same holds for the other Integer options that declare no schema
   * default.
   */
  @Annotations.SchemaProperty(
      title = "Count",
      description = "Specifies the number of similar documents to be returned for each result.")
  private final Integer count;

  @Annotations.SchemaProperty(
      title = "mintf",
      description = "Specify the frequency below which terms will be ignored in the source doc")
  private final Integer mintf;

  @Annotations.SchemaProperty(
      title = "minwl",
      description = "Sets the minimum word length for words to be recognized by the MoreLikeThis",
      defaultValue = "3")
  private final Integer minwl;

  @Annotations.SchemaProperty(
      title = "maxwl",
      description = "Sets the maximum word length")
  private final Integer maxwl;

  @Annotations.SchemaProperty(
      title = "maxqt",
      description = "Sets the max number of query terms that will be included in any generate query")
  private final Integer maxqt;

  @Annotations.SchemaProperty(
      title = "maxntp",
      description = "Sets the max number of tokens to parse in each example doc that is not stored with TV support")
  private final Integer maxntp;

  @Annotations.SchemaProperty(
      title = "boost",
      description = "Specifies if the query will be boosted by the interesting term relevant")
  private final Boolean boost;

  @Annotations.SchemaProperty(
      title = "match include",
      description = "Specifies whether the response should include the matched doc")
  private final Boolean matchInclude;

  @Annotations.SchemaProperty(
      title = "match offset",
      description = "Specifies an offset to the main query to find the doc on which the MoreLikeThis query should operate. By default it is 0")
  private final Integer matchOffset;

  /**
   * The three allowed values are declared only in the schema. The constructor accepts any string,
   * including null.
   */
  @Annotations.SchemaProperty(
      title = "interesting terms",
      description = "Controls how the More Like This component presents the interesting terms. Supports 3 settings, list lists the terms, none lists no terms and details lists the terms with the boosts"
  )
  @Annotations.StringProperty(allowedValues = {"list", "none", "details"})
  private final String interestingTerms;

  /**
   * The parameter order differs from the field order. Jackson matches arguments by name, but
   * direct Java callers must pass mltFields first, then useQueryParser and count, and docId only
   * after boost.
   */
  @JsonCreator
  public MoreLikeThisStageConfig(@JsonProperty("id") String id,
                                 @JsonProperty("moreLikeThisFields") List<String> mltFields,
                                 @JsonProperty("useQueryParser") Boolean useQueryParser,
                                 @JsonProperty("count") Integer count,
                                 @JsonProperty("mintf") Integer mintf,
                                 @JsonProperty("mindf") Integer mindf,
                                 @JsonProperty("maxdf") Integer maxdf,
                                 @JsonProperty("minwl") Integer minwl,
                                 @JsonProperty("maxwl") Integer maxwl,
                                 @JsonProperty("maxqt") Integer maxqt,
                                 @JsonProperty("maxntp") Integer maxntp,
                                 @JsonProperty("boost") Boolean boost,
                                 @JsonProperty("docId") String docId,
                                 @JsonProperty("matchInclude") Boolean matchInclude,
                                 @JsonProperty("matchOffset") Integer matchOffset,
                                 @JsonProperty("interestingTerms") String interestingTerms)
  {
    super(id);
    // Substitutes the shared immutable empty list, so getMoreLikeThisFields never returns null.
    if (mltFields == null) {
      this.mltFields = Collections.emptyList();
    } else {
      // Wraps the list as a read-only view. Callers cannot change it through this config, but
      // later changes made to the list that was passed in still show through.
      this.mltFields = Collections.unmodifiableList(mltFields);
    }

    this.useQueryParser = useQueryParser;
    this.count = count;
    this.mintf = mintf;
    this.mindf = mindf;
    this.maxdf = maxdf;
    this.minwl = minwl;
    this.maxwl = maxwl;
    this.maxqt = maxqt;
    this.maxntp = maxntp;
    this.boost = boost;
    this.docId = docId;
    this.matchInclude = matchInclude;
    this.matchOffset = matchOffset;
    this.interestingTerms = interestingTerms;
  }

  @JsonProperty("useQueryParser")
  public Boolean getUseQueryParser() {
    return useQueryParser;
  }

  @JsonProperty("count")
  public Integer getCount() {
    return count;
  }

  @JsonProperty("mintf")
  public Integer getMintf() {
    return mintf;
  }

  @JsonProperty("mindf")
  public Integer getMindf() {
    return mindf;
  }

  @JsonProperty("maxdf")
  public Integer getMaxdf() {
    return maxdf;
  }

  @JsonProperty("minwl")
  public Integer getMinwl() {
    return minwl;
  }

  @JsonProperty("maxwl")
  public Integer getMaxwl() {
    return maxwl;
  }

  @JsonProperty("maxqt")
  public Integer getMaxqt() {
    return maxqt;
  }

  @JsonProperty("maxntp")
  public Integer getMaxntp() {
    return maxntp;
  }

  @JsonProperty("boost")
  public Boolean getBoost() {
    return boost;
  }

  /**
   * The JSON name "docId" is fixed by the annotation, so the lowercase d in the method name does
   * not change the serialized key.
   */
  @JsonProperty("docId")
  public String getdocId() {
    return docId;
  }

  @JsonProperty("matchInclude")
  public Boolean getMatchInclude() {
    return matchInclude;
  }

  @JsonProperty("matchOffset")
  public Integer getMatchOffset() {
    return matchOffset;
  }

  @JsonProperty("interestingTerms")
  public String getInterestingTerms() {
    return interestingTerms;
  }

  /**
   * Exposes the stored List as a Collection. Calling add or remove on it throws
   * UnsupportedOperationException.
   */
  @JsonProperty(MLT_FIELDS)
  public Collection<String> getMoreLikeThisFields() {
    return mltFields;
  }
}
