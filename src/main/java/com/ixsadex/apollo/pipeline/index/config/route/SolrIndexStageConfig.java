/*
 * Holds the settings of a "solr-index" stage that sends documents to Solr, and builds from them a
 * DateUtils used for date handling. The JSON constructor replaces null inputs with fixed values:
 * true for schema mapping, false for buffering, and empty lists for date formats and parameters.
 * The getters for those four settings therefore never return null, though unmapped can be null.
 * DateUtils is built once per construction from the common formats plus any extra ones. It is
 * excluded from JSON and is rebuilt from dateFormats whenever a config is read back. ParamAndValue
 * holds one extra update-request parameter and compares by value.
 */
package com.ixsadex.apollo.pipeline.index.config.route;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonTypeName(SolrIndexStageConfig.TYPE)
@Annotations.Schema(
  type = SolrIndexStageConfig.TYPE,
  title = "Solr Indexer",
  description = "This stage sends documents to Solr",
  category = "Indexing",
  categoryPriority = 4)
public class SolrIndexStageConfig extends StageConfig {
  private static final long serialVersionUID = -883990910699043767L;

  public static final String TYPE = "solr-index";

  /**
   * A shortcut for Java callers that passes null lists, no buffering and no unmapped rule. The
   * main constructor turns those into empty lists and a DateUtils built with false.
   */
  public SolrIndexStageConfig(String id, Boolean enforceSchema) {
    this(id, enforceSchema, null, null, Boolean.FALSE, null);
  }

  @Annotations.SchemaProperty(title = "Map to Solr Schema", defaultValue = "true")
  private final boolean enforceSchema;

  @Annotations.SchemaProperty(title = "Additional Date Formats", hints = "advanced")
  private final List<String> dateFormats;

  public static class ParamAndValue {
    @Annotations.SchemaProperty(title = "Parameter Name", required = true)
    public final String key;

    @Annotations.SchemaProperty(title = "Parameter Value")
    public final String value;

    @JsonCreator
    public ParamAndValue(@JsonProperty("key") String key, @JsonProperty("value") String value) {
      this.key = key;
      this.value = value;
    }

    /**
     * Compares key and value separately, and a null field equals only another null. For example,
     * two entries with a null key and value "x" are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ParamAndValue that = (ParamAndValue) o;

      if (key != null ? !key.equals(that.key) : that.key != null) return false;
      if (value != null ? !value.equals(that.value) : that.value != null) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines the two hashes as 31 * keyHash + valueHash, with 0 standing in for null, so equal
      // pairs always hash alike. A pair with both fields null hashes to 0.
      int result = key != null ? key.hashCode() : 0;
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }
    @JsonProperty
    public String getKey() {
      return key;
    }
    @JsonProperty
    public String getValue() {
      return value;
    }

  }

  @Annotations.SchemaProperty(title = "Additional Update Request Parameters", hints="advanced")
  private final List<ParamAndValue> params;

  @Annotations.SchemaProperty(title = "Buffer Documents and Send Them to Solr in Batches", defaultValue = "false", hints = "advanced")
  private final boolean bufferDocsForSolr;

  private static final String UNMAPPED = "unmapped";

  /**
   * Field mapping rule for fields that are not otherwise mapped.
   */
  @Annotations.SchemaProperty(title = "Unmapped Fields Mapping", name = UNMAPPED, hints="advanced")
  private final FieldMappingRule unmapped;

  /**
   * Derived from dateFormats in the constructor and never written to JSON.
   */
  @JsonIgnore
  private final DateUtils dateUtils;

  @JsonCreator
  public SolrIndexStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("enforceSchema") Boolean enforceSchema,
                              @JsonProperty("dateFormats") List<String> dateFormats,
                              @JsonProperty("params") List<ParamAndValue> params,
                              @JsonProperty("bufferDocsForSolr") Boolean bufferDocsForSolr,
                              @JsonProperty(UNMAPPED) FieldMappingRule unmapped)
  {
    super(id);

    // A missing value becomes true, which matches the schema default of "true".
    if (enforceSchema != null) {
      this.enforceSchema = enforceSchema.booleanValue();
    } else {
      this.enforceSchema = true;
    }
    if (dateFormats != null) {
      // unmodifiableList returns a read-only view of the caller's list, not a copy, so later
      // changes the caller makes to that list show through getDateFormats.
      this.dateFormats = Collections.unmodifiableList(dateFormats);
    } else {
      this.dateFormats = Collections.emptyList();
    }
    if (params != null) {
      this.params = Collections.unmodifiableList(params);
    } else {
      this.params = Collections.emptyList();
    }
    this.unmapped = unmapped;
    // A missing value becomes false, the same as the schema default.
    if (bufferDocsForSolr == null) {
      this.bufferDocsForSolr = false;
    } else {
      this.bufferDocsForSolr = bufferDocsForSolr.booleanValue();
    }

    // custom date formats are added to the common ones
    if (dateFormats != null && !dateFormats.isEmpty()) {
      // Starts from a copy of COMMON_FORMATS so the shared list is left unchanged, then appends
      // each custom format not already present, keeping their order. The check runs against the
      // growing list, so duplicates inside dateFormats are dropped as well. For example, common
      // [A, B] with custom [B, C, C] gives [A, B, C].
      List<String> formats = new ArrayList<String>(DateUtils.COMMON_FORMATS);
      for (String format : dateFormats) {
        if (!formats.contains(format))
          formats.add(format);
      }
      dateUtils = new DateUtils(formats);
    } else {
      // A null or empty dateFormats skips the merge, and DateUtils is built through its boolean
      // constructor with false instead of a format list.
      dateUtils = new DateUtils(false);
    }
  }

  @JsonProperty("enforceSchema")
  public boolean getEnforceSchema() {
    return enforceSchema;
  }

  @JsonProperty("dateFormats")
  public List<String> getDateFormats() {
    return dateFormats;
  }

  @JsonProperty("params")
  public List<ParamAndValue> getParams() {
    return params;
  }

  @JsonProperty("bufferDocsForSolr")
  public boolean getBufferDocsForSolr() {
    return bufferDocsForSolr;
  }

  @JsonProperty(UNMAPPED)
  public FieldMappingRule getUnmapped() {
    return unmapped;
  }

  /**
   * Ignored in JSON so the derived object never appears in the serialized stage config.
   */
  @JsonIgnore
  public DateUtils getDateUtils() {
    return dateUtils;
  }
}
