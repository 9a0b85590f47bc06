/*
 * Defines the file-system connector's configuration schema. It joins the inherited size,
 * name-pattern, depth and item-count settings with seed paths, a metadata flag and a
 * directory-indexing flag. The annotations give the titles, a required non-empty path list and the
 * defaults.
 */
package com.ixsadex.fusion.connector.support.fs.config;

import com.ixsadex.fusion.connector.plugin.api.config.ConnectorPluginProperties;
import com.ixsadex.fusion.connector.plugin.api.config.DepthLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.schema.SchemaAnnotations;

import java.util.List;

@SchemaAnnotations.ObjectSchema(title = "File System Properties")
public interface FSProperties extends ConnectorPluginProperties,
    SizeLimitConfig,
    NamePatternConfig,
    DepthLimitConfig,
    MaximumItemLimitConfig {

    /**
     * These paths are the crawl's starting candidates and are read once when the fetcher is built.
     */
    @SchemaAnnotations.Property(
        title = "File Paths to crawl",
        description = "Set of initial paths to crawl.",
        required = true)
    @SchemaAnnotations.ArraySchema(minItems = 1)
    List<String> initialFilePaths();

    @SchemaAnnotations.Property(
        title = "Add File Metadata",
        description = "Add information about documents found in the file system to the index, such as document owner, ACLs, etc.")
    @SchemaAnnotations.BooleanSchema(defaultValue = true)
    Boolean addFileMetadata();

    /**
     * Directories are always walked for children; this only adds the directory itself as a
     * document.
     */
    @SchemaAnnotations.Property(
        title = "Index Directories",
        description = "When true, directory items are indexed as documents.")
    @SchemaAnnotations.BooleanSchema(defaultValue = false)
    Boolean includeDirectories();
}
