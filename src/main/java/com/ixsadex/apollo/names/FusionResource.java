package com.ixsadex.apollo.names;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.MapEntityAdaptor;
import com.ixsadex.apollo.common.util.StringUtils;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

/**
 * This is the intended resource type name that can be used throughout Fusion. It is meant to uniquely identify a resource
 * within Fusion, while still being in the same namespace and largely readable.
 */
public class FusionResource implements Serializable {
    public static final String URN = "urn";
    public static final String NAMESPACE = "x-fusion";
    public static final String COLON = ":";
    public static final String ENCODED_COLON = "%3A";
    /**
     * Resolves to "urn:x-fusion:".
     */
    public static final String PREFIX = URN + COLON + NAMESPACE + COLON;

    private final FusionResourceType type;
    private final String id;

    /**
     * This constructor is package-private. Colons in the given id are stored encoded as "%3A", so a string such as
     * "goods%3Apants" is ambiguous: the actual ID may be "goods:pants" or "goods%3Apants".
     *
     * URI layout: urn:x-fusion:type:id
     *
     * @param type the resource type
     * @param id the id part
     */
    FusionResource(FusionResourceType type, String id) {
        // A null type or id throws NullPointerException. An empty id throws IllegalStateException,
        // not IllegalArgumentException.
        Preconditions.checkNotNull(type, "FusionResource Type cannot be null");
        Preconditions.checkNotNull(id, "FusionResource Id cannot be null");
        Preconditions.checkState(!StringUtils.isEmpty(id), "FusionResource Id cannot be empty");
        // For TYPE resources, the id must name a known type
        if (type.equals(FusionResourceType.TYPE)) {
            FusionResourceType.of(id);
        }

        this.type = type;
        // Only replace : with %3A if it actually contains ":".
        if (id.contains(COLON)) {
            this.id = id.replace(COLON, ENCODED_COLON);
        } else {
            this.id = id;
        }
    }

    /**
     * See {@link #FusionResource(FusionResourceType, String)}
     */
    public static FusionResource create(FusionResourceType type, String id) {
        return new FusionResource(type, id);
    }

    /**
     * This method allows the creation of a FusionResource entity from a URI instance.
     *
     * @param uri URI instance
     * @return FusionResource instance created form the passed URI instance
     */
    public static FusionResource fromURI(URI uri) {
        // Make sure this is urn
        Preconditions.checkArgument(uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(URN), "URI is not a URN, scheme should be 'urn'");
        String ssp = uri.getSchemeSpecificPart();
        // The substring is "x-fusion:". Example: for "urn:x-fusion:t:foo" the part after the
        // scheme is "x-fusion:t:foo", and skipping its 9 characters below leaves "t:foo".
        Preconditions.checkArgument(ssp.startsWith(PREFIX.substring(URN.length() + 1)), "First part of URN should be " + NAMESPACE);

        // Strip the x-fusion prefix, leaving type:id
        String typeAndName = ssp.substring(NAMESPACE.length() + 1);

        // Special case for null resource
        if(typeAndName.equalsIgnoreCase("null")) {
            // Matched case-insensitively, so "urn:x-fusion:NULL" also yields the NULL resource
            // with id "null".
            return new FusionResource(FusionResourceType.NULL, "null");
        }

        // Get index of last colon, which will definitely be before id
        // so split on that
        int splitIdx = typeAndName.lastIndexOf(COLON);

        // The last colon splits, so the type part may itself hold colons: "a:b:c" gives type "a:b"
        // and id "c". With no colon at all this throws IllegalArgumentException.
        Preconditions.checkArgument(splitIdx != -1, "Could not parse FusionResource '" + uri.toString() + "', expected at least one colon in '" + typeAndName + "'");

        String type = typeAndName.substring(0, splitIdx);
        String name = typeAndName.substring(splitIdx + 1); // Throw away colon

        return new FusionResource(FusionResourceType.of(type), name);
    }

