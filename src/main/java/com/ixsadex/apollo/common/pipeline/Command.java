/*
 * Names an operation for the indexing stages together with its parameters, built from JSON or
 * taken from the shared constants. Equality and hashing cover both name and params.
 */
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A command carried by a PipelineDocument and executed by the indexing stages, for example
 * "add", "delete", "delete_query" (with a "query" param) or "commit".
 */
public class Command {
  public static final String ADD = "add";
  public static final String DELETE = "delete";
  public static final String DELETE_QUERY = "delete_query";
  public static final String COMMIT = "commit";

  /**
   * Both shared constants hold Collections.emptyMap(), which is immutable and shared by every
   * user, so adding to their params throws UnsupportedOperationException.
   */
  public static final Command COMMAND_ADD = new Command(ADD, Collections.emptyMap());
  public static final Command COMMAND_COMMIT = new Command(COMMIT, Collections.emptyMap());

  private final String name;
  private final Map<String, Object> params;

  @JsonCreator
  public Command(@JsonProperty("name") String name, @JsonProperty("params") Map<String, Object> params) {
    this.name = name;
    // A non-null map is kept as given, not copied, so the caller and this command share it; null
    // becomes a new empty HashMap.
    this.params = params == null ? new HashMap<>() : params;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty("params")
  public Map<String, Object> getParams() {
    return params;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Command)) return false;
    Command command = (Command) o;
    return Objects.equals(name, command.name) && Objects.equals(params, command.params);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, params);
  }

  @Override
  public String toString() {
    return "Command{name='" + name + "', params=" + params + "}";
  }
}
