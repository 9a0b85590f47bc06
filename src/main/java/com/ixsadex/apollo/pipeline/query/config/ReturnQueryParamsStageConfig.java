/*
 * Describes a pipeline stage with no settings of its own beyond the id handed to StageConfig;
 * Jackson builds it from JSON through the annotated constructor.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;

@JsonTypeName(ReturnQueryParamsStageConfig.TYPE)
@Schema(type = ReturnQueryParamsStageConfig.TYPE,
        title = "Return Query Parameters",
        description = "Return query parameters as a pipeline response"
)
public class ReturnQueryParamsStageConfig extends StageConfig {
    private static final long serialVersionUID = 6501894583819212355L;

    public final static String TYPE = "return-queryparams";

    @JsonCreator
    public ReturnQueryParamsStageConfig(@JsonProperty("id") String id) {
        super(id);
    }
}
