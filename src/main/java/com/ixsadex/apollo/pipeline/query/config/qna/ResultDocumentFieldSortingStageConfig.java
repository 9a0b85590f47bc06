/*
 * Holds the settings for a response stage that reorders returned results by the value of one
 * document field: the field, ascending or descending order, and whether an error should fail the
 * stage. Instances are immutable. Jackson creates them through the @JsonCreator constructor and
 * serializes them through the @JsonProperty getters, which share the same key constants. The
 * capability getter is @JsonIgnore and final, so it never appears in the serialized JSON and
 * subclasses cannot change the capability it requires.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import org.apache.commons.lang.builder.ToStringBuilder;

@Annotations.Schema(type = ResultDocumentFieldSortingStageConfig.TYPE,
        title = "Result Document Field Sorting",
        description = "Re-orders results returned from Solr by the value in a document field",
        category = "Responses")
@JsonTypeName(value = ResultDocumentFieldSortingStageConfig.TYPE)
public class ResultDocumentFieldSortingStageConfig extends StageConfig implements RequiresLicensedCapability {
    private static final long serialVersionUID = 1L;
    private static final String ID = "id";
    private static final String SORT_FIELD = "sortField";
    private static final String SORT_ORDER = "sortOrder";
    private static final String FAIL_ON_ERROR = "failOnError";

    public static final String TYPE = "result-doc-field-sorting";

    @Annotations.SchemaProperty(name = SORT_FIELD,
            title = "Sort Field",
            description = "Which result document field to sort based on",
            required = true,
            defaultValue = "ensemble_score")
    private final String sortField;

    /**
     * A free String. The allowed values "desc" and "asc" are declared only to the schema. The
     * constructor neither checks nor lower-cases them, so "DESC" or "random" is stored unchanged.
     */
    @Annotations.SchemaProperty(name = SORT_ORDER,
            title = "Sort order",
            description = "(asc)ending / (desc)ending",
            required = true,
            defaultValue = "desc")
    @Annotations.StringProperty(allowedValues = {"desc", "asc"} )
    private final String sortOrder;

    @Annotations.SchemaProperty(name = FAIL_ON_ERROR,
            title = "Fail on Error",
            description = "Flag to indicate if this stage should throw an exception if an error occurs.",
            defaultValue = "false")
    private final Boolean failOnError;

    /**
     * No defaults are applied. An omitted sortField or sortOrder stays null, and an omitted
     * failOnError stays null rather than false.
     */
    @JsonCreator
    public ResultDocumentFieldSortingStageConfig(@JsonProperty(ID) String id,
                               @JsonProperty(SORT_FIELD) String sortField,
                               @JsonProperty(SORT_ORDER) String sortOrder,
                               @JsonProperty(FAIL_ON_ERROR) Boolean failOnError) {
        super(id);
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        this.failOnError = failOnError;
    }

    @JsonProperty(SORT_FIELD)
    public String getSortField() {
        return sortField;
    }

    @JsonProperty(SORT_ORDER)
    public String getSortOrder() { return sortOrder; }

    @JsonProperty(FAIL_ON_ERROR)
    public Boolean getFailOnError() {
        return failOnError;
    }

    @JsonIgnore
    @Override
    public final String getRequiredLicensedCapability() {
        return "fusion.ai.qa";
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
