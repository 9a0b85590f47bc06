/*
 * Configures a stage that runs a SQL query against an analytics catalog project and either binds
 * the results into the pipeline context under a key or returns them. The constructor rejects a
 * blank project ID or query and normalizes all three inputs once. As a result, equals, hashCode
 * and the getters work on trimmed, non-null project and query text, while contextKey is either
 * trimmed or null.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(type = AnalyticsCatalogQueryStageConfig.TYPE,
    title = "Analytics Catalog Query",
    description = "Query objects in the Fusion Analytics Catalog using SQL. The Fusion Analytics Catalog allows you to define views of data stored in Fusion Collections. You must start the Fusion sql service before using this stage."
)
@JsonTypeName(AnalyticsCatalogQueryStageConfig.TYPE)
public class AnalyticsCatalogQueryStageConfig extends StageConfig {
  public static final String TYPE = "analytics-catalog-query";

  @Annotations.SchemaProperty(title = "Catalog Project ID", description = "Analytics catalog project ID.", required = true, defaultValue = "fusion")
  private final String catalogProjectId;

  @Annotations.SchemaProperty(
          title = "Query",
          description = "The SQL query to execute. Replaceable parameters will be applied before query execution using values pulled from request parameters and the pipeline context.",
          required = true,
          hints = "lengthy")
  private final String queryText;

  @Annotations.SchemaProperty(title = "Context Key",
          description = "The key used to bind query results into the pipeline context; if not set, the query results are returned to the client.",
          required = false)
  private final String contextKey;

  @JsonCreator
  public AnalyticsCatalogQueryStageConfig(@JsonProperty("id") String id,
                                    @JsonProperty("catalogProjectId") String catalogProjectId,
                                    @JsonProperty("queryText") String queryText,
                                    @JsonProperty("contextKey") String contextKey) {
    super(id);
    // Null and whitespace-only values are both rejected with IllegalArgumentException, so the
    // later trim() calls and the unguarded equals and hashCode on these two fields never see null.
    if (catalogProjectId == null || catalogProjectId.trim().isEmpty()) {
      throw new IllegalArgumentException("Must provide an analytics catalog project ID for this stage!");
    }

    if (queryText == null || queryText.trim().isEmpty()) {
      throw new IllegalArgumentException("Must provide the query text for this stage!");
    }

    this.catalogProjectId = catalogProjectId.trim();
    String qt = queryText.trim();
    // Only one trailing semicolon is removed, after trimming. "SELECT 1;;" becomes "SELECT 1;",
    // and "SELECT 1 ;" becomes "SELECT 1 " with its space kept.
    if (qt.endsWith(";")) {
      qt = qt.substring(0, qt.length()-1);
    }
    this.queryText = qt;

    // context key is optional
    this.contextKey = fromUserInput(contextKey, null);
  }

  /**
   * Returns the trimmed input, or defaultValue when the input is null or only whitespace. This
   * makes a blank contextKey indistinguishable from an absent one.
   */
  private  final String fromUserInput(String input, String defaultValue) {
    return (input == null || input.trim().isEmpty()) ? defaultValue : input.trim();
  }

  @JsonProperty("catalogProjectId")
  public String getCatalogProjectId() { return catalogProjectId; }

  @JsonProperty("queryText")
  public String getQueryText() { return queryText; }

  @JsonProperty("contextKey")
  public String getContextKey() { return contextKey; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    AnalyticsCatalogQueryStageConfig that = (AnalyticsCatalogQueryStageConfig) o;

    // These two fields are compared without null guards because the constructor guarantees they
    // are non-null.
    if (!catalogProjectId.equals(that.catalogProjectId)) return false;
    if (!queryText.equals(that.queryText)) return false;
    if (contextKey != null ? !contextKey.equals(that.contextKey) : that.contextKey != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + catalogProjectId.hashCode();
    result = 31 * result + queryText.hashCode();
    result = 31 * result + (contextKey != null ? contextKey.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("AnalyticsCatalogQueryStage{");
    sb.append("catalogProjectId=").append(catalogProjectId);
    sb.append(", queryText=").append(queryText);
    sb.append(", contextKey=").append(contextKey);
    sb.append('}');
    return sb.toString();
  }
}