    @JsonCreator
    public static FusionResource fromString(String uri) {
        String uriWithoutScheme;
        // Accepts both "t:id" and "urn:x-fusion:t:id". Either way the string is rebuilt into a
        // full URN for fromURI. The prefix check is case-sensitive, and a null string throws
        // NullPointerException.
        if (!uri.startsWith(PREFIX)) {
            uriWithoutScheme = uri;
        } else {
            uriWithoutScheme = uri.substring(PREFIX.length());
        }

        try {
            // The multi-argument URI constructor quotes characters that are illegal in a URI
            // instead of rejecting them.
            return fromURI(new URI(URN, String.format("%s:%s", NAMESPACE, uriWithoutScheme), null));
        } catch (URISyntaxException e) {
            // Syntax errors surface as IllegalArgumentException, like the checks in fromURI.
            throw new IllegalArgumentException("Invalid URI '" + uri + "'", e);
        }
    }

    public static FusionResource collection(String collectionId) {
        FusionResource resource = new FusionResource(FusionResourceType.COLLECTION, collectionId);
        return resource;
    }

    public static FusionResource indexPipeline(String indexPipelineId) {
        FusionResource resource = new FusionResource(FusionResourceType.INDEX_PIPELINE, indexPipelineId);
        return resource;
    }

    public static FusionResource queryPipeline(String queryPipelineId) {
        FusionResource resource = new FusionResource(FusionResourceType.QUERY_PIPELINE, queryPipelineId);
        return resource;
    }

    public static FusionResource indexProfile(String indexProfileId) {
        return new FusionResource(FusionResourceType.INDEX_PROFILE, indexProfileId);
    }

    public static FusionResource queryProfile(String queryProfileId) {
        return new FusionResource(FusionResourceType.QUERY_PROFILE, queryProfileId);
    }

    public static FusionResource parser(String parserId) {
        FusionResource resource = new FusionResource(FusionResourceType.PARSER, parserId);
        return resource;
    }

    public static FusionResource datasource(String datasourceId) {
        FusionResource resource = new FusionResource(FusionResourceType.DATASOURCE, datasourceId);
        return resource;
    }

    public static FusionResource blob(String blobId) {
        FusionResource resource = new FusionResource(FusionResourceType.BLOB, blobId);
        return resource;
    }

    public static FusionResource spark(String sparkJobId) {
        FusionResource resource = new FusionResource(FusionResourceType.SPARK_JOB, sparkJobId);
        return resource;
    }

    public static FusionResource task(String taskId) {
        FusionResource resource = new FusionResource(FusionResourceType.TASK, taskId);
        return resource;
    }

    public static FusionResource app(String appId) {
        FusionResource resource = new FusionResource(FusionResourceType.APP, appId);
        return resource;
    }

    public static FusionResource appkit(String appId) {
        FusionResource resource = new FusionResource(FusionResourceType.APPKIT_APP, appId);
        return resource;
    }

    public static FusionResource webapp_admin(String appId) {
        FusionResource resource = new FusionResource(FusionResourceType.WEBAPP_ADMIN_APP, appId);
        return resource;
    }

    public static FusionResource customRuleType(String id) {
        return new FusionResource(FusionResourceType.CUSTOM_RULE_TYPE, id);
    }

    public static FusionResource experiment(String experimentId) {
        return new FusionResource(FusionResourceType.EXPERIMENT, experimentId);
    }

    public static FusionResource indexStage(String stageId) {
        return new FusionResource(FusionResourceType.INDEX_STAGE, stageId);
    }

    public static FusionResource queryStage(String stageId) {
        return new FusionResource(FusionResourceType.QUERY_STAGE, stageId);
    }

    public static FusionResource group(String groupId) {
        return new FusionResource(FusionResourceType.GROUP, groupId);
    }

    public static FusionResource searchCluster(String searchClusterId) {
        return new FusionResource(FusionResourceType.SEARCH_CLUSTER, searchClusterId);
    }

