/*
 * Holds the query settings for one pipeline stage. Jackson builds it through the annotated
 * constructor, the JsonProperty getters read it back, and the schema annotations describe each
 * setting for a configuration form. Values are fixed at construction. Both lists are stored as
 * read-only views: a missing search-field list becomes an empty list, while a missing return-field
 * list stays null.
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

@JsonTypeName(SearchFieldsConfig.TYPE)
@Annotations.Schema(
    type=SearchFieldsConfig.TYPE,
    title="Query Fields",
    description="Configure query parameters for Solr search",
    category = "Set Up",
    categoryPriority = 7
)
public class SearchFieldsConfig extends StageConfig
{
    private static final long serialVersionUID = -160824152417157587L;

    public static final String TYPE = "search-fields";

    /**
     * Null when absent from the input, because the constructor does not apply the schema's default
     * of 10, so anyone reading getRows must handle null; the same holds for start and its default
     * of 0.
     */
    @Annotations.SchemaProperty(
        title = "Number of Results",
        group = "simple",
        defaultValue = "10"
    )
    private final Integer rows;
    
    @Annotations.SchemaProperty(
        title = "Result Offset",
        group = "simple",
        defaultValue = "0"
    )
    private final Integer start;
    
    @Annotations.SchemaProperty(
        title = "Results Sort Order",
        group = "simple"
    )
    private final String sort;
    
    @Annotations.SchemaProperty(
        title="Search Fields",
        group = "simple"
    )
    private final List<FieldAndBoost> queryFields;
    
    /**
     * Unlike queryFields, a null input stays null rather than becoming an empty list, so
     * getReturnFields can return null; the schema default of star and score is not applied here.
     */
    @Annotations.SchemaProperty(
        name = "returnFields",
        title = "Return Fields",
        group = "simple"
    )
    @Annotations.ArrayProperty(defaultValue = "[\"*\", \"score\"]")
    private final List<String> returnFields;
    
    @Annotations.SchemaProperty(
            title = "Minimum Should Match")
    private final String minimumMatch;
    
    @JsonCreator
    public SearchFieldsConfig(
        @JsonProperty("id") String id,
        @JsonProperty("rows") Integer rows,
        @JsonProperty("start") Integer start,
        @JsonProperty("sort") String sort,
        @JsonProperty("queryFields") List<FieldAndBoost> queryFields,
        @JsonProperty("returnFields") List<String> returnFields,
        @JsonProperty("minimumMatch") String minimumMatch
        )
    {
        super(id);
        this.rows = rows;
        this.start = start;
        this.sort = sort;
        
        if (queryFields != null) {
            // The wrapper stops changes made through getQueryFields, but it is a view over the
            // caller's list, so later changes to that list still show through.
            this.queryFields = Collections.unmodifiableList(queryFields);
        } else {
            this.queryFields = Collections.emptyList();
            
        }
        if (returnFields != null) {
            this.returnFields = Collections.unmodifiableList(returnFields);
        } else {
            this.returnFields = null;
        }
        this.minimumMatch = minimumMatch;
    }

    @JsonProperty("rows")
    public Integer getRows() {
        return rows;
    }
    
    @JsonProperty("start")
    public Integer getStart() {
        return start;
    }
    
    @JsonProperty("sort")
    public String getSort() {
        return sort;
    }

    @JsonProperty("queryFields")
    public Collection<FieldAndBoost> getQueryFields() {
        return queryFields;
    }    
    
    @JsonProperty("returnFields")
    public Collection<String> getReturnFields() {
        return returnFields;
    }
    
    @JsonProperty("minimumMatch")
    public String getMinimumMatch() {
        return minimumMatch;
    }
    
    
    /**
     * One entry of the search-field list, set through its public fields. It holds a field name and
     * a boost that the schema limits to zero or more; either may be null when the input leaves it
     * out.
     */
    public static class FieldAndBoost {
        @Annotations.SchemaProperty(
                title = "Field Name"
        )
        public String field;
    
        @Annotations.SchemaProperty(
                title = "Field Boost"
        )
        @Annotations.NumberProperty(minimum = 0)
        public Double boost;
        
        public Double getBoost() {
            return boost;
        }
    }
}
