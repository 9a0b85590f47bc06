/*
 * Represents a message with an id, a type, recipients, a sender, a subject, a body, an optional
 * schedule and service-specific parameters. It is built once through its constructors and read
 * through getters, with no setters. Both convenience constructors delegate to the Jackson creator.
 * The creator wraps the recipients and parameters in unmodifiable views and substitutes empty ones
 * for null, so getTo and getMessageServiceParams never return null.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.Map;

public class Message {
    private String id;
    private java.util.Collection<String> to;
    private String from;
    private String subject;
    private String body;
    private Schedule schedule;
    private String type;
    private Map<String, Object> messageServiceParams;

    @JsonCreator
    public Message(@JsonProperty("id") String id, @JsonProperty("type") String type, @JsonProperty("to") java.util.Collection<String> to,
                   @JsonProperty("from") String from, @JsonProperty("subject") String subject, @JsonProperty("body") String body,
                   @JsonProperty("schedule") Schedule schedule, @JsonProperty("messageServiceParams") Map<String, Object> messageServiceParams) {
        this.id = id;
        // The wrapper is a read-only view, not a copy: callers cannot modify what getTo returns,
        // but later changes to the passed collection still show through; null becomes an empty
        // list.
        if (to != null) {
            this.to = Collections.unmodifiableCollection(to);
        } else {
            this.to = Collections.emptyList();
        }

        this.type = type;
        this.from = from;
        this.body = body;
        this.subject = subject;
        this.schedule = schedule;
        if (messageServiceParams != null) {
            this.messageServiceParams = Collections.unmodifiableMap(messageServiceParams);
        } else {
            this.messageServiceParams = Collections.emptyMap();
        }
    }

    /**
     * Builds a plain message without a schedule or service parameters; the parameter map is an
     * empty map rather than null.
     */
    public Message(String id, String type, java.util.Collection<String> to, String from, String subject, String body) {
        this(id, type, to, from, subject, body, null, Collections.emptyMap());
    }

    /**
     * Builds a message that carries only parameters: to becomes an empty list, while from,
     * subject, body and schedule stay null.
     */
    public Message(String id, String type, Map<String, Object> messageServiceParams) {
        this(id, type, null, null, null, null, null, messageServiceParams);
    }

    public String getSubject() {
        return subject;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public java.util.Collection<String> getTo() {
        return to;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public Map<String, Object> getMessageServiceParams() {
        return messageServiceParams;
    }

    @Override
    public String toString() {
        // The text leaves out type and messageServiceParams, and puts the recipient collection's
        // own toString in quotes, e.g. to='[a, b]'.
        return "Message{" +
            "id='" + id + '\'' +
            ", to='" + to + '\'' +
            ", from='" + from + '\'' +
            ", subject='" + subject + '\'' +
            ", body='" + body + '\'' +
            ", schedule=" + schedule +
            '}';
    }
}
