/*
 * Describes one rule of a field-mapping stage: a source field, an optional target, and an
 * operation, read from and written to JSON by Jackson. Each rule compiles itself once at
 * construction and keeps the compiled form outside its JSON.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public class FieldMappingRule {

  @SchemaProperty(
      title = "Source Field",
      required = true,
      description = "The name of the field to be mapped.",
      hints = "advanced"
  )
  private final String source;

  @SchemaProperty(
      title = "Target Field",
      description = "The name of the field to be mapped to.",
      hints = "advanced"
  )
  private final String target;

  @SchemaProperty(
      title = "Operation",
      description = "The type of mapping to perform: move, copy, delete, add, set, or keep.",
      defaultValue = "copy",
      hints = "advanced"
  )
  private final Operation operation;

  @JsonIgnore
  private final CompiledFieldMappingRule compiled;

  @JsonCreator
  public FieldMappingRule(@JsonProperty("source") String source, @JsonProperty("target") String target, @JsonProperty("operation") Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = operation;

    // Runs only after all three fields are assigned, since the rule passes itself to compile; a
    // null operation is passed through as is rather than defaulted to copy.
    this.compiled = CompiledFieldMappingRule.compile(this);
  }

  @JsonProperty("source")
  public String getSource() {
    return source;
  }

  @JsonProperty("target")
  public String getTarget() {
    return target;
  }

  @JsonProperty("operation")
  public Operation getOperation() {
    return operation;
  }

  @JsonIgnore
  public CompiledFieldMappingRule getCompiled() {
    return compiled;
  }

  public enum Operation {
    COPY,
    MOVE,
    DELETE,
    SET,
    ADD,
    KEEP;

    @JsonCreator
    public static Operation create(String value) {
      // Accepts any letter case, so "Move" and "move" both give MOVE; an unknown name throws
      // IllegalArgumentException, and a null value throws NullPointerException.
      return Operation.valueOf(value.toUpperCase());
    }

    /**
     * Lower-case name, used as the JSON value.
     */
    @JsonValue
    @Override
    public String toString() {
      // Pairs with create: MOVE is written as "move", which create reads back as MOVE.
      return super.toString().toLowerCase();
    }
  }

  @Override
  public String toString() {
    return "FieldMappingRule [source=" + source + ", target=" + target + ", operation=" + operation + ", compiled=" + compiled + "]";
  }
}
