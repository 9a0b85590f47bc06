/*
 * Base model for a web application record, bound to JSON by Jackson. The id, name, description,
 * context path and enabled flag come in through the creator constructor. The war data URI, its MD5
 * and its size have no creator parameter and are set afterwards through setters that JSON binding
 * ignores. All of these values are written out by the annotated getters, and each subclass
 * supplies the type string.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;

import java.util.HashMap;
import java.util.Map;

/**
 * This is a Fusion web application
 */
public abstract class WebappAbstractApp implements Entity, PossiblyHiddenEntity {

    @Annotations.SchemaProperty(title = "App ID", required = true, defaultValueSupplier = UUIDSupplier.class)
    @Annotations.StringProperty(pattern = "^[A-Za-z0-9_\\-]+$", maxLength = 128)
    private final String id;

    @Annotations.SchemaProperty(title = "Name", required = true)
    @Annotations.StringProperty(maxLength = 128)
    private final String name;

    @Annotations.SchemaProperty(title = "Description")
    private final String description;

    @Annotations.SchemaProperty(
        title = "War",
        description = "Data URI for an war file",
        hints = { "hidden", "readonly" })
    @Annotations.StringProperty(reference = FusionResourceType.BLOB, blobType = BlobResourceType.APPKIT_WAR)
    private String war;

    @Annotations.SchemaProperty(
            title = "War MD5",
            description = "War file md5 hash",
            hints = { "hidden", "readonly" })
    private String warMd5;

    @Annotations.SchemaProperty(
            title = "War Size",
            description = "War file size in bytes",
            hints = { "hidden", "readonly" })
    private Long warSize;

    /**
     * Requires a leading slash followed only by letters, digits, underscores or hyphens: "/" and
     * "/my-app" match, but "/a/b" and "my-app" do not.
     */
    public static final String CONTEXT_PATTERN_STRING = "^/[A-Za-z0-9_\\-]*$";

    @Annotations.SchemaProperty(title = "Context Path", description = "Web application context path, for example, '/' or '/my-app'")
    @Annotations.StringProperty(pattern = CONTEXT_PATTERN_STRING, maxLength = 128)
    private String contextPath;

    /**
     * Is the application enabled?
     */
    @Annotations.SchemaProperty(title = "Enabled")
    @Annotations.BooleanProperty(defaultValue = true)
    private final Boolean enabled;

    /**
     * Package-private, so only subclasses in this package can call it. An absent or null enabled
     * becomes true, which matches the schema default.
     */
    @JsonCreator
    WebappAbstractApp(@JsonProperty("id") String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("description") String description,
                      @JsonProperty("contextPath") String contextPath,
                      @JsonProperty("enabled") Boolean enabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.contextPath = contextPath;
        this.enabled = enabled != null ? enabled : true;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @Override
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("war")
    public String getWar() {
        return war;
    }

    @JsonIgnore
    public void setWar(String war) {
        this.war = war;
    }

    @JsonProperty("warSize")
    public Long getWarSize() {
        return warSize;
    }

    @JsonIgnore
    public void setWarSize(Long warSize) {
        this.warSize = warSize;
    }

    @JsonProperty("warMd5")
    public String getWarMd5() {
        return warMd5;
    }

    @JsonIgnore
    public void setWarMd5(String warMd5) {
        this.warMd5 = warMd5;
    }

    @JsonProperty("contextPath")
    public String getContextPath() {
        return contextPath;
    }

    /**
     * contextPath also arrives through the creator; this setter lets code replace it later without
     * going through JSON.
     */
    @JsonIgnore
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * Unboxing cannot throw here, because the constructor replaces a null enabled with true.
     */
    @JsonProperty("enabled")
    public boolean getEnabled() {
        return enabled;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    /**
     * The value each subclass returns is written as the "type" property. This class declares no
     * polymorphic type handling, so reading does not use it to choose a subclass.
     */
    @JsonProperty("type")
    abstract public String getType();

    /**
     * No code shown adds to this map; entries put into the returned live map appear as extra
     * top-level properties when the app is serialized.
     */
    private final Map<String, Object> additionalProperties = new HashMap<>();

    @Override
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    @Override
    public String toString() {
        // Omits description, enabled and the war hash and size; a null war prints in quotes as
        // war='null'.
        return "{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", war='" + war + '\'' +
                ", contextPath='" + contextPath + '\'' +
                '}';
    }
}
