package com.ixsadex.apollo.links;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Identity is the id derived in getId. equals and hashCode use only that id, so originator never
 * affects equality.
 */
public class Link implements Entity {
    private final FusionResource subject;
    private final FusionResource object;
    private final LinkType linkType;
    private final String originator;

    public static final String SUBJECT_PROPERTY_NAME = "subject";
    public static final String OBJECT_PROPERTY_NAME = "object";
    public static final String LINK_TYPE_PROPERTY_NAME = "linkType";
    public static final String ORIGINATOR_PROPERTY_NAME = "originator";
    public static final String UNSPECIFIED_ORIGINATOR = "unspecified";

    @JsonCreator
    Link(@JsonProperty(SUBJECT_PROPERTY_NAME) FusionResource subject, @JsonProperty(OBJECT_PROPERTY_NAME) FusionResource object,
         @JsonProperty(LINK_TYPE_PROPERTY_NAME) LinkType linkType,
         @JsonProperty(ORIGINATOR_PROPERTY_NAME) String originator) {
        // Guava's checkNotNull throws NullPointerException with these messages, also when Jackson
        // builds a link from JSON that lacks the field.
        Preconditions.checkNotNull(subject, "Subject of link cannot be null");
        Preconditions.checkNotNull(object, "Object of link cannot be null");
        Preconditions.checkNotNull(linkType, "Link type cannot be null");

        this.subject = subject;
        this.object = object;
        this.linkType = linkType;

        // A missing originator is stored as "unspecified", so getOriginator never returns null.
        if(originator == null) {
            this.originator = UNSPECIFIED_ORIGINATOR;
        } else {
            this.originator = originator;
        }
    }

    public static Link create(FusionResource subject, FusionResource object, LinkType linkType) {
        return create(subject, object, linkType, null);
    }

    public static Link create(FusionResource subject, FusionResource object, LinkType linkType, String originator) {
        return new Link(subject, object, linkType, originator);
    }

    @JsonIgnore
    @Override
    public String getId() {
        // Step 1, determine order
        // if bidi, then if normal do (subject, object, linktype), if reverse, do (object, subject, linktype.reverse())
        // if non-bidi by compareTo (lexically smaller one first, i.e. subject comes first unless subject is not smaller than object). if so then reverse i.e. (object, subject, linkType.reverse())

        boolean shouldReverse;
        // Bidi types keep their own direction: a normal type keeps subject first, and any other
        // type is flipped and its type reversed.
        if (linkType.isBidi()) {
            if (linkType.isNormal()) {
              shouldReverse = false;
            } else {
              shouldReverse = true;
            }
        } else {
           // Non-bidi link type, sort them according to the name (to simulate non-normal link)
            if (subject.getCanonicalName().compareTo(object.getCanonicalName()) < 0) {
                shouldReverse = false;
            } else {
                shouldReverse = true;
            }
        }

        FusionResource lhs;
        FusionResource rhs;
        LinkType normalizedType;
        if (shouldReverse) {
            lhs = object;
            rhs = subject;
            normalizedType = linkType.reverse();
        } else {
            lhs = subject;
            rhs = object;
            normalizedType = linkType;
        }
        // Step 2, checksum both resource names
        CRC32 checksum = new CRC32();
        // Two updates on one CRC32 give the checksum of both names' bytes back to back, lhs first,
        // so the order chosen above decides the value.
        checksum.update(lhs.getCanonicalName().getBytes(StandardCharsets.UTF_8));
        checksum.update(rhs.getCanonicalName().getBytes(StandardCharsets.UTF_8));

        long refsChecksum = checksum.getValue();
        checksum.reset();
        // Step 3, checksum link type as new checksum
        checksum.update(normalizedType.getType().getBytes(StandardCharsets.UTF_8));

        long typeChecksum = checksum.getValue();

        // Step 4, multiply the checksums and take them as most and least significant bits for the UUID
        // Note, this is not enough entropy. However, at least this will generate the same UUID for links that are going to be the same
        long msb = refsChecksum * refsChecksum;
        long lsb = typeChecksum * refsChecksum;

        UUID uuid = new UUID(msb, lsb);

        // Step 5, return uuid as string

        return uuid.toString();
    }

    @JsonProperty
    public FusionResource getSubject() {
        return subject;
    }

    @JsonProperty
    public FusionResource getObject() {
        return object;
    }

    @JsonProperty
    public LinkType getLinkType() {
        return linkType;
    }

    @JsonProperty
    public String getOriginator() {
        return originator;
    }

    /**
     * The reversed link is built without the originator, so it gets "unspecified".
     */
    public Link reverse() {
        return create(getObject(), getSubject(), getLinkType().reverse());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Link)) return false;
        Link link = (Link) o;
        return getId().equals(link.getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return "Link{" +
                "subject=" + subject.getSimpleName() +
                ", object=" + object.getSimpleName() +
                ", linkType=" + linkType.getType() +
                ", originator=" + originator +
                '}';
    }
}
