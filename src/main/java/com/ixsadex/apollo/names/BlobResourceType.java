/*
 * Lists the kinds of blob this code knows about. Each constant has a lookup name, a display name
 * and an optional POJO class. The static lookups scan values() in declaration order. Name lookups
 * ignore case, and the class lookup needs an exact class match. Lookup by name comes in two forms:
 * from returns null for an unknown name, and of throws.
 */
package com.ixsadex.apollo.names;

import com.ixsadex.apollo.client.resources.AnalyticsCatalogClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.catalog.DataAsset;

import java.util.Optional;

public enum BlobResourceType {
    // ===========================================
    // =================== Any json object types
    UNSPECIFIED("unspecified", "Unknown Type", Blob.class, BlobClientResource.class, "getBlob", "id"),
    /**
     * Only this constant and UNSPECIFIED supply a POJO class. They are the only ones for which
     * isReal() is true and the only ones of(Class) can return.
     */
    CATALOG("catalog", "Analytics Catalog", DataAsset.class, AnalyticsCatalogClientResource.class, "getProject", "project"),
    // ===========================================
    // =================== jars
    JDBC_DRIVER("driver:jdbc", "JDBC Driver"),
    CONNECTOR_PLUGIN("plugin:connector", "Connector Plugin"),
    SPARK_PLUGIN("plugin:spark", "Spark Plugin"),
    SPARK_FILE("file:spark", "File used in Spark job"),
    APPKIT_WAR("appkit:war", "Appkit War File"),
    APPKIT_RESOURCE_FILE("appkit:resource", "Appkit Resource File"),
    WEBAPP_ADMIN_WAR("webapp-admin:war", "Webapp Admin War File"),
    WEBAPP_ADMIN_RESOURCE_FILE("webapp-admin:resource", "Webapp Admin Resource File"),
    // ===========================================
    // =================== Models
    ML_MODEL("model:ml-model", "ML Model"),
    OPEN_NLP_MODEL("model:open-nlp", "Open NLP Model"),
    SPARK_NLP_MODEL("model:spark-nlp", "Spark NLP Model"),

    // ===========================================
    // =================== Files
    JS_INDEX_FILE("file:js-index", "Javascript for Managed Index Stage"),
    JS_QUERY_FILE("file:js-query", "Javascript for Managed Query Stage"),
    FILE("file", "Uploaded File"),
    BANANA("banana", "Banana Dashboard"),
    DIR("dir", "Blob Directory"),
    SPARK_JAR("spark:jar", "JAR File on Spark Classpath"),
    /**
     * Matches the string "null". That is different from a null argument, which every lookup
     * rejects with an exception.
     */
    NULL("null", "Null");


    private final String name;
    private final String prettyName;
    /**
     * Null for every constant built with the two-argument constructor.
     */
    private final Class<?> pojoClass;

    BlobResourceType(String name, String prettyName) {
        this.name = name;
        this.prettyName = prettyName;
        this.pojoClass = null;
    }

    BlobResourceType(String name, String prettyName, Class<?> pojoClass) {
        this.name = name;
        this.prettyName = prettyName;
        this.pojoClass = pojoClass;
    }

    BlobResourceType(String name, String prettyName, Class<?> pojoClass, Class<?> resourceClass,
                     String resourceGetMethod, String idTemplateKey) {
        this.name = name;
        this.prettyName = prettyName;
        this.pojoClass = pojoClass;
    }

    /**
     * Works case-insensitively. For example, from("DRIVER:JDBC") returns JDBC_DRIVER, while
     * from("nope") returns null rather than throwing.
     */
    public static BlobResourceType from(String name) {
        if(null == name) {
            throw new IllegalArgumentException("name may not be null");
        }
        // The first match in declaration order is returned. All names are distinct, so at most one
        // constant can match.
        for(BlobResourceType type : values()) {
            if(name.equalsIgnoreCase(type.getName())) {
                return type;
            }
        }
        return null;
    }

    /**
     * Same matching as from, but an unknown name throws IllegalArgumentException that names the
     * input.
     */
    public static BlobResourceType of(String name) {
        if(null == name) {
            throw new IllegalArgumentException("name may not be null");
        }
        for(BlobResourceType type : values()) {
            if(name.equalsIgnoreCase(type.getName())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown type: " + name);
    }

    /**
     * Uses equals on the class, not assignability. Blob.class gives UNSPECIFIED and
     * DataAsset.class gives CATALOG, but a subclass of either throws.
     */
    public static BlobResourceType of(Class<?> entityClass) {
        if (null == entityClass) {
            throw new IllegalArgumentException("entityClass may not be null");
        }
        for(BlobResourceType type : values()) {
            // Constants without a POJO class are skipped by the isPresent check before the
            // comparison.
            if (type.getPojoClass().isPresent() && entityClass.equals(type.getPojoClass().get())) {
                return type;
            }
        }
        throw new IllegalArgumentException("No types found for class: " + entityClass.getSimpleName());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns true only for constants that carry a POJO class.
     */
    public boolean isReal() {
        return pojoClass != null;
    }

    public Optional<Class<?>> getPojoClass() {
        return Optional.ofNullable(pojoClass);
    }

    public String getPrettyName() {
        return prettyName;
    }

    @Override
    public String toString() {
        // The label reads "FusionResourceType" even though this is BlobResourceType.
        return "FusionResourceType{" +
            "name='" + name + '\'' +
            ", prettyName='" + prettyName + '\'' +
            ", pojoClass=" + pojoClass +
            '}';
    }
}
