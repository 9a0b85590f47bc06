/*
 * Immutable value that Jackson 1 binds from one comment object. The @JsonCreator constructor maps
 * each JSON key to a field, and the nested metadata.system object becomes Metadata.Sys. Each
 * attachment keeps only its content_url. Every field is stored as given except attachments, which
 * passes through Util.emptyIfNull.
 */
package com.ixsadex.zendesk.entity;

import com.ixsadex.zendesk.DefaultProps;
import com.ixsadex.zendesk.Util;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class Comment extends DefaultProps {
    private final Metadata metadata;
    private final List<Attachment> attachments;
    /**
     * Holds the JSON id key.
     */
    private final String commentID;
    private final String createdAt;
    private final String authorID;
    private final String type;
    private final String body;
    /**
     * isPublic binds the public key, which is a Java keyword. auditID binds audit_id as a Boolean.
     */
    private final Boolean isPublic, auditID;

    /**
     * Jackson passes null for any listed key that is missing from the JSON, and only attachments
     * is then adjusted. The order of the parameters does not matter, because the annotations
     * choose the keys.
     */
    @JsonCreator
    public Comment(@JsonProperty("id")
                           String id,
                   @JsonProperty("created_at")
                           String createdAt,
                   @JsonProperty("metadata")
                           Metadata metadata,
                   @JsonProperty("attachments")
                           List<Attachment> attachments,
                   @JsonProperty("author_id")
                           String authorID,
                   @JsonProperty("type")
                           String type,
                   @JsonProperty("body")
                           String body,
                   @JsonProperty("public")
                           Boolean isPublic,
                   @JsonProperty("audit_id")
                           Boolean auditID) {
        this.metadata = metadata;
        this.attachments = Util.emptyIfNull(attachments);
        this.commentID = id;
        this.createdAt = createdAt;
        this.authorID = authorID;
        this.type = type;
        this.body = body;
        this.isPublic = isPublic;
        this.auditID = auditID;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Attachment> getAttachments() {
        return attachments;
    }

    public String getCommentID() {
        return commentID;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getAuthorID() {
        return authorID;
    }

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }

    /**
     * Boxed, so it is null when public was absent.
     */
    public Boolean getIsPublic() {
        return isPublic;
    }

    public Boolean getAuditID() {
        return auditID;
    }

    /**
     * Binds only the system member of metadata; any other member is not kept.
     */
    public static class Metadata {
        private final Sys system;

        @JsonCreator
        public Metadata(@JsonProperty("system") Sys system) {
            this.system = system;
        }

        public Sys getSystem() {
            return system;
        }

        /**
         * Every value is kept as a String, latitude and longitude included, and none is parsed.
         */
        public static class Sys {
            private final String client, ip, location, messageID, latitude, longitude;

            @JsonCreator
            public Sys(@JsonProperty("client") String client,
                       @JsonProperty("ip") String ip,
                       @JsonProperty("location") String location,
                       @JsonProperty("message_id") String mid,
                       @JsonProperty("latitude") String lat,
                       @JsonProperty("longitude") String lng) {
                this.client = client;
                this.ip = ip;
                this.location = location;
                this.messageID = mid;
                this.latitude = lat;
                this.longitude = lng;
            }

            public String getClient() {
                return client;
            }

            public String getIP() {
                return ip;
            }

            public String getLocation() {
                return location;
            }

            public String getMessageID() {
                return messageID;
            }

            public String getLatitude() {
                return latitude;
            }

            public String getLongitude() {
                return longitude;
            }
        }
    }

    /**
     * Reads only content_url from each attachment object, and getUrl returns that value.
     */
    public static class Attachment extends DefaultProps {
        private final String url;
        @JsonCreator
        public Attachment(@JsonProperty("content_url")
                          String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
