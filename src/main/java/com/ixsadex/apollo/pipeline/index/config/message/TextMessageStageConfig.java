/*
 * Abstract base for channels whose message has a sender, recipients and templated subject and body
 * text. Subclass constructors forward the JSON-bound values plus a fixed type tag, and this
 * constructor copies them into final fields. The recipient list is copied element by element, so
 * the stored list is separate from the one Jackson passed in. Getters expose these fields under
 * the same JSON names, so a config serializes back into the form it was read from.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages that are based on text, in that they have the notion of some destination, to, a from, a subject
 * and a body.
 */
public abstract class TextMessageStageConfig extends MessageStageConfig {

    /**
     * This list is never null: it starts empty and the constructor only appends to it, so a config
     * with no "to" property has no recipients rather than a null list.
     */
    @Annotations.SchemaProperty(title = "To", required = true,
        description = "Who to send the message to.  May be a string template similar to the body and subject. ")
    protected final List<String> to = new ArrayList<>(3);

    @Annotations.SchemaProperty(title = "From", required = true,
        description = "Who the message is from.  May be a string template similar to the body and subject. ")
    protected final String from;

    /**
     * Stored as raw template text and not rendered here. The default is schema metadata only, so
     * an absent property leaves null.
     */
    @Annotations.SchemaProperty(title = "Message Body Template", description = "A Message Template that is used " +
        "to create the message body to send.  See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md for details on the template " +
        "language.",
        defaultValue = "Processing Document <doc.id>", required = true, hints = {"lengthy", "code"})
    protected final String messageBodyTemplate;

    @Annotations.SchemaProperty(title = "Message Subject Template", description = "A Message Template that " +
        "is used to create the message subject to send.  See https://github.com/antlr/stringtemplate4/blob/master/doc/index.md for details on the " +
        "template language.", defaultValue = "Hello", required = true)
    protected final String messageSubjectTemplate;

    public TextMessageStageConfig(@JsonProperty("id") String id,
                                  @JsonProperty("from") String from,
                                  @JsonProperty("to") List<String> to,
                                  @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                  @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                  @JsonProperty("storeInContext") Boolean storeInContext,
                                  @JsonProperty("responseKey") String responseKey,
                                  @JsonProperty("errorKey") String errorKey, String supportedType) {
        super(id, storeInContext, responseKey, errorKey, supportedType);
        this.supportedType = supportedType;
        this.from = from;
        // A null argument leaves the list empty. Otherwise each entry is appended in order,
        // including any null or duplicate entry.
        if (to != null) {
            this.to.addAll(to);
        }
        this.messageBodyTemplate = messageBodyTemplate;
        this.messageSubjectTemplate = messageSubjectTemplate;
        this.storeInContext = storeInContext;
        this.responseKey = responseKey;
        this.errorKey = errorKey;
    }

    @JsonProperty("messageBodyTemplate")
    public String getMessageBodyTemplate() {
        return messageBodyTemplate;
    }

    @JsonProperty("messageSubjectTemplate")
    public String getMessageSubjectTemplate() {
        return messageSubjectTemplate;
    }

    /**
     * Returns the internal mutable list itself, so a caller that changes it also changes this
     * config.
     */
    @JsonProperty("to")
    public List<String> getTo() {
        return to;
    }

    @JsonProperty("from")
    public String getFrom() {
        return from;
    }
}
