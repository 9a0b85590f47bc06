/*
 * Carries the settings of a Spark "quality" job that compares two ranked inputs, A and B, and
 * writes to an output data source. The query, item and rank column names, the two tags and the
 * cutoff n come from JSON keys named by the public constants, which both the constructor and the
 * getters use so reading and writing stay in step. Missing column names and n fall back to
 * defaults in the constructor, while tags stay null when absent.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.spark.SparkDataSource;
import com.ixsadex.apollo.spark.SparkJobConfig;

import org.codehaus.jackson.annotate.JsonProperty;

public class QualityJobConfig extends SparkJobConfig {
  public static final String N_PARAM = "n";
  public static final String NAME_PARAM = "nameField";
  public static final String RANK_PARAM = "rankField";
  public static final String ITEM_PARAM = "itemField";
  public static final String TAGA_PARAM = "tagA";
  public static final String TAGB_PARAM = "tagB";

  private final SparkDataSource inputA;
  private final SparkDataSource inputB;
  private final SparkDataSource output;
  private final String nameField;
  private final String itemField;
  private final String rankField;
  private final String tagA;
  private final String tagB;
  private final int n;

  public QualityJobConfig(@JsonProperty("id") String id,
                          @JsonProperty("inputA") SparkDataSource inputA,
                          @JsonProperty("inputB") SparkDataSource inputB,
                          @JsonProperty("output") SparkDataSource output,
                          @JsonProperty(NAME_PARAM) String nameField,
                          @JsonProperty(ITEM_PARAM) String itemField,
                          @JsonProperty(RANK_PARAM) String rankField,
                          @JsonProperty(TAGA_PARAM) String tagA,
                          @JsonProperty(TAGB_PARAM) String tagB,
                          @JsonProperty(N_PARAM) Integer n) {

    // Job type is fixed to "quality"; the id comes straight from JSON and is not checked here.
    super(id, "quality");

    this.inputA = inputA;
    this.inputB = inputB;
    this.output = output;

    // Absent column names default to query_s, doc_id_s and position_i respectively.
    if (nameField!=null)
      this.nameField = nameField;
    else
      this.nameField = "query_s";

    if (itemField!=null)
      this.itemField = itemField;
    else
      this.itemField = "doc_id_s";

    if (rankField!=null)
      this.rankField = rankField;
    else
      this.rankField = "position_i";

    // Tags have no default and may be null.
    this.tagA = tagA;
    this.tagB = tagB;

    // n is taken as an Integer so an absent JSON value arrives as null and becomes 10; no range
    // check is made here, unlike QualityFunction, which accepts only 1 to 100.
    if (n!=null)
      this.n = n;
    else
      this.n = 10;
  }

  @JsonProperty("inputA")
  public SparkDataSource getInputA() {
    return inputA;
  }

  @JsonProperty("inputB")
  public SparkDataSource getInputB() {
    return inputB;
  }

  @JsonProperty("output")
  public SparkDataSource getOutput() {
    return output;
  }

  @JsonProperty(NAME_PARAM)
  public String getNameField() {
    return nameField;
  }

  @JsonProperty(ITEM_PARAM)
  public String getItemField() {
    return itemField;
  }

  @JsonProperty(RANK_PARAM)
  public String getRankField() {
    return rankField;
  }

  @JsonProperty(TAGA_PARAM)
  public String getTagA() {
    return tagA;
  }

  @JsonProperty(TAGB_PARAM)
  public String getTagB() {
    return tagB;
  }

  @JsonProperty(N_PARAM)
  public int getN() {
    return n;
  }

  @Override
  public String toString() {
    return "QualityJobConfig{" +
            "inputA=" + inputA +
            ", inputB=" + inputB +
            ", output=" + output +
            ", nameField='" + nameField + '\'' +
            ", itemField='" + itemField + '\'' +
            ", rankField='" + rankField + '\'' +
            ", tagA='" + tagA + '\'' +
            ", tagB='" + tagB + '\'' +
            ", n=" + n +
            '}';
  }
}