    /**
     * This factory method handles the two scenarios for {@link Entity} resources:
     * - Resources that are type mapped {@link Entity} instances
     * - {@link MapEntityAdaptor} {@link Entity} instances
     *
     * @param entity {@link Entity} instance from which a FusionResource instance is to be created
     *
     * @return FusionResource instance generated from the passed Entity instance
     */
    public static FusionResource of(Entity entity) {
        // In the case of Map type entity, get the derived type from the MapEntityAdaptor instance
        if (entity instanceof MapEntityAdaptor) {
            // For adaptors the type comes from the adaptor rather than from the entity's class.
            return new FusionResource(((MapEntityAdaptor)entity).getResourceType(), entity.getId());
        }
        // Otherwise, get the type from the FusionResourceType.of method
        FusionResourceType type = FusionResourceType.of(entity.getClass());
        return new FusionResource(type, entity.getId());
    }

    /**
     * In the cases where it is necessary to make a FusionResource instance using a POJO, this method may be used. Just
     * be sure to pass an ID because it is otherwise not accessible from the POJO itself.
     *
     * @param entity Object instance to be used to create the FusionResource instance.
     * @param id ID of resource with which the FusionResource instance will be created
     *
     * @return FusionResource instance derived from the entity and ID arguments
     */
    public static FusionResource of(Object entity, String id) {
        // A null entity throws NullPointerException here.
        FusionResourceType type = FusionResourceType.of(entity.getClass());
        FusionResource resource = new FusionResource(type, id);
        return resource;
    }

    public static FusionResource of(Class<?> clazz, String id) {
        FusionResourceType type = FusionResourceType.of(clazz);
        FusionResource resource = new FusionResource(type, id);
        return resource;
    }

    // Returns a TYPE resource whose id is this resource's type name
    public FusionResource asType() {
        return FusionResource.create(FusionResourceType.TYPE, this.getType().getName());
    }

    public FusionResourceType getType() {
        return type;
    }

    /**
     * Get the id. May or may not handle escaped colons.
     *
     * @param unescape If true, unescape colons
     * @return the id
     */
	public String getId(boolean unescape) {
		if (unescape) {
            // Example: a stored "a%3Ab" comes back as "a:b", whether the caller gave "a:b" or
            // "a%3Ab".
            return this.id.replace(ENCODED_COLON, COLON);
        } else {
            return this.id;
        }
	}
	
    /**
     * Get the unescaped id
     * @return the id, unescaped
     */
    public String getId() {
		return this.getId(true); // default to true (unescapes)
	}

    /**
     * Returns `type:[resource-specific-id]`, with colons in the id left escaped.
     */
    @JsonValue
    public String getSimpleName() {
        // @JsonValue makes this "type:id" form the JSON value. fromString accepts it because a
        // missing prefix is added back. Colons in the id stay encoded, so the last colon still
        // separates type from id.
        return String.format("%s:%s", getType().getName(), getId(false));
    }

    /**
     * Gets the canonical name of the resource.
     *
     * @return the canonical name as `urn:x-fusion:type:id`
     */
    public String getCanonicalName() {
        // Example: type name "t" and id "a:b" give "urn:x-fusion:t:a%3Ab". Link orders and
        // checksums links on this string.
        return String.format("%s:%s:%s:%s", URN, NAMESPACE, getType().getName(), getId(false));
    }

    /**
     * Get the resource URI
     *
     * @return resource URI
     */
    public Optional<URI> getURI() {
        if (type.hasUri()) {
            // Receives the encoded id. A type that claims a URI but returns none is treated as a
            // broken invariant.
            Optional<URI> uri = type.getUri(this.id);
            if (uri.isPresent()) {
                return uri;
            } else {
                throw new IllegalStateException("If the Type is real, it should have a URI");
            }
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        // Shows the unescaped id, unlike getSimpleName and getCanonicalName.
        return "FusionResource{" +
                "type=" + getType().getName() +
                ", id='" + getId(true) + '\'' +
                '}';
    }

    @Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FusionResource))
			return false;
		FusionResource resource = (FusionResource) o;
		// Types are compared by identity, and ids in encoded form. hashCode uses the same two
		// parts.
		if (this.getType() != resource.getType())
			return false;

        return this.getId(false).equals(resource.getId(false));
	}

	@Override
	public int hashCode() {
		int result = this.getType().hashCode();
		result = 31 * result + this.getId(false).hashCode();
		return result;
	}

}
