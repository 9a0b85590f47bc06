/*
 * Abstract base for every messaging stage config, holding the pipeline-context settings all
 * channels share plus a supported-type tag. Subclass constructors pass that tag as a fixed
 * literal, while the other three values arrive from JSON through the subclasses' @JsonCreator
 * constructors.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

public abstract class MessageStageConfig extends StageConfig {

    /**
     * This is a nullable Boolean, and the "false" default is declared only in the schema, so an
     * absent JSON property leaves null here and readers must handle that case.
     */
    @Annotations.SchemaProperty(title = "Add to Pipeline Context",
        description = "Put the generated Message later in the pipeline.", defaultValue = "false", hints = "advanced")
    protected Boolean storeInContext;
    @Annotations.SchemaProperty(title = "Message Response Context Key",
        description = "The name of the key to store the MessageResponse under in the Pipeline Context.",
        hints = "advanced", defaultValue = "messageResponse")
    protected String responseKey;
    @Annotations.SchemaProperty(title = "Message Response Failure Key", description = "The name of the key to store a boolean if sending a message failed.  " +
        "If set, you can check the MessageResponse errorCode and other attributes for the reason.", hints = "advanced", defaultValue = "messageResponseFailure")
    protected String errorKey;
    /**
     * This field is not bound from JSON and has no schema annotation. It is set only from the
     * subclass constructor argument, such as "smtp" or "pagerduty".
     */
    protected String supportedType;

    public MessageStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("storeInContext") Boolean storeInContext,
                              @JsonProperty("responseKey") String responseKey,
                              @JsonProperty("errorKey") String errorKey, String supportedType) {
        super(id);
        this.supportedType = supportedType;
        this.storeInContext = storeInContext;
        this.responseKey = responseKey;
        this.errorKey = errorKey;
    }

    public String getSupportedType() {
        return supportedType;
    }

    @JsonProperty("storeInContext")
    public Boolean isStoreInContext() {
        return storeInContext;
    }

    @JsonProperty("responseKey")
    public String getResponseKey() {
        return responseKey;
    }

    @JsonProperty("errorKey")
    public String getErrorKey() {
        return errorKey;
    }
}
