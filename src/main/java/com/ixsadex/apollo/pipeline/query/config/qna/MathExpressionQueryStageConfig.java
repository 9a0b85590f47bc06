/*
 * Holds the settings for a stage that evaluates one math expression against each response document
 * and stores the result in a named field. Jackson builds an instance through the annotated
 * constructor, which stores both values unchanged with no defaults or trimming. The stage declares
 * the same licensed capability as the deep encoding stage.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.license.RequiresLicensedCapability;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;

@Schema(type = MathExpressionQueryStageConfig.TYPE,
        title = "Compute mathematical expression",
        description = "Compute a mathmatical expression for each response document",
        category = "Advanced",
        categoryPriority = 2
)
@JsonTypeName(MathExpressionQueryStageConfig.TYPE)
public class MathExpressionQueryStageConfig extends StageConfig implements RequiresLicensedCapability {

    /**
     * Serves as both the schema type and the Jackson subtype name, so the two cannot drift apart.
     */
    public static final String TYPE = "response-math-expression";
    private static final long serialVersionUID = 1L;
    private static final String ID = "id";
    private static final String EXPRESSION = "expression";
    private static final String RESULT_FIELD_NAME = "resultFieldName";

    /**
     * By the description, the expression may name response fields and max_ or min_ prefixed field
     * names. The default combines the normalised score with a vector distance in a 0.3 to 0.7
     * ratio.
     */
    @SchemaProperty(
            name = EXPRESSION,
            title = "Math expression",
            description = "Can reference fields in response document, as well as max_[field name] and min_[field name]",
            required = true,
            defaultValue = "0.3 * score / max_score + 0.7 * vectors_distance"
    )
    @StringProperty(minLength = 1)
    private final String expression;

    @SchemaProperty(
            name = RESULT_FIELD_NAME,
            title = "Result field name",
            description = "Results of math expression stored in this field",
            required = true,
            defaultValue = "ensemble_score"
    )
    @StringProperty(minLength = 1)
    private final String resultFieldName;

    /**
     * Missing properties arrive as null and are stored as null. Only the schema, through required
     * and minLength, asks for values to be present.
     */
    @JsonCreator
    public MathExpressionQueryStageConfig(
            @JsonProperty(ID) String id,
            @JsonProperty(EXPRESSION) String expression,
            @JsonProperty(RESULT_FIELD_NAME) String resultFieldName
    ) {
        super(id);
        this.expression = expression;
        this.resultFieldName = resultFieldName;
    }

    @JsonProperty(EXPRESSION)
    public String getExpression() {
        return expression;
    }

    @JsonProperty(RESULT_FIELD_NAME)
    public String getResultFieldName() {
        return resultFieldName;
    }

    @Override
    public String getRequiredLicensedCapability() {
        return "fusion.ai.qa";
    }
}
