/*
 * Holds the one setting for a stage that makes the search request return a constant number of rows
 * for reranking, with the caller's start and rows applied at the end of the pipeline. The row
 * count is the only field, and it is guaranteed non-null from construction onward. The capability
 * getter is @JsonIgnore and final, so it stays out of the JSON and cannot be overridden.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(type = RewritePaginationParametersStageConfig.TYPE,
        title = "Rewrite Pagination Parameters for Reranking",
        description = "Rewrite \"start\" and \"rows\" parameters to request constant number of " +
                "documents from Solr and apply \"start\" and \"rows\" pagination to response at the end of the pipeline. " +
                "Used in conjunction with Fusion stages that rerank documents",
        category = "Advanced", categoryPriority = 2)
@JsonTypeName(value = RewritePaginationParametersStageConfig.TYPE)
public class RewritePaginationParametersStageConfig extends StageConfig implements RequiresLicensedCapability {
    private static final long serialVersionUID = 1L;

    public static final String TYPE = "fusion-reranking";

    public static final String ID = "id";
    public static final String ROWS_FROM_SOLR_TO_RERANK = "rowsFromSolrToRerank";
    /**
     * Kept as a String constant because it also serves as the annotation's defaultValue. The
     * constructor parses this same constant, so the schema default and the runtime default cannot
     * drift apart.
     */
    public static final String ROWS_FROM_SOLR_TO_RERANK_DEFAULT = "500";

    @Annotations.SchemaProperty(name = ROWS_FROM_SOLR_TO_RERANK,
            title = "Number of Results",
            description = "Number of results to request from Solr, to be reranked by downstream stages.",
            defaultValue = ROWS_FROM_SOLR_TO_RERANK_DEFAULT)
    private final Integer rowsFromSolrToRerank;

    @JsonCreator
    public RewritePaginationParametersStageConfig(@JsonProperty(ID) String id,
                                                  @JsonProperty(ROWS_FROM_SOLR_TO_RERANK) Integer rowsFromSolrToRerank) {
        super(id);
        // Unlike the other stage configs here, this one substitutes its default when the property
        // is missing. For example, {"id":"x"} yields 500, so getRowsFromSolrToRerank never returns
        // null. Zero and negative values are stored without any check.
        this.rowsFromSolrToRerank = (rowsFromSolrToRerank == null) ? Integer.parseInt(ROWS_FROM_SOLR_TO_RERANK_DEFAULT) : rowsFromSolrToRerank;
    }

    @JsonProperty(ROWS_FROM_SOLR_TO_RERANK)
    public Integer getRowsFromSolrToRerank() {
        return rowsFromSolrToRerank;
    }

    @JsonIgnore
    @Override
    public final String getRequiredLicensedCapability() {
        return "fusion.ai.qa";
    }
}
