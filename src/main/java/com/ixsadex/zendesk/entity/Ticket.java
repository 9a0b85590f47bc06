/*
 * Immutable value that Jackson 1 binds from one ticket object. The @JsonCreator constructor maps
 * each snake_case key to a field. The four list fields pass through Util.emptyIfNull. Every other
 * field is stored as given, so it is null when its key is absent. The nested satisfaction_rating
 * and metric_set objects bind to SatisfactionRating and MetricSet. Each of MetricSet's four time
 * metrics keeps only a calendar number.
 */
package com.ixsadex.zendesk.entity;

import com.ixsadex.zendesk.DefaultProps;
import com.ixsadex.zendesk.Util;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Ticket extends DefaultProps {
    private final SatisfactionRating satisfactionRating;
    private final MetricSet metricSet;
    /**
     * Holds the JSON id key.
     */
    private final String ticketID;
    private final String status;
    private final String organizationID;
    private final String groupID;
    /**
     * Binds collaborator_ids. This field and the other ID fields hold their values as strings.
     */
    private final List<String> collaboratorIDs;
    private final String requesterID;
    private final String submitterID;
    private final String assigneeID;
    private final String url;
    private final String externalID;
    private final String type;
    private final String subject;
    /**
     * Binds raw_subject, a key separate from subject; both are stored unchanged.
     */
    private final String rawSubject;
    private final String description;
    private final String priority;
    private final String recipient;
    private final String forumTopicID;
    private final String problemID;
    /**
     * Boxed, so null means has_incidents was absent.
     */
    private final Boolean hasIncidents;
    /**
     * Timestamps such as this one and createdAt and updatedAt are kept as the strings received,
     * with no parsing.
     */
    private final String dueAt;
    private final List<String> tags;
    private final List<String> sharingAgreementIDs;
    private final List<String> followupIDs;
    private final String createdAt;
    private final String updatedAt;
    private final String brandID;
    /**
     * The parameter order differs from the field order. Only the annotation keys decide the
     * mapping, so a new field needs both an annotated parameter and an assignment below.
     */
    @JsonCreator
    public Ticket(@JsonProperty("id")
                      String id,
                  @JsonProperty("satisfaction_rating")
                          SatisfactionRating satisfactionRating,
                  @JsonProperty("metric_set")
                          MetricSet metricSet,
                  @JsonProperty("status")
                          String status,
                  @JsonProperty("organization_id")
                          String oid,
                  @JsonProperty("group_id")
                          String gid,
                  @JsonProperty("collaborator_ids")
                          List<String> collIDs,
                  @JsonProperty("requester_id")
                          String reqID,
                  @JsonProperty("submitter_id")
                          String subID,
                  @JsonProperty("assignee_id")
                          String assigneeID,
                  @JsonProperty("url")
                          String url,
                  @JsonProperty("external_id")
                          String exID,
                  @JsonProperty("type")
                          String type,
                  @JsonProperty("subject")
                          String subject,
                  @JsonProperty("raw_subject")
                          String rawSubject,
                  @JsonProperty("description")
                          String desc,
                  @JsonProperty("priority")
                          String priority,
                  @JsonProperty("recipient")
                          String recipient,
                  @JsonProperty("forum_topic_id")
                          String forumTopicID,
                  @JsonProperty("problem_id")
                          String problemID,
                  @JsonProperty("has_incidents")
                          Boolean hasIncidents,
                  @JsonProperty("due_at")
                          String dueAt,
                  @JsonProperty("tags")
                          List<String> tags,
                  @JsonProperty("sharing_agreement_ids")
                          List<String> sharingAgreementIDs,
                  @JsonProperty("followup_ids")
                          List<String> followupIDs,
                  @JsonProperty("created_at")
                          String createdAt,
                  @JsonProperty("updated_at")
                          String updatedAt,
                  @JsonProperty("brand_id")
                          String brandID) {
        this.ticketID = id;
        this.satisfactionRating = satisfactionRating;
        this.metricSet = metricSet;
        this.status = status;
        this.organizationID = oid;
        this.groupID = gid;
        // Only the four lists go through Util.emptyIfNull: collaborator IDs, tags, sharing
        // agreement IDs and followup IDs.
        this.collaboratorIDs = Util.emptyIfNull(collIDs);
        this.requesterID = reqID;
        this.submitterID = subID;
        this.assigneeID = assigneeID;
        this.url = url;
        this.externalID = exID;
        this.type = type;
        this.subject = subject;
        this.rawSubject = rawSubject;
        this.description = desc;
        this.priority = priority;
        this.recipient = recipient;
        this.forumTopicID = forumTopicID;
        this.problemID = problemID;
        this.hasIncidents = hasIncidents;
        this.dueAt = dueAt;
        this.tags = Util.emptyIfNull(tags);
        this.sharingAgreementIDs = Util.emptyIfNull(sharingAgreementIDs);
        this.followupIDs = Util.emptyIfNull(followupIDs);
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.brandID = brandID;
    }

    /**
     * Null when the ticket JSON has no satisfaction_rating.
     */
    public SatisfactionRating getSatisfactionRating() {
        return satisfactionRating;
    }

    public MetricSet getMetricSet() {
        return metricSet;
    }

    public String getTicketID() {
        return ticketID;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Compares status with "deleted" ignoring case, so "Deleted" also counts. The result is never
     * null, but status must be non-null: a ticket without a status key makes this throw
     * NullPointerException.
     */
    public Boolean isDeleted() {
        return getStatus().equalsIgnoreCase("deleted");
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public String getGroupID() {
        return groupID;
    }

    /**
     * Returns the stored list itself, not a copy; the same holds for the other list getters.
     */
    public List<String> getCollaboratorIDs() {
        return collaboratorIDs;
    }

    public String getRequesterID() {
        return requesterID;
    }

    public String getSubmitterID() {
        return submitterID;
    }

    public String getAssigneeID() {
        return assigneeID;
    }

    public String getUrl() {
        return url;
    }

    public String getExternalID() {
        return externalID;
    }

    public String getType() {
        return type;
    }

    public String getSubject() {
        return subject;
    }

    public String getRawSubject() {
        return rawSubject;
    }

    public String getDescription() {
        return description;
    }

    public String getPriority() {
        return priority;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getForumTopicID() {
        return forumTopicID;
    }

    public String getProblemID() {
        return problemID;
    }

    public Boolean getHasIncidents() {
        return hasIncidents;
    }

    public String getDueAt() {
        return dueAt;
    }

    public List<String> getTags() {
        return tags;
    }

    public List<String> getSharingAgreementIDs() {
        return sharingAgreementIDs;
    }

    public List<String> getFollowupIDs() {
        return followupIDs;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getBrandID() {
        return brandID;
    }

    /**
     * Each *_in_minutes key holds an object that binds to a Metric. replies is a plain count.
     */
    public static class MetricSet extends DefaultProps {
        private final Metric replyTime, agentWaitTime, requesterWaitTime, onHoldTime;
        /**
         * Boxed, so it is null when replies is absent.
         */
        private final Integer replies;
        @JsonCreator
        public MetricSet(@JsonProperty("reply_time_in_minutes")
                                 Metric rt,
                         @JsonProperty("agent_wait_time_in_minutes")
                                 Metric awt,
                         @JsonProperty("requester_wait_time_in_minutes")
                                 Metric rwt,
                         @JsonProperty("on_hold_time_in_minutes")
                                 Metric oht,
                         @JsonProperty("replies")
                                 Integer replies) {
            this.replyTime = rt;
            this.agentWaitTime = awt;
            this.requesterWaitTime = rwt;
            this.onHoldTime = oht;
            this.replies = replies;
        }

        public Metric getReplyTime() {
            return replyTime;
        }

        public Metric getAgentWaitTime() {
            return agentWaitTime;
        }

        public Metric getRequesterWaitTime() {
            return requesterWaitTime;
        }

        public Metric getOnHoldTime() {
            return onHoldTime;
        }

        public Integer getReplies() {
            return replies;
        }

        /**
         * Keeps only the calendar member of each minutes object, so any other member of that
         * object is not available here.
         */
        public static class Metric extends DefaultProps {
            /**
             * Declared as Number so that either an integer or a fractional JSON value can bind;
             * callers convert it as needed.
             */
            private final Number calendar;

            @JsonCreator
            public Metric(@JsonProperty("calendar")
                                  Number calendar) {
                this.calendar = calendar;
            }

            public Number getCalendar() {
                return calendar;
            }
        }
    }

    /**
     * Binds only score from satisfaction_rating and keeps it as a String.
     */
    public static class SatisfactionRating extends DefaultProps {
        private final String score;

        @JsonCreator
        public SatisfactionRating(@JsonProperty("score")
                                          String score) {
            this.score = score;
        }

        public String getScore() {
            return score;
        }
    }
}
