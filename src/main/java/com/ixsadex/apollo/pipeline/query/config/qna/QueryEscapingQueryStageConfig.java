/*
 * Holds the one setting for a query stage that escapes special characters in a request parameter:
 * the name of the parameter to escape. Jackson builds it through the annotated constructor and
 * writes it back through the getter, using "inputParam" as the key in both directions.
 */
package com.ixsadex.apollo.pipeline.query.config.qna;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(type = QueryEscapingQueryStageConfig.TYPE,
        title = "Escape Query",
        description = "Escape special characters in query",
        category = "Advanced",
        categoryPriority = 2
)
@JsonTypeName(value = QueryEscapingQueryStageConfig.TYPE)
public class QueryEscapingQueryStageConfig extends StageConfig {
    private static final long serialVersionUID = 1L;
    public static final String TYPE = "query-escaping-query-stage";

    public static final String ID = "id";
    public static final String INPUT_PARAMETER = "inputParam";

    /**
     * The default "q" and the minimum length of 1 are declared for schema consumers only. The
     * constructor stores whatever arrives, so a missing property leaves the field null.
     */
    @Annotations.SchemaProperty(title = "Input parameter to escape", description = "Input parameter to escape", name = INPUT_PARAMETER, defaultValue = "q")
    @Annotations.StringProperty(minLength = 1)
    private final String inputParam;

    @JsonCreator
    public QueryEscapingQueryStageConfig(@JsonProperty(ID) String id,
                                         @JsonProperty(INPUT_PARAMETER) String inputParam) {
        super(id);
        this.inputParam = inputParam;
    }

    @JsonProperty(INPUT_PARAMETER)
    public String getInputParam() {
        return inputParam;
    }
}
