/*
 * Base for every extraction rule: it holds the source field patterns, the target field name and
 * the write mode that subclasses build on. Subclass constructors pass raw source strings up, and
 * they are compiled to Pattern objects here, so a bad regex fails while the config is being built.
 * WriteMode reads and writes its names in lower case for JSON.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.ArrayProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.pipeline.schema.validation.SchemaValidator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class ExtractionRule {
  @SchemaProperty(title = "Source Fields", required = true)
  @ArrayProperty(minItems = 1)
  private final List<Pattern> source;

  @SchemaProperty(title = "Target Field", required = true)
  private final String target;

  @SchemaProperty(title = "Write Mode", description = "What to do if document has target field already",
      defaultValue = "append", hints = {"advanced"})
  private final WriteMode writeMode;

  /**
   * Each source string is compiled through SchemaValidator.parseRegex under the field name
   * "source", and a RESTValidationError from it stops construction. A null list becomes an empty
   * list. Target and writeMode are stored as given, and no default is applied here.
   */
  public ExtractionRule(List<String> source, String target, WriteMode writeMode) throws RESTValidationError {
    if(source != null) {
      this.source = new ArrayList<>(source.size());
      for(String src : source) {
        this.source.add(SchemaValidator.parseRegex("source", src));
      }
    } else {
      this.source = Collections.emptyList();
    }
    this.target = target;
    this.writeMode = writeMode;
  }

  @JsonProperty("source")
  public List<Pattern> getSource() {
    return source;
  }

  @JsonProperty("target")
  public String getTarget() {
    return target;
  }

  @JsonProperty("writeMode")
  public WriteMode getWriteMode() {
    return writeMode;
  }

  public static enum WriteMode {
    OVERWRITE, APPEND;

    @JsonCreator
    public static WriteMode create(String value) {
      // Accepts any case, so "Append" and "APPEND" both give APPEND; any other name makes valueOf
      // throw IllegalArgumentException.
      return WriteMode.valueOf(value.toUpperCase(Locale.ROOT));
    }

    @Override
    @JsonValue
    public String toString() {
      return super.toString().toLowerCase(Locale.ROOT);
    }
  }
}
