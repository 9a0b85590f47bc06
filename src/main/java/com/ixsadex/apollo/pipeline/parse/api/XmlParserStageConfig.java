/*
 * Holds the settings of the XML parser stage as an immutable value built by Jackson. The
 * constructor replaces absent settings with defaults, so no getter returns null. The list handling
 * reuses the JSON parser's enum, so both stages accept the same names for it.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.schema.Annotations.IntegerProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

/**
 * Configuration of the XML parser: the element paths whose elements each become a document, the
 * size limit and how repeated elements become fields.
 */
@JsonTypeName(XmlParserStageConfig.TYPE)
@Schema(type = XmlParserStageConfig.TYPE, title = "XML", description = "Parses XML documents, optionally splitting them at root paths")
public class XmlParserStageConfig extends ParserStageConfig {
  public static final String TYPE = "xml";
  /**
   * 10 * 1024 * 1024 = 10,485,760 characters.
   */
  public static final int DEFAULT_MAX_SIZE = 10 * 1024 * 1024;

  @SchemaProperty(title = "Root paths", description = "Each element at one of these paths, such as /feed/entry, becomes a document. Without paths the whole input is one document.")
  private final List<String> rootPaths;

  @SchemaProperty(title = "Maximum size", description = "The largest number of characters read from one element", defaultValue = "" + DEFAULT_MAX_SIZE,
      hints = {"advanced"})
  @IntegerProperty(minimum = 1)
  private final Integer maxSize;

  @SchemaProperty(title = "XML List handling",
      description = "Create a single multivalued field containing all items, or a separate index-numbered field per list item?",
      defaultValue = "multivalued", hints = {"advanced"})
  private final JsonParserStageConfig.ListHandling listHandling;

  @JsonCreator
  public XmlParserStageConfig(@JsonProperty("id") String id,
                              @JsonProperty("rootPaths") List<String> rootPaths,
                              @JsonProperty("maxSize") Integer maxSize,
                              @JsonProperty("listHandling") JsonParserStageConfig.ListHandling listHandling,
                              @JsonProperty("errorHandling") ErrorHandling errorHandling) {
    super(id, errorHandling);
    // A null list becomes an empty list, which means the whole input is one document. Otherwise
    // the paths are copied into an immutable list, so later changes to the caller's list do not
    // reach this config, and a null path makes Guava throw NullPointerException.
    this.rootPaths = rootPaths == null ? Collections.emptyList() : ImmutableList.copyOf(rootPaths);
    // The field is an Integer but is never null after this line, so the unboxing in getMaxSize
    // cannot fail.
    this.maxSize = maxSize == null ? DEFAULT_MAX_SIZE : maxSize;
    // Defaults to one multivalued field per repeated element, matching the schema default.
    this.listHandling = listHandling == null ? JsonParserStageConfig.ListHandling.MULTIVALUED : listHandling;
  }

  @JsonProperty("rootPaths")
  public List<String> getRootPaths() {
    return rootPaths;
  }

  @JsonProperty("maxSize")
  public int getMaxSize() {
    return maxSize;
  }

  @JsonProperty("listHandling")
  public JsonParserStageConfig.ListHandling getListHandling() {
    return listHandling;
  }
}
